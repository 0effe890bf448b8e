/*
 * Base view for multi-step pages. The constructor creates the shared JSON decoder and password
 * encoder, takes the page view from the subclass, fills this layout with it at full size, and then
 * lets the subclass find its controls.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.common.code.impl.MD5Encode;

/**
 * 多步页面的基类：只放子类的页面，没有标题栏。
 */
public abstract class SdkRelativeLayoutView extends RelativeLayout {
	protected Activity activity;
	protected View convertView;
	protected JsonObjectCoder jsonObjectCoder;
	protected MD5Encode md5Encode;

	public SdkRelativeLayoutView(Activity activity) {
		super(activity);
		this.activity = activity;
		jsonObjectCoder = new JsonObjectCoder();
		md5Encode = new MD5Encode();
		// setContentView and initView run inside this constructor, before the subclass's own field
		// initializers, so they can rely only on the fields set above.
		convertView = setContentView();
		addView(convertView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		initView();
	}

	/** 返回页面布局 */
	public abstract View setContentView();

	/** 从 convertView 取控件 */
	public abstract void initView();
}
