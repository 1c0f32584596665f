/*
 * Requests a client-credentials access token. It puts the app id, secret and optional scope and
 * state into a bundle and posts them to the token endpoint. AccessTokenRequestListener passes the
 * reply to the callback as a JSON object.
 */
package cn.lorrizo.api;

import android.os.Bundle;

import cn.lorrizo.api.http.Callback;
import cn.lorrizo.api.http.HttpHelper;
import cn.lorrizo.api.http.requestlistener.AccessTokenRequestListener;

public final class EmpAPI {

	private EmpAPI() {
	}

	/**
	 * 获取服务认证信息
	 */
	public static void getAccessToken(String appId, String appSecret,
			String scope, String state, Callback callback) {
		Bundle params = new Bundle();
		params.putString("app_id", appId);
		params.putString("app_secret", appSecret);
		params.putString("grant_type", "client_credentials");
		// A null scope or state is left out of the request rather than sent empty.
		if (scope != null) {
			params.putString("scope", scope);
		}
		if (state != null) {
			params.putString("state", state);
		}
		HttpHelper.doPost("https://oauth.api.189.cn/emp/oauth2/v2/access_token",
				null, params, new AccessTokenRequestListener(callback));
	}

}
