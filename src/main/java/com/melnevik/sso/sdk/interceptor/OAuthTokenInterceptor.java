/*
 * A Spring MVC interceptor that lets a request reach its handler only if one of three conditions
 * holds. The request matches an allowed path prefix, carries state=release, or yields an access
 * token that OAuthSDK resolves to a non-blank user account. Every rejection writes the SDK's
 * not-logged-in response and returns false, stopping the handler chain. The post-processing
 * callbacks do nothing.
 */
package com.melnevik.sso.sdk.interceptor;

import com.melnevik.sso.sdk.exception.OAuthSdkException;
import com.melnevik.sso.sdk.oauth2.OAuthSDK;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * access_token校验拦截器
 */
public class OAuthTokenInterceptor implements HandlerInterceptor{
	private final Logger LOGGER = LoggerFactory.getLogger(getClass());

	private String[] allowUrls;// 放行的url

	private String autoRedirectUrl; // 访问agent服务的url，如：http://www.agent.example/agent/client/redirect.html?oauth_uri=__URI__

	public String[] getAllowUrls() {
		return allowUrls;
	}

	public void setAllowUrls(final String[] allowUrls) {
		this.allowUrls = allowUrls;
	}

	public String getAutoRedirectUrl() {
		return autoRedirectUrl;
	}

	public void setAutoRedirectUrl(final String autoRedirectUrl) {
		this.autoRedirectUrl = autoRedirectUrl;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		// Removing the context path turns, for example, "/app/login/x" under context "/app" into
		// "/login/x" before prefix matching.
		final String requestUrl = request.getRequestURI().replace(request.getContextPath(),"");
		request.setAttribute("ignore", "no");
		if (null != allowUrls && allowUrls.length >= 1) {
			for (final String url : allowUrls) {
				// Matching is by prefix, so an entry "/public" also admits "/publicity".
				if (requestUrl.startsWith(url)) {
					request.setAttribute("ignore", "all");
					return true;
				}
			}
		}
		// A state parameter equal to release skips the token checks without setting ignore to all.
		if(request.getParameter("state") != null && "release".equals(request.getParameter("state"))){
			return true;
		}
		String token = null;
		String userAccount = null;
		try {
			token = OAuthSDK.instance().getAccessToken(request, response);
		} catch (OAuthSdkException e) {
			LOGGER.error("access_token不存在");
			OAuthSDK.instance().returnNoLoginData(response);
			return false;
		}
		try {
			userAccount = OAuthSDK.instance().getUserAccount(token);
		} catch (OAuthSdkException e) {
			LOGGER.error(e.getMessage());
			OAuthSDK.instance().returnNoLoginData(response);
			return false;
		}
		// A null, empty or whitespace-only account is rejected the same way as a failed lookup.
		if (StringUtils.isBlank(userAccount)) {
			LOGGER.error("access_token已经过期!");
			OAuthSDK.instance().returnNoLoginData(response);
			return false;
		}
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {
	}

	@Override
	public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, Exception e) throws Exception {
	}
	
	
}
