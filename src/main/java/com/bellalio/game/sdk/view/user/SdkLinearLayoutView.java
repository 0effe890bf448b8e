/*
 * Base for account pages: a vertical layout holding a title bar, an error layer and then the
 * subclass page. The constructor calls the abstract hooks in order: setContentView, then initView,
 * then layBackListener. They run inside super construction, before the subclass's own field
 * initializers, so they may rely only on activity and the protected fields set here.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.common.code.impl.MD5Encode;
import com.cd.ll.game.common.util.UtilResources;

/**
 * 账号页面的基类：标题栏（标题、返回）、错误提示层，下面是子类的页面。
 */
public abstract class SdkLinearLayoutView extends LinearLayout {
	protected Activity activity;
	protected View convertView;
	protected TextView txtHead;
	protected View layBack;
	protected View layErrorLayer;
	protected TextView txtErrorMsg;
	protected JsonObjectCoder jsonObjectCoder;
	protected MD5Encode md5Encode;

	public SdkLinearLayoutView(Activity activity) {
		super(activity);
		this.activity = activity;
		jsonObjectCoder = new JsonObjectCoder();
		md5Encode = new MD5Encode();
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated without a parent, so the layout parameters come from addView.
		View head = inflater.inflate(UtilResources.getLayoutId(activity, "ll_member_head"), null);
		txtHead = (TextView) head.findViewById(UtilResources.getId(activity, "ll_head_title"));
		layBack = head.findViewById(UtilResources.getId(activity, "ll_head_back"));
		addView(head, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		View error = inflater.inflate(UtilResources.getLayoutId(activity, "ll_sdk_error_layer"), null);
		layErrorLayer = error.findViewById(UtilResources.getId(activity, "ll_error_layer"));
		txtErrorMsg = (TextView) error.findViewById(UtilResources.getId(activity, "ll_error_message"));
		addView(error, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 子类在 super(activity) 返回后马上使用 initView 里取到的控件
		convertView = setContentView();
		addView(convertView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// initView runs after convertView is added, so it can find the page's controls.
		initView();
		// The listener is requested last, after initView has set the controls it may use.
		layBack.setOnClickListener(layBackListener());
	}

	/** 返回页面布局 */
	public abstract View setContentView();

	/** 从 convertView 取控件 */
	public abstract void initView();

	/** 返回按钮的点击处理 */
	public abstract View.OnClickListener layBackListener();
}
