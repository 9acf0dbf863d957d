/*
 * Static helpers for the OAuth code: building a request's base URL, appending a query fragment to
 * a URL, indexing request cookies by name, and exchanging a refresh token for a new Token. The
 * refresh call takes its client from HttpRequestHandler.instance(), as OAuthSDK does, and OAuthSDK
 * relies on getCookie and refreshToken when it looks up an access token.
 */
package com.melnevik.sso.sdk.oauth2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevik.sso.sdk.SSOConfig;
import com.melnevik.sso.sdk.beans.Token;
import com.melnevik.sso.sdk.exception.OAuthSdkException;
import com.melnevik.sso.sdk.http.HttpRequestHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthSupportor {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthSupportor.class);
    private static HttpRequestHandler client = HttpRequestHandler.instance();

    /**
     * 获取基础请求地址
     * http://www.app.example:80/webapp
     */
    public static String getBasePath(HttpServletRequest httpServletRequest) {
        return httpServletRequest.getScheme() + "://"
                + httpServletRequest.getServerName() + ":" + httpServletRequest.getServerPort()
                + httpServletRequest.getContextPath();
    }


    /**
     * 通过url获取重定向的url
     */
    public static String getReleaseUrl(String url, String prifix) {
        // A '?' at index 0 is not counted, so only a '?' after some path switches to '&'; e.g.
        // /a?x=1 with t=2 gives /a?x=1&t=2, while /a gives /a?t=2.
        if (url.indexOf("?") > 0) {
            return url + "&" + prifix;
        }
        return url + "?" + prifix;
    }

    /**
     * 获取cookie
     */
    public static Map<String, Cookie> getCookie(HttpServletRequest httpServletRequest) {
        Cookie[] cookies = httpServletRequest.getCookies();
        Map<String, Cookie> cookieMap = new HashMap<>();
        // The servlet API returns null when there are no cookies; this becomes an empty map, so
        // callers can call get without a null check.
        if (cookies == null) {
            return cookieMap;
        }
        for (Cookie cookie : cookies) {
            // When names repeat, the last cookie in the array wins.
            cookieMap.put(cookie.getName(), cookie);
        }
        return cookieMap;
    }

    /**
     * 刷新token
     */
    public static Token refreshToken(String refresh_token) throws OAuthSdkException {
        client.httpRequest();
        String encodedRefreshToken;
        try {
            // The token is URL-encoded so characters such as + or & in it cannot break the query
            // string.
            encodedRefreshToken = refresh_token == null ? null : URLEncoder.encode(refresh_token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage());
            throw new OAuthSdkException (e.getMessage(), e.getCause());
        }
        // The parameter is joined with '&', so the configured refresh URL must already carry a
        // query string.
        HttpEntity entity = client.doGet(SSOConfig.API_REFRESH_TOKEN + "&refresh_token=" + encodedRefreshToken);
        Token token = null;
        try {
            if (entity != null && entity.getContent() != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                token = objectMapper.readValue(entity.getContent(), Token.class);
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            throw new OAuthSdkException (e.getMessage(), e.getCause());
        }
        // An empty response is reported as a rejected refresh token instead of returning null.
        if (token == null) {
            throw new OAuthSdkException ("refresh_token is not allowed");
        }
        return token;
    }

}
