/*
 * Stand-in for Tencent MSDK's com.tencent.msdk.weixin.BaseWXEntryActivity: the activity WeChat
 * opens to return to the game; it hands its intent to MSDK and closes.
 */
package com.tencent.msdk.weixin;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.msdk.api.WGPlatform;

public class BaseWXEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WGPlatform.handleCallback(getIntent());
		finish();
	}
}
