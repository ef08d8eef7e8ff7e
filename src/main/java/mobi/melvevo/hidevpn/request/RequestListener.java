/*
 * Callbacks for the request classes: a start signal, the response text, or the Volley error, each
 * tagged with the caller's tag.
 */
package mobi.melvevo.hidevpn.request;

import com.android.volley.VolleyError;

public interface RequestListener {

    void requestStart(String tag);

    void requestSuccess(String tag, String data);

    void requestFail(String tag, VolleyError error);
}
