/*
 * Base for the SDK's HTTP clients. One pooled connection manager is shared by every subclass, and
 * each instance keeps a CloseableHttpClient that a subclass fills by calling an init method before
 * sending requests. The plain HTTP client uses that shared pool, while both HTTPS variants build
 * an SSL socket factory and a client without it. getDefaultRequestConfig turns the SSOConfig
 * timeouts into per-request settings.
 */
package com.melnevik.sso.sdk.http;

import com.melnevik.sso.sdk.SSOConfig;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http/https客户端连接池
 * 
 */
public abstract class AbstractHttpClient {
	
	private final Logger LOGGER = LoggerFactory.getLogger(getClass());
    
	/**
	 * CloseableHttpClient 线程安全，可共享使用
	 */
	protected static PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();//连接池管理器

    protected CloseableHttpClient httpClient = null;

	static {
		// Reading SSOConfig here triggers its static setup first, so the pool allows 10000
		// connections in total and 10000 per route.
		connectionManager.setMaxTotal(SSOConfig.MAX_CONN_TOTAL);
		connectionManager.setDefaultMaxPerRoute(SSOConfig.MAX_CONN_PERHOST);
	}
	

	protected void initHttpClient() {
		// A second call keeps the existing client, including an HTTPS one already set.
		if (httpClient==null) {
			httpClient = getNewHttpClient();
		}
	}
	
	protected CloseableHttpClient getNewHttpClient() {
		LOGGER.info("creating new HttpClient......");
		return HttpClients.custom().setConnectionManager(connectionManager).build();
	}

	protected void initHttpsClient(KeyStore keyStore,
			String[] supportedProtocols, String keyPassword)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// keyStore supplies this side's client key material, and keyPassword unlocks its private
		// keys.
		SSLContext sslcontext = SSLContexts.custom()
				.loadKeyMaterial(keyStore, keyPassword.toCharArray()).build();
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
				sslcontext, supportedProtocols, null,
				SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		LOGGER.info("creating new HttpsClient......");
		initHttpsClient(sslsf);
	}
	
	protected void initHttpsClient(TrustStrategy trustStrategy) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = new SSLContextBuilder()
	    .loadTrustMaterial(null, trustStrategy).build();     
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
				 sslContext); 
		initHttpsClient(sslsf);
	}
	
	private void initHttpsClient(SSLConnectionSocketFactory sslsf){
		// Replaces httpClient unconditionally, even if one was already built.
		httpClient= HttpClients.custom().setSSLSocketFactory(sslsf).build();
	}
		
	protected RequestConfig getDefaultRequestConfig(){
		// RequestConfig timeouts are in milliseconds, so these defaults are 1000000, 2000000 and
		// 3000000 ms.
		return RequestConfig.custom()
				.setConnectionRequestTimeout(SSOConfig.CONN_REQ_TIMEOUT)
				.setConnectTimeout(SSOConfig.CONN_TIMEOUT)
				.setSocketTimeout(SSOConfig.SOCK_TIMEOUT).build();
	}
}
