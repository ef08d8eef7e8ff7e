/*
 * Sends a Volley GET for a prebuilt link and reports the outcome to a RequestListener under the
 * caller's tag. Callers create it with newRequest, optionally chain timeout and progressDialog,
 * and then call request. request either answers from the queue's cache or sends the request over
 * the network. Volley parses the response as JSON, and the listener receives its string form. A
 * configured progress dialog is shown after the request is queued and dismissed on success or
 * error. The listener is called without a null check, so it must be set.
 */
package mobi.melvevo.hidevpn.request;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.blinkt.openvpn.core.VPNApplication;

import java.io.UnsupportedEncodingException;

import mobi.melvevo.hidevpn.core.AppTracker;

import org.json.JSONObject;

public class RequestStringGet {

    private RequestListener requestListener;

    private String tag;

    private String link;

    private boolean requestCache;

    /**
     * Holding -1 keeps Volley's default retry policy; only a positive value replaces it.
     */
    private int timeout = -1;

    private Context context;

    private ProgressDialog progressDialog;

    private boolean isShowProgressDialog = false;

    private boolean isCancelable = false;

    private String message;

    /**
     * Uses the plain query form of the link from build, not the encrypted form.
     */
    public static final RequestStringGet newRequest(RequestLink request, boolean requestInCache,
                                                    String mTag, RequestListener mRequestListener) {
        return newRequest(request.build(), requestInCache, mTag, mRequestListener);
    }

    public static final RequestStringGet newRequest(String mLink, boolean requestInCache,
                                                    String mTag, RequestListener mRequestListener) {
        RequestStringGet requestJson = new RequestStringGet();
        requestJson.setLink(mLink);
        requestJson.setRequestCache(requestInCache);
        requestJson.setTag(mTag);
        requestJson.setRequestListener(mRequestListener);

        return requestJson;
    }

    public RequestStringGet timeout(int millisecond) {
        timeout = millisecond;
        return this;
    }

    /**
     * Only records settings. The dialog is created when the request is sent, and not at all if
     * context is null.
     */
    public RequestStringGet progressDialog(Context context, String message, boolean isCancelable) {
        this.context = context;
        this.isShowProgressDialog = true;
        this.isCancelable = isCancelable;
        this.message = message;
        return this;
    }

    public void request() {
        if (requestCache) {
            requestInCache();
        } else {
            requestNotInCache();
        }
    }

    /**
     * Looks up the cache using the full link as the key. On a hit, the entry is decoded as UTF-8
     * and delivered at once, with no requestStart and no dialog. On a miss, the request goes to
     * the network. Requests sent by this class set shouldCache(false), so they never add entries
     * for this lookup.
     */
    protected void requestInCache() {
        RequestQueue queue = VPNApplication.getInstance().getRequestQueue();
        Cache cache = queue.getCache();
        Cache.Entry entry = cache.get(link);

        if (entry != null) {
            String response;
            try {
                response = new String(entry.data, "UTF-8");
                requestListener.requestSuccess(tag, response);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            requestNotInCache();
        }
    }

    protected void requestNotInCache() {
        AppTracker.log(this, "Link request : " + link);

        RequestQueue queue = VPNApplication.getInstance().getRequestQueue();

        if (isShowProgressDialog && context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(isCancelable);
            progressDialog.setMessage(message);
        }

        // Because this is a JsonObjectRequest, a body that is not a JSON object reaches the error
        // listener as a parse failure instead of requestSuccess.
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, link, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            requestListener.requestSuccess(tag, response.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                requestListener.requestFail(tag, error);
            }
        });

        // Sets a timeout in milliseconds for each attempt, one retry, and a backoff multiplier of
        // 1. For example, 5000 gives a first attempt of 5000 ms and a retry of 10000 ms.
        if (timeout > 0) {
            stringRequest
                    .setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1f));
        }

        stringRequest.setShouldCache(false);

        queue.add(stringRequest);

        // requestStart fires only after the request is queued, and just before the dialog is
        // shown.
        requestListener.requestStart(tag);
        if (progressDialog != null) {
            progressDialog.show();
        }
    }


    public RequestListener getRequestListener() {
        return requestListener;
    }

    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLink() {
        return link;
    }

    /**
     * Must be set before request; the URL is fixed when the Volley request is built.
     */
    public void setLink(String link) {
        this.link = link;
    }

    public boolean isRequestCache() {
        return requestCache;
    }

    /**
     * When true, request checks the cache before going to the network.
     */
    public void setRequestCache(boolean requestCache) {
        this.requestCache = requestCache;
    }

}
