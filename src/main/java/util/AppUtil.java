package util;

import android.app.AlertDialog;
import android.view.WindowManager;
import android.webkit.WebView;

import com.cyvovo.cyvovo.base.ActionBridge;
import com.cyvovo.neweastarjet.config.Environment;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Page helpers shared by the main screens.
 */
public final class AppUtil {
    /** Name under which the page reaches the action bridge. */
    public static final String ACTION_BRIDGE_NAME = "actionBridge";
    private static final Map<WebView, ActionBridge> bridges = new WeakHashMap<>();

    private AppUtil() {
    }

    /**
     * The airline's mobile site, the home URL of the REAL environment; the system property
     * cyvovo.home.url points it elsewhere.
     */
    public static String getHomeUrl() {
        return Environment.REAL.getUrl();
    }

    public static void addActionBridge(WebView webView, ActionBridge bridge) {
        bridges.put(webView, bridge);
        webView.addJavascriptInterface(bridge, ACTION_BRIDGE_NAME);
    }

    /**
     * Runs script in the page; with an action name, its result goes to the page's bridge as that
     * action.
     */
    public static void callScript(WebView webView, String script, String actionName) {
        ActionBridge bridge = actionName != null ? bridges.get(webView) : null;
        webView.evaluateJavascript(script, bridge == null ? null
                : result -> bridge.dispatch(ActionBridge.ActionType.valueOf(actionName), null, result));
    }

    /**
     * Shows the dialog; returns null when the window is gone.
     */
    public static AlertDialog showDialog(AlertDialog.Builder builder) {
        try {
            return builder.show();
        } catch (WindowManager.BadTokenException e) {
            return null;
        }
    }
}
