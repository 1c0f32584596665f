/*
 * Passes HTTP results to a Callback without parsing them. Status 200 sends the raw body string to
 * onSuccess, any other status goes to onFail with its body, and thrown errors go to onException.
 */
package cn.lorrizo.api.http.requestlistener;

import cn.lorrizo.api.http.Callback;
import cn.lorrizo.api.http.RequestListener;

public class DefaultRequestListener implements RequestListener {

	private Callback callback;

	public DefaultRequestListener(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onComplete(int statusCode, String response) {
		if (200 == statusCode) {
			callback.onSuccess(response);
		} else {
			callback.onFail(statusCode, response);
		}
	}

	@Override
	public void onException(Throwable throwable) {
		callback.onException(throwable);
	}
}
