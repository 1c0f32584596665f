/*
 * Turns a finished HTTP call into Callback calls for token requests. A 200 body is parsed into a
 * JSONObject for onSuccess, any other status goes to onFail with the raw body, and thrown errors
 * go to onException.
 */
package cn.lorrizo.api.http.requestlistener;

import android.util.Log;

import cn.lorrizo.api.http.Callback;
import cn.lorrizo.api.http.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenRequestListener implements RequestListener {

	private static final String TAG = "AccessTokenRequestListener";

	private Callback callback;

	public AccessTokenRequestListener(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onComplete(int statusCode, String response) {
		if (200 != statusCode) {
			callback.onFail(statusCode, response);
			return;
		}
		try {
			callback.onSuccess(new JSONObject(response));
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			callback.onFail(statusCode, response);
		}
	}

	@Override
	public void onException(Throwable throwable) {
		callback.onException(throwable);
	}
}
