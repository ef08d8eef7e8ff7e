/*
 * Sends an encrypted POST built from a RequestLink and reports the outcome to a RequestListener
 * under a tag. Setup follows the GET class: newRequest, an optional timeout and progressDialog,
 * then request or refreshRequest. When the request is sent, buildEncrypt is called on the link, so
 * the form body is the link's map after encryption. Unlike the GET class, every listener call here
 * checks for null, and the cache lookup is keyed by the tag rather than by a URL.
 */
package mobi.melvevo.hidevpn.request;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.blinkt.openvpn.core.VPNApplication;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import mobi.melvevo.hidevpn.core.AppTracker;

import org.json.JSONObject;

public class RequestStringPost {

	private RequestListener requestListener;

	private String tag;

	private RequestLink requestLink;

	private boolean requestCache;

	private int timeout = -1;

	private Context context;

	private ProgressDialog progressDialog;

	private boolean isShowProgressDialog = false;

	private boolean isCancelable = false;

	private String message;

	public static final RequestStringPost newRequest(RequestLink request,
			boolean requestInCache, String mTag, RequestListener mRequestListener) {
		RequestStringPost requestJson = new RequestStringPost();

		requestJson.setRequestLink(request);
		requestJson.setRequestCache(requestInCache);
		requestJson.setTag(mTag);
		requestJson.setRequestListener(mRequestListener);

		return requestJson;
	}

	public RequestStringPost timeout(int millisecond) {
		timeout = millisecond;
		return this;
	}

	public RequestStringPost progressDialog(Context context, String message,
			boolean isCancelable) {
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
	 * Always goes to the network, whatever requestCache holds.
	 */
	public void refreshRequest() {
		requestNotInCache();
	}

	protected void requestInCache() {
		RequestQueue queue = VPNApplication.getInstance().getRequestQueue();
		Cache cache = queue.getCache();
		// The cache key is the tag, not the URL, so a hit requires an entry stored under that tag
		// string.
		Cache.Entry entry = cache.get(tag);

		if (entry != null) {
			String response;
			try {
				response = new String(entry.data, "UTF-8");
				if (requestListener != null) {
					requestListener.requestSuccess(tag, response);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} else {
			requestNotInCache();
		}
	}

	protected void requestNotInCache() {
		RequestQueue queue = VPNApplication.getInstance().getRequestQueue();

		if (isShowProgressDialog) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(isCancelable);
			progressDialog.setMessage(message);
		}

		// Because buildEncrypt runs only once per link, a repeated request or a refreshRequest
		// resends the same encrypted data instead of encrypting again.
		requestLink.buildEncrypt();
		// This JSON copy exists only for the log line. The request body comes from getParams
		// below.
		JSONObject json = new JSONObject(
				requestLink.getParams());
		AppTracker.log(this, "Link : " + requestLink.getRoot() + "\nParams :"
				+ json.toString());
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				requestLink.getRoot(), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						if (requestListener != null) {
							requestListener.requestSuccess(tag, response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						if (requestListener != null) {
							requestListener.requestFail(tag, error);
						}
					}
				}) {

			// Volley URL-encodes this map into the form body. After encryption it holds only data
			// and packageName.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return requestLink.getParams();
			}
		};

		// Uses the same retry rule as the GET class: a positive timeout per attempt and one retry.
		if (timeout > 0) {
			stringRequest
					.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1f));
		}

		// Turning off caching means these responses never fill the cache that requestInCache
		// reads.
		stringRequest.setShouldCache(false);

		queue.add(stringRequest);

		if (requestListener != null) {
			requestListener.requestStart(tag);
		}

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

	public boolean isRequestCache() {
		return requestCache;
	}

	public void setRequestCache(boolean requestCache) {
		this.requestCache = requestCache;
	}

	/**
	 * The link is not encrypted until the request is sent, so it can still take puts before then.
	 */
	public void setRequestLink(RequestLink requestLink) {
		this.requestLink = requestLink;
	}

	public RequestLink getRequestLink() {
		return requestLink;
	}
}
