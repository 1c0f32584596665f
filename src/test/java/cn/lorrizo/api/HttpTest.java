package cn.lorrizo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import cn.lorrizo.api.http.Callback;
import cn.lorrizo.api.http.HttpHelper;
import cn.lorrizo.api.http.requestlistener.DefaultRequestListener;
import cn.lorrizo.api.util.DateHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	private HttpServer server;
	/**
	 * These fields are volatile because the test thread writes them and the server thread reads
	 * them, and the reverse for request and form.
	 */
	private volatile int status = 200;
	private volatile String body;
	private volatile String request;
	private volatile String form;

	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private final Callback callback = new Callback() {
		public void onSuccess(Object response) {
			answers.add("success " + response.getClass().getSimpleName() + " " + response);
		}

		public void onFail(int statusCode, Object response) {
			answers.add("fail " + statusCode + " " + response);
		}

		public void onException(Throwable throwable) {
			answers.add("exception " + throwable.getClass().getSimpleName());
		}
	};

	@Before
	public void start() throws IOException {
		// Port 0 lets the OS pick a free port, which is read back when the property is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ exchange.getRequestHeaders().getFirst("X-Token");
				// URLDecoder turns + into a space, so "app_secret=secret+1" on the wire reads
				// "app_secret=secret 1" here.
				form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
				// body starts null, so it must be set before any request reaches the handler.
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		System.setProperty(HttpHelper.SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
		// Clearing the property makes later tests use URLs unchanged.
		System.clearProperty(HttpHelper.SERVER);
	}

	private String getAccessToken(String body, String scope, String state) throws InterruptedException {
		this.body = body;
		EmpAPI.getAccessToken("app", "secret 1", scope, state, callback);
		// On a timeout this returns null, which makes the caller's assertEquals fail.
		return answers.poll(10, TimeUnit.SECONDS);
	}

	private void assertForm(String... pairs) {
		// Pairs are compared as sets, so their order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList(pairs)), new HashSet<String>(Arrays.asList(form.split("&"))));
	}

	@Test
	public void getAccessTokenPostsFormAndGivesJson() throws Exception {
		assertEquals("success JSONObject {\"access_token\":\"t1\",\"expires_in\":3600}",
				getAccessToken("{\"access_token\":\"t1\",\"expires_in\":3600}", "all", null));
		// Only the path reaches the server, since the host is replaced. The header part reads null
		// because getAccessToken sends no X-Token.
		assertEquals("POST /emp/oauth2/v2/access_token null", request);
		assertForm("app_id=app", "app_secret=secret 1", "grant_type=client_credentials", "scope=all");

		getAccessToken("{}", null, "s");
		// With scope null and state "s", only state is sent: a null parameter is left out rather
		// than sent as "null".
		assertForm("app_id=app", "app_secret=secret 1", "grant_type=client_credentials", "state=s");
	}

	@Test
	public void getAccessTokenFailsOnStatusBadBodyAndRefusal() throws Exception {
		status = 401;
		// A 401 goes to onFail with the raw body.
		assertEquals("fail 401 {\"error\":1}", getAccessToken("{\"error\":1}", null, null));
		status = 200;
		// A 200 whose body is not JSON also goes to onFail, keeping status 200.
		assertEquals("fail 200 not json", getAccessToken("not json", null, null));
		// With the server stopped, the connection is refused and the failure arrives through
		// onException as ConnectException.
		server.stop(0);
		assertEquals("exception ConnectException", getAccessToken("{}", null, null));
	}

	@Test
	public void doPostSendsHeadersAndGivesRawBody() throws Exception {
		body = "plain";
		Bundle headers = new Bundle();
		headers.putString("X-Token", "abc");
		Bundle params = new Bundle();
		params.putString("q", "1");
		// Through DefaultRequestListener, a non-JSON 200 body arrives as a String, while
		// getAccessToken turned it into a fail.
		HttpHelper.doPost("https://example.org/own", headers, params, new DefaultRequestListener(callback));
		assertEquals("success String plain", answers.poll(10, TimeUnit.SECONDS));
		assertEquals("POST /own abc", request);
		assertForm("q=1");

		status = 500;
		// Passing null headers is allowed. The 500 body is read from the error stream and reported
		// through onFail.
		HttpHelper.doPost("https://example.org/own", null, params, new DefaultRequestListener(callback));
		assertEquals("fail 500 plain", answers.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void dateHelperFormatsAndGivesNullForNull() {
		assertEquals("2026-01-02 03:04",
				DateHelper.format(new GregorianCalendar(2026, 0, 2, 3, 4).getTime(), "yyyy-MM-dd kk:mm"));
		assertNull(DateHelper.format(null, "yyyy"));
		assertNull(DateHelper.format(new GregorianCalendar().getTime(), null));
	}
}
