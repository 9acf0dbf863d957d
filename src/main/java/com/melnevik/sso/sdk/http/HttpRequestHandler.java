/*
 * A process-wide singleton that first builds its HTTP client with one of three setup methods:
 * plain HTTP, trust-all HTTPS, or HTTPS with a PKCS12 client certificate named in SSOConfig. It
 * then sends GET or POST calls through that client. Each request gets JSON and no-cache headers
 * plus the default timeouts, and doHandleResponse executes it and passes a 200 reply to
 * HttpResponseHandler. The setup method called last decides how every later request is sent, and
 * one of them must run before doGet or doPost.
 */
package com.melnevik.sso.sdk.http;

import com.melnevik.sso.sdk.SSOConfig;
import com.melnevik.sso.sdk.exception.OAuthSdkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http/https请求链接管理
 * 
 */
public class HttpRequestHandler extends AbstractHttpClient{
	
	private final Logger LOGGER = LoggerFactory.getLogger(getClass());
	
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static HttpRequestHandler instance = new HttpRequestHandler();
	
	private HttpRequestHandler(){ 
	}
	/**
	 * 在具体页面调用HttpRequestHandler.instance().*方法即可
	 */
	public static HttpRequestHandler instance() {
		return instance;
	}
	
	/**
	 * http请求，创建CloseableHttpClient
	 * @throws OAuthSdkException
	 */
	public void httpRequest() throws OAuthSdkException {
		super.initHttpClient();
	}
	
	/**
	 * https请求，创建CloseableHttpClient(不需要进行证书验证)
	 * @throws OAuthSdkException
	 */
	public void httpsRequestWithTrust() throws OAuthSdkException {
		// isTrusted returns true for every chain and auth type, so any server certificate is
		// accepted.
		TrustStrategy trustStrategy = new TrustStrategy() {
		    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		        return true;
		    }
		};
		Exception ex = null;		
		try {
			super.initHttpsClient(trustStrategy);
		} catch (KeyStoreException e) {
			ex=e;
		} catch (NoSuchAlgorithmException e) {
			ex=e;
		} catch (KeyManagementException e) {
			ex=e;
		} finally{
			// Checked in finally so that whichever of the three caught exceptions occurred is
			// logged and rethrown once as OAuthSdkException.
			if(ex!=null){
				LOGGER.error("创建https客户端失败，"+ex.getMessage());
				throw new OAuthSdkException(ex.getMessage(), ex.getCause());
			}
		}
	}
	
	/**
	 * https请求，创建CloseableHttpClient(需要进行证书验证)
	 * @throws OAuthSdkException
	 */
	public void httpsRequest() throws OAuthSdkException {
		FileInputStream instream = null;
		KeyStore keyStore = null;
		Exception ex = null;
		try {
			keyStore = KeyStore.getInstance("PKCS12");
			// certLocalPath and certPassword are read from SSOConfig at call time, so they must be
			// assigned before this method runs.
			instream = new FileInputStream(new File(SSOConfig.certLocalPath));
			keyStore.load(instream, SSOConfig.certPassword.toCharArray());
		} catch (CertificateException e) {
			ex=e;
		} catch (NoSuchAlgorithmException e) {
			ex=e;
		} catch (FileNotFoundException e) {
			ex=e;
		} catch (KeyStoreException e) {
			ex=e;
		} catch (IOException e) {
			ex=e;
        } finally {
        	// Closing runs even after a load failure; a close error overwrites any earlier
        	// exception stored in ex.
        	try {
        		if(instream!=null){
        			instream.close();
        		}
			} catch (IOException e) {
				ex=e;
			}
        	// On any load or close failure the method stops here, so initHttpsClient is reached
        	// only with a loaded key store.
        	if(ex!=null){
				LOGGER.error("加载本地数字失败，"+ex.getMessage());
				throw new OAuthSdkException(ex.getMessage(), ex.getCause());
        	}
        }
		try {
			// Only TLSv1.2 is offered, and the key store password doubles as the private-key
			// password.
			super.initHttpsClient(keyStore, new String[] { "TLSv1.2" },
					SSOConfig.certPassword);
		} catch (UnrecoverableKeyException e) {
			ex=e;
		} catch (NoSuchAlgorithmException e) {
			ex=e;
		} catch (KeyStoreException e) {
			ex=e;
		} catch (KeyManagementException e) {
			ex=e;
		} finally{
			if(ex!=null){
				LOGGER.error("创建https客户端失败，"+ex.getMessage());
				throw new OAuthSdkException(ex.getMessage(), ex.getCause());
			}
		}
	}
	/**
	 * doGet()
	 * @param url 请求地址
	 * @return 响应实体，非200时为null
	 * @throws OAuthSdkException
	 */
	public HttpEntity doGet(String url) throws OAuthSdkException{
		HttpGet method = new HttpGet(url);
		method.addHeader(new BasicHeader("Content-Type", "application/json"));
		method.addHeader(new BasicHeader("Cache-Control", "no-cache"));
		method.setConfig(super.getDefaultRequestConfig());
		LOGGER.info("OAUTH-HTTPREQUEST:" + url);
		return doHandleResponse(method);
	}
	
	public HttpEntity doPost(String url,String access_token) throws OAuthSdkException{
		// The token is sent both as a query parameter and as the Authorization header value; for
		// example, url "/api" with token "t" becomes "/api?access_token=t".
		url+="?access_token="+access_token;
		HttpPost method= new HttpPost(url);
		method.addHeader(new BasicHeader("Authorization", access_token));
		method.addHeader(new BasicHeader("Content-Type", "application/json"));
		method.addHeader(new BasicHeader("Cache-Control", "no-cache"));
		method.setConfig(super.getDefaultRequestConfig());
		// The log line cuts the URL at the appended token, so the token itself is not written to
		// the log.
		LOGGER.info("OAUTH-HTTPREQUEST:" + url.substring(0, url.lastIndexOf("?access_token=")));
		return doHandleResponse(method);
	}

	

	
	

	
	
	/**
	 * 执行请求，状态码为200时返回响应实体，否则中止请求并返回null
	 */
	protected HttpEntity doHandleResponse(HttpUriRequest method) throws OAuthSdkException{
		HttpEntity entity = null;
		try {
			long time = System.currentTimeMillis();
			// Elapsed time covers execute only, measured in milliseconds; anything above 1000 ms
			// also logs a warning.
			CloseableHttpResponse  response = httpClient.execute(method);
            time = System.currentTimeMillis() - time;
            LOGGER.info(" API process time: "+ time + " ms");
            if(time>1000){
            	LOGGER.warn("http连接处理性能超过1s！");
            }
            int status =response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
            	entity = new HttpResponseHandler().handleResponse(response);
            }else{
            	// For a non-200 reply the request is aborted and the caller receives null.
            	method.abort();
            }
            return entity;
        } catch (IOException e) {
        	method.abort();
        	LOGGER.error(e.getMessage());
			throw new OAuthSdkException(e.getMessage(), e.getCause());
		}
	}
}
