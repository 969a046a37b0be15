/*
 * SDK constants. AUTH_SERVER_URL is read once from the system property at class load and stays
 * reassignable, which the tests rely on.
 */
package com.ld.sdk.auth.util;

/**SDK常量和设置
 * 
 * */
public class Constant {
	public static final String SDK_VERSION = "1.0.0";

	/** 激活服务器地址，可用系统属性ld.auth.url设置，默认指向本机 */
	public static String AUTH_SERVER_URL = System.getProperty("ld.auth.url", "http://127.0.0.1:8090/device/active");
}
