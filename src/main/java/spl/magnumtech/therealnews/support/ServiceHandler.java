/*
 * Fetches a URL with a new DefaultHttpClient on each call and returns the whole body as a string.
 */
package spl.magnumtech.therealnews.support;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Makes an HTTP call and returns the response body.
 */
public class ServiceHandler {

	public final static int GET = 1;

	/**
	 * Returns the body of the answer to url, or null when the call fails. GET is the only method.
	 */
	public String makeServiceCall(String url, int method) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = null;
			if (method == GET) {
				httpResponse = httpClient.execute(new HttpGet(url));
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			return EntityUtils.toString(httpEntity);
		} catch (Exception e) {
			Log.e("ServiceHandler", "" + e);
			return null;
		}
	}
}
