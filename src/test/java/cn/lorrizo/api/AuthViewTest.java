/*
 * Robolectric tests of AuthView and the two login buttons. The first test drives the WebView's
 * callbacks by hand: page start and finish, title, an SSL error, and finally a redirect to
 * redirect_uri. It checks the authorize URL, the progress dialog, the title, the cancelled SSL
 * handler and the result intent. The second test checks that each button's StateListDrawable shows
 * another image when pressed than by default, and the pressed image when focused.
 */
package cn.lorrizo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AuthViewTest {

	@Test
	public void authViewLoadsAuthorizeUrlAndReturnsRedirectParameters() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthView.class)
				.putExtra("app_id", "app").putExtra("redirect_uri", "http://app.test/cb")
				.putExtra("state", "s1");
		AuthView activity = Robolectric.buildActivity(AuthView.class, intent).setup().get();
		// The WebView is taken as the first child of the content frame, so AuthView must set it
		// directly as its content view.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView shadow = shadowOf(webView);

		Uri loaded = Uri.parse(shadow.getLastLoadedUrl());
		assertEquals("https://oauth.api.189.cn/emp/oauth2/v2/authorize",
				loaded.buildUpon().clearQuery().toString());
		for (String name : new String[] {"app_id", "redirect_uri", "state"}) {
			assertEquals(intent.getStringExtra(name), loaded.getQueryParameter(name));
		}
		assertEquals("token", loaded.getQueryParameter("response_type"));
		// Exactly four parameters are expected: the three extras plus response_type, with nothing
		// else added.
		assertEquals(4, loaded.getQueryParameterNames().size());

		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(webView, loaded.toString(), null);
		// Idling the main looper runs anything AuthView posted before the dialog's state is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		client.onPageFinished(webView, loaded.toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		shadow.getWebChromeClient().onReceivedTitle(webView, "Sign in");
		assertEquals("Sign in", activity.getTitle());

		// A one-element array is used because the anonymous handler can only capture final locals.
		final boolean[] cancelled = new boolean[1];
		client.onReceivedSslError(webView, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);

		// Here state=s1 sits in the query, while the token and expiry sit in the fragment. All
		// three must come back as extras, with %20 decoded, so "t%201" gives "t 1".
		client.onPageStarted(webView, "http://app.test/cb?state=s1#access_token=t%201&expires_in=3600", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("t 1", result.getStringExtra("access_token"));
		assertEquals("3600", result.getStringExtra("expires_in"));
		assertEquals("s1", result.getStringExtra("state"));
	}

	@Test
	public void loginButtonsShowNormalAndPressedImagesFromAssets() {
		// The empty state array selects the default item. This array selects the pressed one.
		int[] pressed = {android.R.attr.state_pressed, android.R.attr.state_enabled};
		for (AbstractImageButton button : new AbstractImageButton[] {
				new BigLoginButton(RuntimeEnvironment.getApplication()),
				new SmallLoginButton(RuntimeEnvironment.getApplication())}) {
			StateListDrawable drawable = (StateListDrawable) button.getDrawable();
			assertNotEquals(pixel(drawable, new int[0]), pixel(drawable, pressed));
			// Focused must select the same image as pressed.
			assertEquals(pixel(drawable, pressed), pixel(drawable, new int[] {android.R.attr.state_focused}));
		}
	}

	/**
	 * Reads the pixel at (2,2) of the bitmap that the given state selects, so images that differ
	 * only elsewhere compare equal.
	 */
	private static int pixel(StateListDrawable drawable, int[] state) {
		return ((BitmapDrawable) drawable.getStateDrawable(drawable.findStateDrawableIndex(state)))
				.getBitmap().getPixel(2, 2);
	}
}
