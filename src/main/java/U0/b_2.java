package U0;

import com.cyvovo.cyvovo.R;

/**
 * View ids under the names AdWebViewActivity reads: l is the page, g the progress bar.
 */
public final class b_2 {
    public static final int g = R.id.adProgress;
    public static final int l = R.id.adWebView;
}
