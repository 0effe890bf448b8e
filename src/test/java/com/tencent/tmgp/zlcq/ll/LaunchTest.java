package com.tencent.tmgp.zlcq.ll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.cd.ll.game.common.util.BellalioPreferences;

/** The launch, from the launcher activity through the SDK init. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		AppTesting.fresh();
		AppTesting.captureOutput();
	}

	private Dialog launchAndWaitForInit() throws Exception {
		int before = ShadowDialog.getShownDialogs().size();
		AppTesting.launch();
		Dialog init = ShadowDialog.getShownDialogs().get(before);
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTesting.output().contains("=INIT_");
			}
		});
		return init;
	}

	@Test
	public void launchHandsDeviceFactsToTheEngineAndInitialisesTheSdk() throws Exception {
		SdkServer.setChannel("CHANNEL_PLACEHOLDER", "1", "12345678");
		Dialog init = launchAndWaitForInit();
		String out = AppTesting.output();
		assertTrue(out.contains("engine: nativeSetDeviceId("));
		assertTrue(out.contains("engine: nativeSetDeviceInfo(" + Build.MODEL + ", " + Build.VERSION.RELEASE + ")"));
		assertTrue(out.contains("=INIT_SUCC=初始化成功"));
		assertEquals("APPID_PLACEHOLDER", SdkManager.appid);
		assertEquals("APPKEY_PLACEHOLDER", SdkManager.appkey);
		assertEquals("PRIVATEKEY_PLACEHOLDER", SdkManager.privateKey);
		assertEquals("CHANNEL_PLACEHOLDER", SdkManager.channel);
		assertEquals(1, SdkManager.lockCannelStatus);
		assertEquals("12345678", BellalioPreferences.getInstance(RuntimeEnvironment.getApplication()).getGameQQGroup());
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTesting.output().contains("server: /sdk/activation");
			}
		});
		assertTrue(init.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(init.isShowing());
	}

	@Test
	public void channelOfType0TurnsToTencentMode() throws Exception {
		SdkServer.setChannel("CHANNEL_PLACEHOLDER", "0", "");
		launchAndWaitForInit();
		assertEquals(2, SdkManager.lockCannelStatus);
	}

	@Test
	public void eachMissingMetaDataValueIsReportedWithItsOwnMessage() throws Exception {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.applicationInfo.metaData.putString("6LOPENSDK_APPKEY", "");
		info.applicationInfo.metaData.putString("6LOPENSDK_CHANNEL", "");
		launchAndWaitForInit();
		String out = AppTesting.output();
		assertTrue(out.contains("=INIT_FAIL=6LOPENSDK_APPKEY未设置！"));
		assertTrue(out.contains("=INIT_FAIL=6LOPENSDK_CHANNEL未设置！"));
		assertFalse(out.contains("6LOPENSDK_APPID未设置"));
		assertFalse(out.contains("6LOPENSDK_PRIVATEKEY未设置"));
	}

	@Test
	public void anAnswerOtherThan200IsReportedAsAFailedInit() throws Exception {
		SdkServer.stop();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(202, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			launchAndWaitForInit();
			assertTrue(AppTesting.output().contains("=INIT_FAIL=初始化失败"));
			assertEquals(0, SdkManager.lockCannelStatus);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void xiaomiNoticeShowsOnceAndClosingItEndsTheInitDialog() throws Exception {
		ShadowBuild.setManufacturer("Xiaomi");
		Dialog init = launchAndWaitForInit();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice != init && notice.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(init.isShowing());
		Activity activity = ReflectionHelpers.getField(SdkManager.defaultSDK(), "activity");
		notice.findViewById(activity.getResources().getIdentifier("ll_exit", "id", activity.getPackageName())).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(notice.isShowing());
		assertFalse(init.isShowing());
		assertTrue(UtilSharedPreferences.getInstance(activity).getXiaomiNotify());

		AppTesting.fresh();
		Dialog second = launchAndWaitForInit();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() == second);
	}
}
