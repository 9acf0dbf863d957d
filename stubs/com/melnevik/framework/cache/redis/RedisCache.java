/*
 * 替身：代替框架中的RedisCache（无仓库提供），只有SDK调用的get，交给Jedis连接localhost:6379的Redis。
 */
package com.melnevik.framework.cache.redis;

import redis.clients.jedis.JedisPooled;

/**
 * Reads string values from the local Redis server.
 */
public class RedisCache {

	private static final JedisPooled JEDIS = new JedisPooled("localhost", 6379);

	/**
	 * 读取key对应的值，不存在时为null
	 */
	public String get(String key) {
		return JEDIS.get(key);
	}
}
