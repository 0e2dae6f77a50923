/*
 * Application subclass that, when the process starts, replaces the default version string with the
 * value from ToastUtils.getAppVersion and initialises the AgreePreferences singleton with the
 * application context. The static getVersion method and its Companion mirror both expose that
 * string.
 */
package com.cyvovo.neweastarjet;

import android.app.Application;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.cyvovo.neweastarjet.util.AgreePreferences;
import com.cyvovo.neweastarjet.util.ToastUtils;

public final class CyvoVo extends Application {

  public static final Companion Companion = new Companion(null);
  /**
   * Code that reads this before onCreate runs gets the initial default.
   */
  private static String version = "1.0.0";

  public static final String getVersion() {
    return version;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    version = ToastUtils.getAppVersion(getApplicationContext());

    AgreePreferences preferences = AgreePreferences.Companion.getInstance();
    preferences.init(getApplicationContext());
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public final String getVersion() {
      return CyvoVo.getVersion();
    }
  }

}
