/*
 * Wraps the SDK's private SharedPreferences file ll_sdk_sp behind a singleton. It stores the phone
 * number's area and the game QQ group number and can clear the whole file.
 */
package com.cd.ll.game.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class BellalioPreferences {

	public static SharedPreferences sharedPreferences;
	private static BellalioPreferences instance;
	private static SharedPreferences.Editor editor;
	private static Context context;

	private BellalioPreferences(Context context) {
		BellalioPreferences.context = context;
	}

	public static synchronized BellalioPreferences getInstance(Context context) {
		if (instance == null) {
			// A non-null context is required only for the first call; later calls never read their
			// argument.
			if (context == null) {
				throw new NullPointerException("初始化  context is null");
			}
			instance = new BellalioPreferences(context);
		}
		if (sharedPreferences == null) {
			// Opens the file with the context from the first call, not the current argument, and
			// creates the shared editor that clearSharedPreferences uses.
			sharedPreferences = BellalioPreferences.context.getSharedPreferences("ll_sdk_sp", Context.MODE_PRIVATE);
			if (editor == null) {
				editor = sharedPreferences.edit();
			}
		}
		return instance;
	}
	
	/**
	 * 设置手机号码所在地区
	 * @param area
	 */
	public void setArea(String area){
		// A fresh editor is used and commit writes synchronously; getArea returns null if this was
		// never set, while getGameQQGroup defaults to an empty string.
		sharedPreferences.edit().putString("ll_sdk_phone_area", area).commit();;
	}
	
	/**
	 * 获取手机号码所在地区
	 * @return
	 */
	public String getArea(){
		return sharedPreferences.getString("ll_sdk_phone_area",null);
	}
	
	/**
	 * 设置游戏QQ群号
	 * @param qqGroup qq群号
	 */
	public void setGameQQGroup(String qqGroup){
		sharedPreferences.edit().putString("ll_game_qq_group", qqGroup).commit();
	}
	
	/**
	 * 获取游戏QQ群号
	 * @return
	 */
	public String getGameQQGroup(){
		return sharedPreferences.getString("ll_game_qq_group", "");
	}
	
	/**
	 * 清除全部的数据
	 */
	public void clearSharedPreferences(){
		// Removes every key in ll_sdk_sp, including the area and QQ group, through the shared
		// editor.
		editor.clear();
		editor.commit();
	}
}
