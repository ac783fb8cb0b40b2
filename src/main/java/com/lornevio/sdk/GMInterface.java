/*
 * Holds the callback interface that reports a payment's outcome.
 */
package com.lornevio.sdk;

public class GMInterface {
	/** 支付结果回调 */
	public interface GMPayResult {
		void OnSuccess(Object Data);

		void OnError(String Msg);
	}
}
