/*
 * Receives the outcome of an HTTP request: success, a failing status, or a thrown error.
 */
package cn.lorrizo.api.http;

public interface Callback {

	void onSuccess(Object response);

	void onFail(int statusCode, Object response);

	void onException(Throwable throwable);

}
