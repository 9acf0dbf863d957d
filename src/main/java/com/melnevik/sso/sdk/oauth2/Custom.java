/*
 * Lets an implementing class hand out a shared helper object of type T.
 */
package com.melnevik.sso.sdk.oauth2;

public interface Custom<T> {
    /**
     * 获取一个工具
     */
    T custom();
}
