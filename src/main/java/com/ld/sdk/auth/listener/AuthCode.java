package com.ld.sdk.auth.listener;

/**认证结果
 * 
 * */
public enum AuthCode {
	/** 认证成功 */
	SUCCESS,
	/** 服务器拒绝或网络失败 */
	FAIL
}
