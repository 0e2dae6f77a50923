/*
 * Application class that prepares process-wide state before any screen runs. On Android P and
 * later it gives the WebView data directory the suffix main. It then records the installed app
 * version, initializes consent storage, and caches a FlutterEngine under my_engine_id for other
 * code to look up. The static version starts as 1.0.0 and is replaced in onCreate, and both
 * getters read it.
 */
package com.cyvovo.cyvovo.base;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

import com.cyvovo.neweastarjet.util.AgreePreferences;
import com.cyvovo.neweastarjet.util.ToastUtils;

import consent.ConsentManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CyvoVo extends Application {

    public static final Companion Companion = new Companion(null);
    public static String version = "1.0.0";


    @Override
    public void onCreate() {
        super.onCreate();

        // WebView 데이터 디렉토리 접미사 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // 28
            // The suffix must be set before any WebView is created in the process, which is why it
            // comes first.
            WebView.setDataDirectorySuffix("main");
        }

        // 설치된 앱 버전 (appVersionName)
        version = ToastUtils.getAppVersion(getApplicationContext());

        ConsentManager.Companion.init(this);

        // The screens and handlers reach Flutter through this cached engine.
        FlutterEngineCache.getInstance().put("my_engine_id", new FlutterEngine(this));
        AgreePreferences.Companion.getInstance().init(this); // older screens' consent store
    }

    // Companion
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getVersion() {
            return CyvoVo.getVersion();
        }
    }

    public static final String getVersion() {
        return version;
    }
}
