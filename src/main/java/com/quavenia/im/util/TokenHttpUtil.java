/*
 * Sends JSON requests with the session token attached, refreshing the token and retrying once when
 * the server answers 401.
 */
package com.quavenia.im.util;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.manager.TokenManager;
import com.quavenia.im.exception.JXException;

import java.util.HashMap;
import java.util.Map;

public final class TokenHttpUtil {

	
	/**
	 * 执行请求，如token过期，则进行token刷新后再请求一次
	 * 
	 * @param url
	 *            请求url
	 * @param body
	 *            请求body
	 * @param logTag
	 *            打印日志标签
	 * @return 请求返回结果封装
	 * @throws Exception
	 */
	public static JXResponseEntity executeWithRetry(String url, String body, String logTag) throws Exception {
		try {
			JXResponseEntity response = sendRequest(url, body, logTag);
			int statusCode = response.getCode();
			// Any code other than 200 fails, but only a 401 earns one retry after a refresh. The
			// exception carries the last code seen, e.g. 401 then 500 throws with 500, and there
			// is no second refresh.
			if (200 != statusCode) {
				if (401 == statusCode) {
					TokenManager.getInstance().refreshToken();
					response = sendRequest(url, body, logTag);
					statusCode = response.getCode();
					if (200 == statusCode) {
						return response;
					}
				}
				throw new JXException(statusCode, "statusCode = " + statusCode);
			} else {
				return response;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 执行请求
	 */
	private static JXResponseEntity sendRequest(String url, String body, String logTag) throws Exception {
		// The token is read fresh on each call, so the retried request carries whatever token the
		// session holds after refreshToken.
		String token = JXEntityFactory.getInstance().getSession().getToken();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("jxtimeout", String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
		// Without a token the request goes out with no X-Token header. jxtimeout passes the
		// default timeout to the client as a header value.
		if (token != null) {
			headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
		}
		return JXHttpClient.getInstance().execute(url, headers, body, logTag);
	}
}
