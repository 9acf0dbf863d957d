/*
 * Checked exception that the SDK throws when a token is missing, unknown or refused, with an
 * optional wrapped cause.
 */
package com.melnevik.sso.sdk.exception;

/**
 * SDK异常
 */
public class OAuthSdkException extends Exception {

	private static final long serialVersionUID = 1L;

	public OAuthSdkException(String message) {
		super(message);
	}

	public OAuthSdkException(String message, Throwable cause) {
		super(message, cause);
	}
}
