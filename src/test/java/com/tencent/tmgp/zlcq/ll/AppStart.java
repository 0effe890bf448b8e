package com.tencent.tmgp.zlcq.ll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

import com.bellalio.game.sdk.SdkManager;
import com.cd.ll.game.common.UtilMataData;

/**
 * The README's start command (not part of the test suite): the SDK server stand-in with one demo
 * account, then the manifest's launcher activity started as Android's launcher starts it, under
 * Robolectric. The app and the engine stand-in print what they report. -Dengine.call=name:arg,arg
 * then makes that call of the engine into msanguo (Login, pay, sendNotification, openUrl, playVideo);
 * -Dchannel.type=0 makes the server give the app's channel type "0" (Tencent login and pay).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppTesting.fresh();
		SdkServer.seedDemo();
		SdkServer.setChannel(UtilMataData.getUtilMataData().getMetaDataChannel(RuntimeEnvironment.getApplication()),
				System.getProperty("channel.type", "1"), "");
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
		if (call.length() > 0) {
			String[] parts = call.split(":", 2);
			Object[] args = parts.length > 1 ? Arrays.asList(parts[1].split(",")).toArray() : new Object[0];
			for (Method m : game.getClass().getDeclaredMethods()) {
				if (m.getName().equals(parts[0]) && m.getParameterTypes().length == args.length) {
					for (int i = 0; i < args.length; i++) {
						if (m.getParameterTypes()[i] == int.class) {
							args[i] = Integer.valueOf((String) args[i]);
						}
					}
				}
			}
			System.out.println("start: engine calls " + call + " -> " + AppTesting.engineCall(game, parts[0], args));
		}
		Intent next = shadowOf(game).getNextStartedActivity();
		if (next != null) {
			System.out.println("start: started " + next + " " + next.getExtras());
			if (next.getComponent() != null) {
				Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog shown = ShadowDialog.getLatestDialog();
		if (shown != init && shown.isShowing()) {
			ViewGroup content = (ViewGroup) shown.findViewById(android.R.id.content);
			System.out.println("start: dialog showing " + content.getChildAt(0).getClass().getName());
		}
	}
}
