/*
 * Plain bean with a success flag, a code and a message: the same three keys that OAuthSDKTest
 * reads back from the SDK's JSON error replies.
 */
package com.melnevik.sso.sdk.beans;

/**
 * 接口返回结果
 */
public class ActoinResult<T> {

	private boolean success;

	private String code;

	private String message;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
