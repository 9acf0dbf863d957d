/*
 * 示例：内嵌Tomcat（端口8080）上的Spring MVC应用，注册OAuthTokenInterceptor，放行/public。
 * 需要Redis与SSO服务器替身，见README。
 */
package com.melnevik.sso.example;

import com.melnevik.sso.sdk.exception.OAuthSdkException;
import com.melnevik.sso.sdk.interceptor.OAuthTokenInterceptor;
import com.melnevik.sso.sdk.oauth2.OAuthSDK;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@Import(ExampleApp.UserController.class)
public class ExampleApp implements WebMvcConfigurer {

	/**
	 * Starts embedded Tomcat with a root context whose only servlet is a DispatcherServlet over a
	 * Spring context built from this class, then blocks until the server shuts down.
	 */
	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(8080);
		// getConnector creates the default HTTP connector on the port set above as a side effect;
		// the return value itself is not used.
		tomcat.getConnector();
		// The empty path makes this the root context, so /user and /public are served at the
		// server root.
		Context context = tomcat.addContext("", null);
		AnnotationConfigWebApplicationContext app = new AnnotationConfigWebApplicationContext();
		app.register(ExampleApp.class);
		// Load-on-startup 1 builds the Spring context, and with it the interceptor, when Tomcat
		// starts rather than on the first request.
		Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(app)).setLoadOnStartup(1);
		context.addServletMappingDecoded("/", "dispatcher");
		tomcat.start();
		// await blocks the main thread until Tomcat receives its shutdown command.
		tomcat.getServer().await();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// With no path patterns, the interceptor sees every request; /public gets through only
		// because of the interceptor's own allow list.
		OAuthTokenInterceptor interceptor = new OAuthTokenInterceptor();
		interceptor.setAllowUrls(new String[] {"/public"});
		registry.addInterceptor(interceptor);
	}

	@RestController
	public static class UserController {

		@GetMapping("/public")
		public String open() {
			return "public";
		}

		/**
		 * 当前用户的帐号与uid
		 */
		@GetMapping("/user")
		public Map<String, Object> user(HttpServletRequest request, HttpServletResponse response) throws OAuthSdkException {
			// LinkedHashMap keeps account before uid, and the interceptor test compares the JSON
			// body as an exact string.
			Map<String, Object> user = new LinkedHashMap<>();
			// Each SDK call finds the token in the request itself; the tests show a refresh_token
			// cookie alone is enough and that a new access_token cookie is then set on the
			// response.
			user.put("account", OAuthSDK.instance().getUserAccount(request, response));
			user.put("uid", OAuthSDK.instance().getUserId(request, response));
			return user;
		}
	}
}
