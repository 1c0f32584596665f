/*
 * Receives doPost's outcome: any HTTP status with its body, or the IOException.
 */
package cn.lorrizo.api.http;

/**
 * Told by HttpHelper of a response, error statuses included, or of a failed request.
 */
public interface RequestListener {

	void onComplete(int statusCode, String response);

	void onException(Throwable throwable);

}
