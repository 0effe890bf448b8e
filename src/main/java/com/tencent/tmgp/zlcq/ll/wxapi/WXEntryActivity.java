/*
 * Activity entry point whose behaviour is entirely inherited from BaseWXEntryActivity.
 */
package com.tencent.tmgp.zlcq.ll.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
