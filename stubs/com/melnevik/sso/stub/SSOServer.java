/*
 * 替身：代替SSO服务器（登录服务，无仓库提供），只应答SDK的两个调用：刷新token和用户信息。
 * 数据在SDK读取的Redis中：<access_token> -> 帐号，refresh_token:<RT> -> 帐号，uid:<帐号> -> uid。
 * 用法：SSOServer [端口 [PKCS12密钥库 密码]]，默认http 8090；给出密钥库时为https，并请求（不强制）客户端证书。
 */
package com.melnevik.sso.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import redis.clients.jedis.JedisPooled;

/**
 * Answers token refresh and user lookups over HTTP or HTTPS on localhost, backed by a local Redis:
 * /refreshToken maps a refresh token to its account and stores a new random access token for that
 * account for 30 minutes, and /user maps that access token back to the account's stored uid.
 */
public class SSOServer {

	private static final int EXPIRES_IN = 30; // access_token有效期（分钟）

	private static final JedisPooled JEDIS = new JedisPooled("localhost", 6379);

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
	}

	/**
	 * 启动服务，keyStore为null时为http
	 */
	public static HttpServer start(int port, String keyStore, String password) throws Exception {
		InetSocketAddress address = new InetSocketAddress("localhost", port);
		HttpServer server;
		if (keyStore == null) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore, password.toCharArray())) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
					// Client certificates are requested, not required, so a handshake without one
					// still succeeds.
					ssl.setWantClientAuth(true);
					params.setSSLParameters(ssl);
				}
			});
			server = https;
		}
		server.createContext("/refreshToken", SSOServer::refreshToken);
		server.createContext("/user", SSOServer::user);
		server.start();
		return server;
	}

	/**
	 * 服务端证书取自密钥库，也只信任该密钥库中的客户端证书
	 */
	private static SSLContext sslContext(String keyStore, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/**
	 * GET /refreshToken?...&refresh_token=RT：为RT的帐号签发新的access_token
	 */
	private static void refreshToken(HttpExchange exchange) throws IOException {
		String refreshToken = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("refresh_token=")) {
				refreshToken = URLDecoder.decode(pair.substring("refresh_token=".length()), "UTF-8");
			}
		}
		String account = refreshToken == null ? null : JEDIS.get("refresh_token:" + refreshToken);
		if (account == null) {
			reply(exchange, 401, "{}");
			return;
		}
		String accessToken = UUID.randomUUID().toString().replace("-", "");
		JEDIS.setex(accessToken, EXPIRES_IN * 60L, account);
		reply(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"expires_in\":" + EXPIRES_IN + "}");
	}

	/**
	 * POST /user，头Authorization为access_token：返回该帐号的uid
	 */
	private static void user(HttpExchange exchange) throws IOException {
		String accessToken = exchange.getRequestHeaders().getFirst("Authorization");
		String account = accessToken == null ? null : JEDIS.get(accessToken);
		if (account == null) {
			reply(exchange, 401, "{}");
			return;
		}
		reply(exchange, 200, "{\"uid\":" + JEDIS.get("uid:" + account) + "}");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
