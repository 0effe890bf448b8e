/*
 * Stand-in for Tencent MSDK's com.tencent.msdk.api.MsdkBaseInfo: the game's MSDK settings.
 */
package com.tencent.msdk.api;

public class MsdkBaseInfo {
	public String qqAppId;
	public String qqAppKey;
	public String wxAppId;
	public String msdkKey;
	public String offerId;
}
