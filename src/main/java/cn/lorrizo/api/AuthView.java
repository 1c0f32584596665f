/*
 * Runs the browser step of an OAuth token login inside a WebView. It adds response_type=token to
 * the extras it was started with, loads the authorize URL built from them, and checks each page
 * start. When a page URL begins with the redirect_uri extra, the pairs in its query and fragment
 * become result extras under RESULT_OK and the activity finishes. Other navigation shows a
 * progress dialog through the handler, and a page finish or load error hides it.
 */
package cn.lorrizo.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lorrizo.api.http.HttpHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AuthView extends Activity {
	private static final String TAG = "AuthView";

	private String redirectURI;

	/**
	 * Drives the progress dialog by message code, reusing Activity result constants:
	 * RESULT_CANCELED is 0 and RESULT_FIRST_USER is 1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// -1 falls through to case 0, so the dialog is dismissed as the activity finishes.
			case -1:
				AuthView.this.finish();
			case 0:
				progressDialog.dismiss();
				break;
			// Any other code, here RESULT_FIRST_USER, shows the dialog.
			default:
				progressDialog.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_PROGRESS);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请求中,请稍候...");

		WebView webview = new WebView(this);
		setContentView(webview);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);

		webview.setWebChromeClient(new AuthWebChromeClient());
		webview.setWebViewClient(new AuthWebViewClient());

		// Extras must be present, and redirect_uri must be set, because onPageStarted calls
		// startsWith with it.
		Bundle params = getIntent().getExtras();
		redirectURI = params.getString("redirect_uri");

		webview.loadUrl(generateURL(params));
	}

	/**
	 * Created in onCreate; the handler touches it only after that.
	 */
	private ProgressDialog progressDialog;

	private String generateURL(Bundle params) {
		// Added to the same bundle that supplied redirect_uri, so it goes to the query string
		// builder together with the other extras.
		params.putString("response_type", "token");
		return HttpHelper.generateURIWithQueryString(
				"https://oauth.api.189.cn/emp/oauth2/v2/authorize",
				params).toString();
	}

	private Bundle parseResult(String uri) {
		Bundle result = new Bundle();
		try {
			// Each pair parsed from the redirect URL's query and fragment, where the token flow puts
			// its token, becomes a string extra; a malformed URL is logged and rethrown unchecked.
			URI parsed = new URI(uri);
			List<NameValuePair> redirectParams = new ArrayList<NameValuePair>(
					URLEncodedUtils.parse(parsed, "UTF-8"));
			// A fragment such as access_token=abc&expires_in=3600 gets a leading ? so that it
			// parses as a query.
			if (parsed.getRawFragment() != null) {
				redirectParams.addAll(URLEncodedUtils.parse(
						new URI("?" + parsed.getRawFragment()), "UTF-8"));
			}
			// A later pair overwrites an earlier one with the same name, so a fragment value wins
			// over a query value.
			for (NameValuePair nameValuePair : redirectParams) {
				result.putString(nameValuePair.getName(),
						nameValuePair.getValue());
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			throw new RuntimeException(e);
		}
		return result;
	}

	private class AuthWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(TAG, String.format("OpenURL: %s", url));
			if (url.startsWith(redirectURI)) {
				Log.i(TAG, String.format("ResultURL: %s", url));
				// The finish message is only queued, so setResult below still runs before the
				// activity finishes.
				handler.sendEmptyMessage(-1);

				Intent result = new Intent();
				result.putExtras(parseResult(url));

				setResult(RESULT_OK, result);
				// Stopping the load keeps the WebView from requesting the redirect target itself.
				view.stopLoading();
			} else {
				handler.sendEmptyMessage(RESULT_FIRST_USER);
				super.onPageStarted(view, url, favicon);
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the dialog once a page has loaded.
			handler.sendEmptyMessage(RESULT_CANCELED);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			handler.sendEmptyMessage(RESULT_CANCELED);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any SSL error cancels the load instead of proceeding.
			handler.cancel();
		}
	}

	private class AuthWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// The page title becomes the activity title.
			AuthView.this.setTitle(title);
		}

	}

}
