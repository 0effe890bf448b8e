package com.tencent.tmgp.zlcq.ll;

import android.app.Activity;
import android.app.Dialog;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

import com.bellalio.game.sdk.SdkManager;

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
		final Dialog init = ShadowDialog.getLatestDialog();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return SdkManager.lockCannelStatus != 0 || !init.isShowing();
			}
		});
		System.out.println("start: " + game.getClass().getName() + " running, lockCannelStatus=" + SdkManager.lockCannelStatus);
		String call = System.getProperty("engine.call", "");
		if (call.equals("Login")) {
			AppTesting.engineCall(game, "Login");
		} else if (call.startsWith("pay:")) {
			String[] a = call.substring(4).split(",");
			AppTesting.engineCall(game, "pay", a[0], a[1], a[2], a[3], a[4], Integer.valueOf(a[5]));
		}
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Thread.sleep(2100);
				return true;
			}
		});
		System.out.println("start: shown " + ShadowDialog.getLatestDialog());
	}
}
