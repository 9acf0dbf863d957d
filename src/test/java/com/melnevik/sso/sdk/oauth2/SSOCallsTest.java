/*
 * Runs the SDK's server calls against two SSO stub instances, HTTP on 8090 and HTTPS on 8443 with
 * the stubs/sso.p12 keystore, both reading Redis data written in class setup. The data expires
 * after 60 seconds, so every test must run within that window. The HTTPS test changes static
 * SSOConfig fields, so its settings are shared with anything else that reads them in the same JVM.
 */
package com.melnevik.sso.sdk.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melnevik.sso.sdk.SSOConfig;
import com.melnevik.sso.sdk.beans.Token;
import com.melnevik.sso.sdk.exception.OAuthSdkException;
import com.melnevik.sso.stub.SSOServer;
import com.sun.net.httpserver.HttpServer;

import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import redis.clients.jedis.Jedis;

/**
 * SDK对SSO服务器替身的调用：刷新token、用户信息，http与https
 */
public class SSOCallsTest {

	private static final String ACCOUNT = "bob-" + UUID.randomUUID();
	private static final String REFRESH_TOKEN = UUID.randomUUID().toString();
	private static final String ACCESS_TOKEN = UUID.randomUUID().toString();

	/**
	 * One connection serves static setup, the assertions that look up issued tokens, and teardown,
	 * which closes it after the servers stop.
	 */
	private static final Jedis JEDIS = new Jedis("localhost", 6379);
	private static HttpServer http;
	private static HttpServer https;

	private final OAuthSDK sdk = OAuthSDK.instance();

	@BeforeClass
	public static void start() throws Exception {
		JEDIS.setex("refresh_token:" + REFRESH_TOKEN, 60, ACCOUNT);
		JEDIS.setex("uid:" + ACCOUNT, 60, "42");
		JEDIS.setex(ACCESS_TOKEN, 60, ACCOUNT);
		http = SSOServer.start(8090, null, null);
		https = SSOServer.start(8443, "stubs/sso.p12", "ssostub");
	}

	@AfterClass
	public static void stop() {
		http.stop(0);
		https.stop(0);
		JEDIS.close();
	}

	@Test
	public void refreshTokenIssuesTokenForAccount() throws Exception {
		Token token = OAuthSupportor.refreshToken(REFRESH_TOKEN);
		// The stub stores the newly issued access token in Redis against the account, so the SDK
		// and the stub resolve it the same way.
		assertEquals(ACCOUNT, JEDIS.get(token.getAccess_token()));
		try {
			OAuthSupportor.refreshToken("unknown");
			fail("unknown refresh_token");
		} catch (OAuthSdkException e) {
			// For an unknown refresh token the stub answers 401 with {}, and the SDK turns that
			// into this message.
			assertEquals("refresh_token is not allowed", e.getMessage());
		}
	}

	@Test
	public void getAccessTokenRefreshesFromCookie() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(new Cookie("refresh_token", REFRESH_TOKEN));
		// The domain header becomes the cookie's domain, as the asserts below check.
		request.addHeader("domain", "app.example");
		MockHttpServletResponse response = new MockHttpServletResponse();
		String token = sdk.getAccessToken(request, response);
		Cookie cookie = response.getCookie("access_token");
		assertEquals(token, cookie.getValue());
		assertEquals("/", cookie.getPath());
		// 30 * 60 = 1800 seconds, which is the stub's expires_in of 30 minutes converted to
		// seconds.
		assertEquals(30 * 60, cookie.getMaxAge());
		assertEquals("app.example", cookie.getDomain());
		assertEquals(ACCOUNT, sdk.getUserAccount(token));

		request = new MockHttpServletRequest();
		request.setCookies(new Cookie("refresh_token", "unknown"));
		try {
			sdk.getAccessToken(request, new MockHttpServletResponse());
			fail("unknown refresh_token");
		} catch (OAuthSdkException expected) {
		}
	}

	@Test
	public void getUserIdAsksServer() throws Exception {
		assertEquals(Long.valueOf(42), sdk.getBaseUserInfo(ACCESS_TOKEN).getUid());
		assertEquals(Long.valueOf(42), sdk.getUserId(ACCESS_TOKEN));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("access_token", ACCESS_TOKEN);
		assertEquals(Long.valueOf(42), sdk.getUserId(request, new MockHttpServletResponse()));
		// An unknown token gives a null uid rather than an exception, while a blank token throws.
		assertNull(sdk.getUserId("unknown"));
		try {
			sdk.getUserId(" ");
			fail("blank token");
		} catch (OAuthSdkException expected) {
		}
	}

	@Test
	public void getUserIdOverHttps() throws Exception {
		String api = SSOConfig.API_USER_INFO;
		// This points the user-info call at the HTTPS stub, and the finally block puts the
		// original URL back.
		SSOConfig.API_USER_INFO = "https://localhost:8443/user";
		try {
			// The first call is made without a client keystore; the stub only asks for a client
			// certificate and does not require one.
			sdk.custom().httpsRequestWithTrust();
			assertEquals(Long.valueOf(42), sdk.getUserId(ACCESS_TOKEN));
			SSOConfig.certLocalPath = "stubs/sso.p12";
			SSOConfig.certPassword = "ssostub";
			// The second call uses the stub's own PKCS12 keystore and password, whose certificates
			// the stub also trusts.
			sdk.custom().httpsRequest();
			assertEquals(Long.valueOf(42), sdk.getUserId(ACCESS_TOKEN));
			// A wrong password makes httpsRequest fail, and the failure surfaces as
			// OAuthSdkException.
			SSOConfig.certPassword = "wrong";
			try {
				sdk.custom().httpsRequest();
				fail("wrong password");
			} catch (OAuthSdkException expected) {
			}
		} finally {
			SSOConfig.API_USER_INFO = api;
		}
	}
}
