/*
 * Runs the example flow end to end against a server that must already be running: a plain Activity
 * hosts both login buttons. The big button starts AuthView for a result. The small one calls
 * EmpAPI.getAccessToken and queues whatever the Callback reports. The WebView's part is played by
 * fetching the authorize URL without following redirects and passing its Location to
 * onPageStarted. The run prints rather than asserts, so it fails only on an exception such as a
 * refused connection.
 */
package cn.lorrizo.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.lorrizo.api.http.Callback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: an app with both login buttons, under Robolectric as its host. Start
 * stubs/OAuthServer.java first and point -Dcn.lorrizo.api.server at it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// This is a thread-safe queue, so poll can wait for a callback that may arrive on another
		// thread.
		final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		LinearLayout layout = new LinearLayout(app);
		BigLoginButton big = new BigLoginButton(app);
		SmallLoginButton small = new SmallLoginButton(app);
		layout.addView(big);
		layout.addView(small);
		app.setContentView(layout);
		big.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.startActivityForResult(new Intent(app, AuthView.class).putExtra("app_id", "demo-app")
						.putExtra("redirect_uri", "demo://callback").putExtra("state", "big"), 1);
			}
		});
		small.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EmpAPI.getAccessToken("demo-app", "demo-secret", null, "small", new Callback() {
					public void onSuccess(Object response) {
						answers.add("onSuccess: " + response);
					}

					public void onFail(int statusCode, Object response) {
						answers.add("onFail " + statusCode + ": " + response);
					}

					public void onException(Throwable throwable) {
						answers.add("onException: " + throwable);
					}
				});
			}
		});

		// The host starts AuthView; its WebView's part is played here: fetch the page, hand on the redirect.
		big.performClick();
		AuthView auth = Robolectric.buildActivity(AuthView.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the authorize endpoint's 302 is seen here and its
		// Location goes to AuthView instead of being fetched.
		page.setInstanceFollowRedirects(false);
		System.out.println("authorize page: HTTP " + page.getResponseCode());
		String location = page.getHeaderField("Location");
		// A reply with no Location, such as a 400 for an unknown app_id, leaves AuthView with no
		// result intent, and the print then shows null.
		if (location != null) {
			shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent data = shadowOf(auth).getResultIntent();
		System.out.println("AuthView result " + shadowOf(auth).getResultCode() + ": "
				+ (data == null ? null : data.getExtras()));

		small.performClick();
		// poll gives null if no answer comes within ten seconds.
		System.out.println("getAccessToken " + answers.poll(10, TimeUnit.SECONDS));
	}
}
