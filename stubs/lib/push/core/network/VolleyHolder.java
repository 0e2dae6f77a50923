// Stand-in for the push SDK core's lib.push.core.network.VolleyHolder: the SDK's one Volley request
// queue (HttpURLConnection stack, no disk cache), reached through the static getRequestManager().
package lib.push.core.network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

public class VolleyHolder {
    private static VolleyHolder instance;
    private final RequestQueue requestQueue;

    private VolleyHolder() {
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized VolleyHolder getRequestManager() {
        if (instance == null) {
            instance = new VolleyHolder();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
