package consent;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The user's consent to notifications and to location use, kept as "Y"/"N" in the preferences the
 * Flutter module shares (FlutterSharedPreferences), where checkPermissions reads the location one.
 */
public final class ConsentManager {

    public static final Companion Companion = new Companion(null);
    public static final String PREFS_NAME = "FlutterSharedPreferences";
    public static final String NOTIFICATION_KEY = "flutter.notification_consent";
    public static final String LOCATION_KEY = "flutter.location_consent";

    private static ConsentManager instance;

    private final SharedPreferences prefs;

    private ConsentManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public final boolean isNotificationAgreed() {
        return "Y".equalsIgnoreCase(prefs.getString(NOTIFICATION_KEY, "N"));
    }

    public final boolean isLocationAgreed() {
        return "Y".equalsIgnoreCase(prefs.getString(LOCATION_KEY, "N"));
    }

    public final void setNotificationAgreed(boolean agreed) {
        prefs.edit().putString(NOTIFICATION_KEY, agreed ? "Y" : "N").apply();
    }

    public final void setLocationAgreed(boolean agreed) {
        prefs.edit().putString(LOCATION_KEY, agreed ? "Y" : "N").apply();
    }

    // Companion
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Called once by the Application before any screen reads the store.
         */
        public final void init(Context context) {
            instance = new ConsentManager(context.getApplicationContext());
        }

        public final ConsentManager getInstance() {
            return instance;
        }
    }
}
