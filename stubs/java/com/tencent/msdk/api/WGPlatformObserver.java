/*
 * Stand-in for Tencent MSDK's com.tencent.msdk.api.WGPlatformObserver: the game's receiver of
 * MSDK results (only the login result is used).
 */
package com.tencent.msdk.api;

public interface WGPlatformObserver {
	void OnLoginNotify(LoginRet ret);
}
