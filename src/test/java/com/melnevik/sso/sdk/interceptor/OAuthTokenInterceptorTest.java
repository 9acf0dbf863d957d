/*
 * Tests the SDK interceptor through the example app's Spring MVC setup, using MockMvc against a
 * live Redis on localhost:6379 and the SSO stub on port 8090. Class setup stores a refresh token,
 * an access token and a uid for one random account, each expiring after 60 seconds, so every test
 * must run within that window. The tests cover the allow list, the 401 JSON reply for a missing or
 * unknown token, and the controller being reached with a stored or a refreshed token.
 */
package com.melnevik.sso.sdk.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;
import com.melnevik.sso.example.ExampleApp;
import com.melnevik.sso.sdk.exception.OAuthSdkException;
import com.melnevik.sso.stub.SSOServer;
import com.sun.net.httpserver.HttpServer;

import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

import redis.clients.jedis.Jedis;

/**
 * 示例应用中的拦截器，经Spring MVC调用
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = ExampleApp.class)
public class OAuthTokenInterceptorTest {

	/**
	 * Random suffixes keep these Redis keys from clashing with other runs or with other test
	 * classes that share the same Redis.
	 */
	private static final String ACCOUNT = "carol-" + UUID.randomUUID();
	private static final String REFRESH_TOKEN = UUID.randomUUID().toString();
	private static final String ACCESS_TOKEN = UUID.randomUUID().toString();

	private static HttpServer sso;

	@Autowired
	private WebApplicationContext context;

	private MockMvc mvc;

	@BeforeClass
	public static void start() throws Exception {
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			// This is the key layout the SSO stub reads: refresh_token:<RT> maps to the account,
			// uid:<account> maps to the uid, and the bare access token maps to the account.
			jedis.setex("refresh_token:" + REFRESH_TOKEN, 60, ACCOUNT);
			jedis.setex("uid:" + ACCOUNT, 60, "7");
			jedis.setex(ACCESS_TOKEN, 60, ACCOUNT);
		}
		// A null keystore starts the stub as plain HTTP, and it starts only after Redis holds the
		// data it answers from.
		sso = SSOServer.start(8090, null, null);
	}

	@AfterClass
	public static void stop() {
		sso.stop(0);
	}

	@Before
	public void setUp() {
		// A fresh MockMvc is built for each test from the shared web context.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void allowUrlPrefixesAndReleasePassWithoutToken() throws Exception {
		// An allowed URL reaches the controller, and the interceptor marks the request with the
		// attribute ignore=all.
		mvc.perform(get("/public")).andExpect(status().isOk()).andExpect(request().attribute("ignore", "all"));
		try {
			// With state=release the request passes the interceptor without a token, so the
			// failure comes from the controller's SDK call, and MockMvc wraps it in
			// NestedServletException.
			mvc.perform(get("/user").param("state", "release"));
			fail("the controller finds no token");
		} catch (NestedServletException e) {
			assertTrue(e.getCause() instanceof OAuthSdkException);
		}
		// Calling preHandle directly with a null handler shows that /user/public does not match
		// the allow entry /public: the interceptor returns false and sets status 401.
		OAuthTokenInterceptor interceptor = new OAuthTokenInterceptor();
		interceptor.setAllowUrls(new String[] {"/public"});
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertFalse(interceptor.preHandle(new MockHttpServletRequest("GET", "/user/public"), response, null));
		assertEquals(401, response.getStatus());
	}

	@Test
	public void missingOrUnknownTokenGets401() throws Exception {
		MvcResult result = mvc.perform(get("/user")).andExpect(status().isUnauthorized()).andReturn();
		// E00000 is the code of the no-login reply, which OAuthSDKTest also checks.
		assertEquals("E00000", JSONObject.parseObject(result.getResponse().getContentAsString()).getString("code"));
		// A token sent in a header but absent from Redis is refused in the same way.
		mvc.perform(get("/user").header("access_token", "unknown")).andExpect(status().isUnauthorized());
	}

	@Test
	public void storedOrRefreshedTokenReachesController() throws Exception {
		String body = "{\"account\":\"" + ACCOUNT + "\",\"uid\":7}";
		// The exact body string depends on the LinkedHashMap order in the controller and on uid 7
		// stored in Redis.
		mvc.perform(get("/user").cookie(new Cookie("access_token", ACCESS_TOKEN)))
				.andExpect(status().isOk()).andExpect(content().string(body));
		// With only a refresh cookie, the SDK gets a new access token from the stub and sets it on
		// the response as a cookie.
		mvc.perform(get("/user").cookie(new Cookie("refresh_token", REFRESH_TOKEN)))
				.andExpect(status().isOk()).andExpect(content().string(body)).andExpect(cookie().exists("access_token"));
	}
}
