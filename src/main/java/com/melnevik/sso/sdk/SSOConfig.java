/*
 * Holds SDK-wide settings as mutable static fields. Pool limits and timeouts are fixed defaults,
 * while the three API addresses are read once from the sso.properties classpath resource when the
 * class is first initialized.
 */
package com.melnevik.sso.sdk;

import java.io.IOException;
import java.util.Properties;

/**
 * oauth配置
 */
public class SSOConfig {
	
	static Properties props = null;
	
    /**
     * 客户端http连接池配置
     */
	 public static int MAX_CONN_PERHOST = 10000; // 默认最大连接数
	 
	 /**
	  * Static fields initialize in textual order, so this reads MAX_CONN_PERHOST after it is set,
	  * giving 1 × 10000 = 10000.
	  */
	 public static int MAX_CONN_TOTAL = 1 * MAX_CONN_PERHOST; //最大连接总数
	    
	 public static int CONN_REQ_TIMEOUT = 1000000; //从连接mgr中获取连接的超时时间

	 public static int CONN_TIMEOUT = 2000000; //连接超时时间

	 public static int SOCK_TIMEOUT = 3000000; //读取数据线程超时时间

	 public static String certLocalPath = ""; //证书路径

	 public static String certPassword = "";// 证书密码

	 public static String API_REFRESH_TOKEN; //刷新token
	 
	 public static String API_USER_INFO; //用户信息
	 
	 public static String API_USER_ROLE; //用户角色信息
	 
	 

	    static {
	    	props = new Properties();
			try {
				props.load(SSOConfig.class.getResourceAsStream("/sso.properties"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A missing key makes getProperty return null, which string concatenation writes as
			// the text null.
			API_REFRESH_TOKEN = props.getProperty("sso.path")+"/refreshToken"+"?grant_type=refresh_token"+"&client_id="+props.getProperty("sso.clientid");
			API_USER_INFO = props.getProperty("sso.api.user");
			API_USER_ROLE = props.getProperty("sso.api.role");
	    }
}
