/*
 * Checks the floating button and notice overlays that the SDK adds to the application's window
 * manager: when they appear, what they show, what a pause removes and what a resume restores.
 * start sets the fake server's channel, optionally stores a login, launches the game, and waits
 * until SdkManager.lockCannelStatus leaves 0. overlays then reports which of the two views are
 * currently attached.
 */
package com.bellalio.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import sdkserver.SdkServer;

import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.widget.floating.FloatingView;
import com.tencent.tmgp.zlcq.ll.AppTesting;

/** The floating button and the notice overlay. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	private ActivityController<? extends Activity> game;
	private Activity g;

	@Before
	public void setUp() throws Exception {
		AppTesting.fresh();
	}

	private void start(String type, boolean loggedIn) throws Exception {
		// The third argument is the QQ group that the floating menu later shows in its toast.
		SdkServer.setChannel("CHANNEL_PLACEHOLDER", type, "12345678");
		if (loggedIn) {
			String userid = SdkServer.addAccount("player01", "pw", "");
			// The login is saved before launch, so the game starts already logged in.
			UtilSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserLogin(userid, "player01", "s");
		}
		game = AppTesting.launch();
		g = game.get();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return SdkManager.lockCannelStatus != 0;
			}
		});
	}

	private int id(String name) {
		return g.getResources().getIdentifier(name, "id", g.getPackageName());
	}

	/** The overlays in the application's window manager: the floating button, then the notice. */
	private List<View> overlays() {
		shadowOf(Looper.getMainLooper()).idle();
		WindowManager wm = (WindowManager) g.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// The notice has no dedicated view class, so it is recognised by containing ll_txt_notify.
		View floating = null, notice = null;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof FloatingView) {
				floating = v;
			} else if (v.findViewById(id("ll_txt_notify")) != null) {
				notice = v;
			}
		}
		List<View> found = new ArrayList<View>();
		// A view still in the list but no longer attached counts as absent, so each slot is either
		// the live view or null.
		found.add(floating != null && floating.isAttachedToWindow() ? floating : null);
		found.add(notice != null && notice.isAttachedToWindow() ? notice : null);
		return found;
	}

	@Test
	public void floatingButtonAndNoticeShowHideAndComeBackOnResume() throws Exception {
		SdkServer.setMessage("今晚八点开新服");
		start("1", true);
		SdkManager.defaultSDK().showFloatingButton(g);
		SdkManager.defaultSDK().showNotifyMsg(g, 10, 20);
		final View notice = overlays().get(1);
		View floating = overlays().get(0);
		// The notice text loads asynchronously, so the test waits until it is non-empty.
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) notice.findViewById(id("ll_txt_notify"))).getText().length() > 0;
			}
		});
		assertEquals("今晚八点开新服", ((TextView) notice.findViewById(id("ll_txt_notify"))).getText().toString());
		// Tapping the icon opens the menu before the QQ group row is tapped.
		floating.findViewById(id("ll_img_floating")).performClick();
		floating.findViewById(id("ll_floating_qq_group")).performClick();
		assertEquals("官方QQ群：12345678", ShadowToast.getTextOfLatestToast());

		game.pause();
		assertEquals(null, overlays().get(0));
		assertEquals(null, overlays().get(1));
		game.resume();
		assertTrue(overlays().get(0) != null);
		View again = overlays().get(1);
		again.findViewById(id("ll_notify_close")).performClick();
		assertEquals(null, overlays().get(1));
		// After the close, a second hideNotifyMsg followed by showNotifyMsg must add the notice
		// again.
		SdkManager.defaultSDK().hideNotifyMsg();
		SdkManager.defaultSDK().showNotifyMsg(g, 10, 20);
		assertTrue(overlays().get(1) != null);
		SdkManager.defaultSDK().hideNotifyMsg();
		SdkManager.defaultSDK().hideFloatingButton();
		assertEquals(null, overlays().get(0));
		assertEquals(null, overlays().get(1));
	}

	@Test
	public void noOverlaysLoggedOutOrInTencentModeAndNoticeAtCoordinate1NotRestored() throws Exception {
		start("1", false);
		SdkManager.defaultSDK().showFloatingButton(g);
		SdkManager.defaultSDK().showNotifyMsg(g, 10, 20);
		assertEquals(null, overlays().get(0));
		assertEquals(null, overlays().get(1));
		// Once a login is saved the notice shows, but a notice placed at x = 1 is not restored by
		// pause and resume, while the button is.
		UtilSharedPreferences.getInstance(g).saveUserLogin(SdkServer.addAccount("player01", "pw", ""), "player01", "s");
		SdkManager.defaultSDK().showNotifyMsg(g, 1, 20);
		assertTrue(overlays().get(1) != null);
		game.pause().resume();
		assertTrue(overlays().get(0) != null);
		assertEquals(null, overlays().get(1));
		SdkManager.defaultSDK().hideFloatingButton();

		// The second half starts over with channel type "0": the status becomes 2 and nothing is
		// shown, even after a resume.
		AppTesting.fresh();
		start("0", true);
		assertEquals(2, SdkManager.lockCannelStatus);
		SdkManager.defaultSDK().showFloatingButton(g);
		SdkManager.defaultSDK().showNotifyMsg(g, 10, 20);
		game.pause().resume();
		assertEquals(null, overlays().get(0));
		assertEquals(null, overlays().get(1));
	}
}
