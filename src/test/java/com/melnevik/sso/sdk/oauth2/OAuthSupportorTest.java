/*
 * Unit tests of OAuthSupportor's static helpers: building the base URL, appending a release query
 * string, and mapping request cookies by name.
 */
package com.melnevik.sso.sdk.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class OAuthSupportorTest {

	@Test
	public void getBasePathJoinsSchemeHostPortAndContext() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("www.app.example");
		request.setContextPath("/webapp");
		// MockHttpServletRequest defaults to scheme http and port 80, and getBasePath keeps the
		// port even when it is the default one.
		assertEquals("http://www.app.example:80/webapp", OAuthSupportor.getBasePath(request));
	}

	@Test
	public void getReleaseUrlAppendsWithQuestionMarkOrAmpersand() {
		assertEquals("http://a.example/x?state=release", OAuthSupportor.getReleaseUrl("http://a.example/x", "state=release"));
		// When the URL already has a query, the helper appends with & instead of ?.
		assertEquals("http://a.example/x?a=1&state=release", OAuthSupportor.getReleaseUrl("http://a.example/x?a=1", "state=release"));
	}

	@Test
	public void getCookieMapsCookiesByName() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// A request without cookies gives an empty map, not null.
		assertTrue(OAuthSupportor.getCookie(request).isEmpty());
		request.setCookies(new Cookie("access_token", "a"), new Cookie("refresh_token", "r"));
		Map<String, Cookie> cookies = OAuthSupportor.getCookie(request);
		assertEquals(2, cookies.size());
		assertEquals("r", cookies.get("refresh_token").getValue());
	}
}
