package U0;

import com.cyvovo.cyvovo.R;

/**
 * Layout ids under the names AdWebViewActivity reads.
 */
public final class c_2 {
    public static final int b = R.layout.activity_ad_web_view;
}
