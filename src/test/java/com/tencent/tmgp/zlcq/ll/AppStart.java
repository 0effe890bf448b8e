package com.tencent.tmgp.zlcq.ll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.activity.SDKActivity;

/**
 * The README's start command (not part of the test suite): the SDK server stand-in with one demo
 * account, then the manifest's launcher activity started as Android's launcher starts it, under
 * Robolectric. The app and the engine stand-in print what they report. -Dengine.call=Login, or
 * -Dengine.call=pay:serverId,roleId,roleName,itemName,ext,money, then makes that engine call.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppTesting.fresh();
		SdkServer.seedDemo();
		final Activity game = AppTesting.launch().get();
		final Dialog init = ShadowDialog.getShownDialogs().get(0);
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return SdkManager.lockCannelStatus != 0;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("start: " + game.getClass().getName() + " running, lockCannelStatus="
				+ SdkManager.lockCannelStatus + ", init dialog showing: " + init.isShowing());
		String call = System.getProperty("engine.call", "");
		if (call.equals("Login")) {
			AppTesting.engineCall(game, "Login");
		} else if (call.startsWith("pay:")) {
			String[] a = call.substring(4).split(",");
			AppTesting.engineCall(game, "pay", a[0], a[1], a[2], a[3], a[4], Integer.valueOf(a[5]));
		}
		Intent next = shadowOf(game).getNextStartedActivity();
		if (next != null) {
			System.out.println("start: started " + next.getComponent().getClassName() + " " + next.getExtras());
			Robolectric.buildActivity(SDKActivity.class, next).setup();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog shown = ShadowDialog.getLatestDialog();
		if (shown != init && shown.isShowing()) {
			ViewGroup content = (ViewGroup) shown.findViewById(android.R.id.content);
			System.out.println("start: dialog showing " + content.getChildAt(0).getClass().getName());
		}
	}
}
