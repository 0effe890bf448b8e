/*
 * Checked exception: callers of methods that declare it must catch it or rethrow it.
 */
package com.cd.ll.game.sdk;

/**
 * 回调侦听器为空时抛出。
 */
public class SDKCallbackListenerNullException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDKCallbackListenerNullException(String message) {
		super(message);
	}
}
