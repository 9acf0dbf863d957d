/*
 * Resolves the caller's OAuth access token from a servlet request, turns it into user data, and
 * writes JSON error replies. Token lookup tries the access_token cookie, then the header, then the
 * parameter, and finally a refresh through OAuthSupportor. The result is stored as a request
 * attribute so later calls in the same request skip the search. The account comes from a Redis
 * lookup keyed by the token, while user info and uid come from posting the token to the user-info
 * API through one shared HTTP client.
 */
package com.melnevik.sso.sdk.oauth2;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevik.framework.cache.redis.RedisCache;
import com.melnevik.sso.sdk.SSOConfig;
import com.melnevik.sso.sdk.beans.ActoinResult;
import com.melnevik.sso.sdk.beans.Token;
import com.melnevik.sso.sdk.beans.User;
import com.melnevik.sso.sdk.exception.OAuthSdkException;
import com.melnevik.sso.sdk.http.HttpRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthSDK implements Custom<HttpRequestHandler> {

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * Created eagerly; with the constructor private, instance() is the only way to obtain an
     * OAuthSDK.
     */
    private static OAuthSDK instance = new OAuthSDK();

    /**
     * One HTTP client used by every request this object makes; custom() returns this same object
     * so callers work on the client the SDK uses.
     */
    private HttpRequestHandler client = HttpRequestHandler.instance();

    /**
     * Request attribute keys for per-request results; AUTH_TOKEN is the only one this class
     * writes.
     */
    public static final String AUTH_TOKEN = "_Auth_Token";

    public static final String AUTH_ACCOUNT = "_Auth_Account";

    public static final String AUTH_UID = "_Auth_UID";

    private OAuthSDK() {}

    public static OAuthSDK instance() {
        return instance;
    }

    @Override
    public HttpRequestHandler custom() {
        return client;
    }

    /**
     * 从请求中获取access_token
     *
     */
    protected String tryGetAccessToken(HttpServletRequest request, HttpServletResponse response) throws OAuthSdkException {
        // A null request is rejected first because every token source below reads from it.
        if (request == null) {
            throw new OAuthSdkException("HttpRequest can't be null");
        }
        Map<String, Cookie> cookieHolder = OAuthSupportor.getCookie(request);
        Cookie token_cookie = cookieHolder.get("access_token");
        //首先从cookie获取
        String token = null;
        if (token_cookie != null) {
            token = token_cookie.getValue();
        }
        //其次从请求头获取token
        if (StringUtils.isBlank(token)) {
            // A blank cookie value counts as absent, so an empty cookie still lets the header and
            // then the parameter be tried.
            token = request.getHeader("access_token");
            //最后从url参数中获取
            if (StringUtils.isBlank(token)) {
                token = request.getParameter("access_token");
            }
        }
        //如果token为空，考虑使用refresh_token获取
        if (token == null && cookieHolder.get("refresh_token") != null) {
            // A refresh is tried only when no source gave a token and a refresh_token cookie
            // exists; the new token is also written back as an access_token cookie, so the next
            // request finds it in the first place looked.
            try {
                String domain = request.getHeader("domain");
                Token tokenVo = OAuthSupportor.refreshToken(cookieHolder.get("refresh_token").getValue());
                token = tokenVo.getAccess_token();
                Cookie cookie = new Cookie("access_token", token);
                // Max age is expires_in times 60, e.g. expires_in 30 gives a cookie lifetime of
                // 1800 seconds.
                cookie.setMaxAge(Long.valueOf(tokenVo.getExpires_in()).intValue() * 60);
                cookie.setPath("/");
                // The optional domain request header scopes the cookie; without it no domain is
                // set on the cookie.
                if (domain != null) {
                    cookie.setDomain(domain);
                }
                response.addCookie(cookie);
            } catch (OAuthSdkException ex){
                throw new OAuthSdkException("Can't find token from HttpRequest");
            }
        }
        if (token == null) {
            throw new OAuthSdkException("Can't find token from HttpRequest");
        }
        return token;
    }

    public String getAccessToken(HttpServletRequest request, HttpServletResponse response) throws OAuthSdkException {
        // The first successful lookup in a request is stored under AUTH_TOKEN, so repeated calls
        // return it without reading cookies or refreshing again.
        if(request.getAttribute(AUTH_TOKEN) != null) {
            return (String)request.getAttribute(AUTH_TOKEN);
        }
        String token = tryGetAccessToken(request, response);
        request.setAttribute(AUTH_TOKEN, token);
        return token;
    }

    /**
     * 获取用户帐号
     *
     */
    public String getUserAccount(HttpServletRequest request, HttpServletResponse response) throws OAuthSdkException {
        // Returns an account attribute already on the request; otherwise resolves the token and
        // looks it up.
        if(request.getAttribute(AUTH_ACCOUNT) != null) {
            return (String)request.getAttribute(AUTH_ACCOUNT);
        }
        return getUserAccount(getAccessToken(request, response));
    }

    /**
     * 通过access_token
     * 获取用户帐号
     */
    public String getUserAccount(String access_token) throws OAuthSdkException {
        // The token itself is the Redis key and the stored value is the account; a missing or
        // blank value means the token is unknown or expired and raises an exception instead of
        // returning null.
        String userId = new RedisCache().get(access_token);
        if (StringUtils.isBlank(userId)) {
            LOGGER.error("Can' find token when get User !");
            throw new OAuthSdkException("Can't find token, may this token is not existed or been overdued");
        }
        return userId;
    }

    /**
     * 通过HttpServletRequest
     * 获取基础用户信息
     *
     */
    public User getBaseUserInfo(HttpServletRequest request, HttpServletResponse response) throws OAuthSdkException {
        String token = getAccessToken(request, response);
        return getBaseUserInfo(token);
    }

    /**
     * 通过access_token
     * 获取基础用户信息
     *
     */
    public User getBaseUserInfo(String access_token) throws OAuthSdkException {
        if (StringUtils.isBlank(access_token)) {
            throw new OAuthSdkException("access_token can't be null");
        }
        // Prepares the shared client before each call, as refreshToken also does.
        client.httpRequest();
        // The token is sent as the POST payload to the configured user-info endpoint.
        HttpEntity entity = client.doPost(SSOConfig.API_USER_INFO, access_token);
        try {
            // An empty response gives null rather than an error, and the getUserId overloads turn
            // that into a null id.
            if (entity == null || entity.getContent() == null) {
                return null;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            // The body is bound to User with Jackson; read or parse failures are wrapped in
            // OAuthSdkException.
            return objectMapper.readValue(entity.getContent(), User.class);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            throw new OAuthSdkException(e.getMessage(), e.getCause());
        }
    }


    /**
     * 通过HttpServletRequest
     * 获取用户ID
     *
     */
    public Long getUserId(HttpServletRequest request, HttpServletResponse response) throws OAuthSdkException {
        // A uid attribute on the request must be a Long, since it is cast directly.
        if(request.getAttribute(AUTH_UID) != null) {
            return (Long)request.getAttribute(AUTH_UID);
        }
        User user = getBaseUserInfo(request, response);
        return user == null ? null : user.getUid();
    }

    /**
     * 通过access_token
     * 获取用户ID
     *
     */
    public Long getUserId(String access_token) throws OAuthSdkException {
        if (StringUtils.isBlank(access_token)) {
            throw new OAuthSdkException("access_token can't be null");
        }
        User user = getBaseUserInfo(access_token);
        return user == null ? null : user.getUid();
    }

    /**
     * Default error code used whenever returnErrorData gets a null code.
     */
    public final String NO_LOGIN_CODE = "E00000";

    /**
     * 返回无权限状态
     */
    public void returnNoLoginData(HttpServletResponse response) {
        // Gives a 401 reply with code E00000 and the default access-error message.
        returnErrorData(response, null, null);
    }

    /**
     * 返回错误数据
     */
    public void returnErrorData(HttpServletResponse response, String errorCode, String errorMsg) {
        returnErrorData(response, HttpServletResponse.SC_UNAUTHORIZED, errorCode, errorMsg);
    }

    public void returnErrorData(HttpServletResponse response, int status, String errorCode, String errorMsg) {
        ActoinResult<String> result = new ActoinResult<String>();
        result.setSuccess(false);
        result.setCode(errorCode == null ? NO_LOGIN_CODE : errorCode);
        result.setMessage(errorMsg == null ? "用户访问异常" : errorMsg);
        // The result bean is converted with fastjson, and its string form becomes the response
        // body.
        JSONObject responseJSONObject = (JSONObject) JSONObject.toJSON(result);
        // Encoding, content type and status are set before getWriter, so the writer uses UTF-8 and
        // the headers are not yet committed.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        response.setStatus(status);
        PrintWriter out = null;
        try {
            out = response.getWriter();
            out.append(responseJSONObject.toString());
            LOGGER.error("用户访问异常,返回是:\n");
            LOGGER.error(responseJSONObject.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                // Closing the writer ends the response body, so nothing can be appended once this
                // method returns.
                out.close();
            }
        }
    }
}
