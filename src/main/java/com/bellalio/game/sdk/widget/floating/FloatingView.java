/*
 * Floating button that lives in the application's window manager. Touches on the icon either drag
 * the window, by rewriting x and y in the shared LayoutParams and resubmitting them, or end as a
 * click that toggles the menu. The menu rows open the SDK activity at the user-centre position or
 * toast the game's QQ group. Drags take their start point from the params passed in, so these
 * should be the params the view was added with.
 */
package com.bellalio.game.sdk.widget.floating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cd.ll.game.common.util.BellalioPreferences;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.util.data.SdkPosition;

/**
 * 类描述：悬浮按钮。点按展开/收起菜单（会员中心、QQ群），拖动时移动位置。
 */
public class FloatingView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	/** 移动超过这个距离（像素）算拖动，不算点按 */
	private static final int TOUCH_SLOP = 10;
	private Activity activity;
	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private View imgFloating, layMenu, txtUserCenter, txtQQGroup;
	/**
	 * downX and downY hold the raw screen position of the press, and startX and startY the window
	 * position at that moment; moved marks the gesture as a drag.
	 */
	private float downX, downY;
	private int startX, startY;
	private boolean moved;

	public FloatingView(Activity activity, WindowManager.LayoutParams params) {
		super(activity);
		this.activity = activity;
		this.params = params;
		windowManager = (WindowManager) activity.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		View.inflate(activity, UtilResources.getLayoutId(activity, "ll_floating_view"), this);
		imgFloating = findViewById(UtilResources.getId(activity, "ll_img_floating"));
		layMenu = findViewById(UtilResources.getId(activity, "ll_floating_content"));
		txtUserCenter = findViewById(UtilResources.getId(activity, "ll_floating_inter_user"));
		txtQQGroup = findViewById(UtilResources.getId(activity, "ll_floating_qq_group"));
		imgFloating.setOnClickListener(this);
		imgFloating.setOnTouchListener(this);
		txtUserCenter.setOnClickListener(this);
		txtQQGroup.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == imgFloating) {
			layMenu.setVisibility(layMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v == txtUserCenter) {
			layMenu.setVisibility(View.GONE);
			Intent intent = new Intent(activity, SDKActivity.class);
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_USERCENTER);
			activity.startActivity(intent);
		} else if (v == txtQQGroup) {
			String qqGroup = BellalioPreferences.getInstance(activity).getGameQQGroup();
			Utils.getInstance().toast(activity, qqGroup.length() == 0 ? "暂无官方QQ群" : "官方QQ群：" + qqGroup);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			startX = params.x;
			startY = params.y;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (event.getRawX() - downX);
			int dy = (int) (event.getRawY() - downY);
			// Example: a press at raw x 300 with params.x at 100. Moving to 308 (dx 8) leaves the
			// window where it is; moving to 312 (dx 12, over 10) sets x to 112. Once moved is
			// true, the window follows even inside the slop.
			if (moved || Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP) {
				moved = true;
				params.x = startX + dx;
				params.y = startY + dy;
				windowManager.updateViewLayout(this, params);
			}
			break;
		case MotionEvent.ACTION_UP:
			// onTouch returns true for every event, so the framework never turns the touch into a
			// click; a press without a drag reaches onClick only through this performClick.
			if (!moved) {
				v.performClick();
			}
			break;
		}
		return true;
	}
}
