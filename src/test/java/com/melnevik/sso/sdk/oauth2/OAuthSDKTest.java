/*
 * Unit tests of the OAuthSDK singleton using Spring mock requests. They cover the order in which
 * an access token is looked up, the failure when none is present, reading an account from Redis at
 * localhost:6379, and the JSON error replies.
 */
package com.melnevik.sso.sdk.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.melnevik.sso.sdk.exception.OAuthSdkException;

import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import redis.clients.jedis.Jedis;

public class OAuthSDKTest {

	private final OAuthSDK sdk = OAuthSDK.instance();

	@Test
	public void getAccessTokenTakesCookieThenHeaderThenParameter() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(new Cookie("access_token", "from-cookie"));
		request.addHeader("access_token", "from-header");
		request.setParameter("access_token", "from-parameter");
		// The cookie wins over both the header and the parameter, and the chosen token is also
		// stored in the request attribute AUTH_TOKEN.
		assertEquals("from-cookie", sdk.getAccessToken(request, null));
		assertEquals("from-cookie", request.getAttribute(OAuthSDK.AUTH_TOKEN));

		request = new MockHttpServletRequest();
		request.addHeader("access_token", "from-header");
		request.setParameter("access_token", "from-parameter");
		// Without a cookie, the header wins over the parameter.
		assertEquals("from-header", sdk.getAccessToken(request, null));

		request = new MockHttpServletRequest();
		request.setParameter("access_token", "from-parameter");
		assertEquals("from-parameter", sdk.getAccessToken(request, null));
	}

	@Test(expected = OAuthSdkException.class)
	public void getAccessTokenWithoutTokenFails() throws Exception {
		// With no token anywhere and no refresh cookie, the call throws instead of returning null.
		sdk.getAccessToken(new MockHttpServletRequest(), new MockHttpServletResponse());
	}

	@Test
	public void getUserAccountReadsRedis() throws Exception {
		String token = UUID.randomUUID().toString();
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			// The access token key maps straight to the account and expires after 60 seconds.
			jedis.setex(token, 60, "alice");
		}
		assertEquals("alice", sdk.getUserAccount(token));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("access_token", token);
		assertEquals("alice", sdk.getUserAccount(request, new MockHttpServletResponse()));
		try {
			// A random key that is absent from Redis makes getUserAccount throw.
			sdk.getUserAccount(UUID.randomUUID().toString());
			fail("unknown token");
		} catch (OAuthSdkException expected) {
		}
	}

	@Test
	public void returnErrorDataWritesJson() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The no-login reply has status 401, code E00000, a fixed message and success set to
		// false.
		sdk.returnNoLoginData(response);
		assertEquals(401, response.getStatus());
		JSONObject body = JSONObject.parseObject(response.getContentAsString());
		assertEquals("E00000", body.getString("code"));
		assertEquals("用户访问异常", body.getString("message"));
		assertFalse(body.getBooleanValue("success"));

		response = new MockHttpServletResponse();
		// returnErrorData writes the status, code and message exactly as given.
		sdk.returnErrorData(response, 403, "E00001", "forbidden");
		assertEquals(403, response.getStatus());
		body = JSONObject.parseObject(response.getContentAsString());
		assertEquals("E00001", body.getString("code"));
		assertEquals("forbidden", body.getString("message"));
	}
}
