/*
 * Bean carrying only a numeric uid, which stays null until it is set.
 */
package com.melnevik.sso.sdk.beans;

/**
 * 基础用户信息
 */
public class User {

	private Long uid;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}
}
