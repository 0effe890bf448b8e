package com.tencent.tmgp.zlcq.ll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

import com.alipay.sdk.app.PayTask;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.util.BellalioPreferences;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.unipay.UnipayAPI;

/**
 * Test helpers: the server stand-in, the app started the way Android's launcher starts it, the
 * engine's calls into msanguo, and waiting for HTTP answers on the paused main looper.
 */
public class AppTesting {

	private static final PrintStream CONSOLE = System.out;
	private static ByteArrayOutputStream captured;

	/**
	 * Starts the server stand-in with empty state, and forgets what the app and the stand-ins kept
	 * in static fields in an earlier test (Robolectric gives each test a new application).
	 */
	public static void fresh() throws Exception {
		SdkServer.start();
		SdkServer.reset();
		WGPlatform.reset();
		PayTask.setPaid(false);
		UnipayAPI.setPaid(false);
		SdkManager.appid = null;
		SdkManager.appkey = null;
		SdkManager.privateKey = null;
		SdkManager.channel = null;
		SdkManager.lockCannelStatus = 0;
		SdkManager.callBackListener = null;
		SdkManager.DEBUG = true;
		ReflectionHelpers.setStaticField(SdkManager.class, "sdkManager", null);
		ReflectionHelpers.setStaticField(UtilMataData.class, "utilMataData", null);
		ReflectionHelpers.setStaticField(BellalioPreferences.class, "instance", null);
		ReflectionHelpers.setStaticField(BellalioPreferences.class, "editor", null);
		BellalioPreferences.sharedPreferences = null;
		ReflectionHelpers.setStaticField(UtilSharedPreferences.class, "instance", null);
	}

	/** Resolves the manifest's launcher activity and starts it through its lifecycle. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(pkg, info.activityInfo.name);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, launcher).setup();
	}

	/** Calls a method of msanguo the way the engine does through JNI, private ones included. */
	public static Object engineCall(Activity game, String name, Object... args) throws Exception {
		for (Method m : game.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Watches the handler a worker answers through: the condition holds once it has handled a
	 * message of that kind. Call it before the answer can come.
	 */
	public static Callable<Boolean> answered(Handler handler, final int what) {
		final boolean[] handled = new boolean[1];
		ReflectionHelpers.setField(handler, "mCallback", new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				handled[0] |= msg.what == what;
				return false;
			}
		});
		return new Callable<Boolean>() {
			public Boolean call() {
				return handled[0];
			}
		};
	}

	/** Copies System.out into a buffer as well, so what the engine stand-in prints can be read. */
	public static void captureOutput() {
		captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				CONSOLE.write(b);
				captured.write(b);
			}
		}, true));
	}

	public static String output() {
		System.out.flush();
		return captured.toString();
	}
}
