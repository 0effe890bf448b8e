/*
 * Tests the game host activity, started the way the launcher starts it, through engine calls made
 * by reflection and through system broadcasts. setUp copies stdout into a buffer so count() can
 * tally how often the engine prints a marker, and keeps shadows of the alarm and notification
 * managers. sendNotification schedules an RTC_WAKEUP alarm at a UTC time given in seconds, and
 * firing that alarm posts the notification. The tests cover Home watching, the clearing of
 * notifications and alarms on resume and on destroy, openUrl's viewer intent and playVideo's
 * result codes.
 */
package com.tencent.tmgp.zlcq.ll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The game host's Home notifications, URLs and intro video. */
@RunWith(RobolectricTestRunner.class)
public class GameHostTest {

	/**
	 * The text the engine prints each time the host asks it to schedule notifications after Home
	 * is pressed.
	 */
	private static final String SCHEDULE = "engine: nativeSendNotification()";
	private ActivityController<? extends Activity> controller;
	private Activity game;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		AppTesting.fresh();
		AppTesting.captureOutput();
		controller = AppTesting.launch();
		game = controller.get();
		alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** What the system broadcasts when Home is pressed ("homekey") or held ("recentapps"). */
	private void home(String reason) {
		// The reason extra tells a Home press from a long press. The looper is idled so the
		// receiver runs before the test checks anything.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(String text) {
		// The limit of -1 keeps trailing empty pieces, so the count of matches is the pieces minus
		// one; "xAyA" split on "A" gives three pieces, so two matches.
		return AppTesting.output().split(Pattern.quote(text), -1).length - 1;
	}

	private int schedule(int id, long inSeconds, String content) throws Exception {
		// utcTime is seconds from now, and the alarm is expected at utcTime * 1000 milliseconds.
		int utcTime = (int) (System.currentTimeMillis() / 1000 + inSeconds);
		AppTesting.engineCall(game, "sendNotification", id, utcTime, "子龙传奇", content);
		return utcTime;
	}

	@Test
	public void homePressLetsTheEngineScheduleANotificationThatTheAlarmPosts() throws Exception {
		home("homekey");
		assertEquals(1, count(SCHEDULE));
		int utcTime = schedule(7, 3600, "体力已满");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(utcTime * 1000L, alarm.triggerAtTime);
		assertNull(notifications.getNotification(7));
		// No notification exists until the alarm's PendingIntent is sent and the looper runs its
		// receiver.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = notifications.getNotification(7);
		assertNotNull(shown);
		assertEquals("体力已满", shadowOf(shown).getContentText());
		assertEquals(1, notifications.size());
	}

	@Test
	public void openUrlOpensAViewerForTheUrl() throws Exception {
		AppTesting.engineCall(game, "openUrl", "http://127.0.0.1/news");
		Intent viewer = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/news"), viewer.getData());
	}

	@Test
	public void playVideoPlaysTheIntroAndReturnsToTheGameWhenItEndsOrCannotPlay() throws Exception {
		// RESULT_OK is checked through the completion listener, and RESULT_CANCELED through the
		// error listener.
		int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
		for (int result : results) {
			msanguo.playVideo();
			Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
			assertEquals(GameVideoActivity.class.getName(), started.getComponent().getClassName());
			Activity video = Robolectric.buildActivity(GameVideoActivity.class, started).setup().get();
			VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
			Uri clip = Uri.parse(shadowOf(view).getVideoURIString());
			// The video URI ends in the raw resource id, so its last path segment is compared with
			// R.raw.intro.
			assertEquals(R.raw.intro, Integer.parseInt(clip.getLastPathSegment()));
			if (result == Activity.RESULT_OK) {
				shadowOf(view).getOnCompletionListener().onCompletion(null);
			} else {
				// onError must return true, meaning the error is handled, and the video activity
				// still finishes.
				assertTrue(shadowOf(view).getOnErrorListener().onError(null, 1, 0));
			}
			assertTrue(video.isFinishing());
			assertEquals(result, shadowOf(video).getResultCode());
		}
	}

	@Test
	public void homeIsWatchedOnceUntilResumeWhichClearsNotificationsAndAlarms() throws Exception {
		// A long press is reported as onHomeLongPressed but schedules nothing.
		home("recentapps");
		assertTrue(AppTesting.output().contains("onHomeLongPressed"));
		assertEquals(0, count(SCHEDULE));
		home("homekey");
		controller.pause().stop();
		home("homekey");
		// The first homekey is counted once; the second, after stop, adds nothing until the
		// activity resumes.
		assertEquals(1, count(SCHEDULE));
		schedule(1, 60, "soon");
		// A time already past sets no alarm, so only the first of these two schedules is counted.
		schedule(2, -60, "past");
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		schedule(3, 120, "later");
		assertEquals(1, notifications.size());
		// Resuming removes the posted notification and the pending alarm, and turns Home watching
		// back on.
		controller.restart().resume();
		assertEquals(0, notifications.size());
		assertEquals(0, alarms.getScheduledAlarms().size());
		home("homekey");
		assertEquals(2, count(SCHEDULE));
	}

	@Test
	public void destroyClearsNotificationsAndAlarmsAndStopsWatching() throws Exception {
		schedule(1, 60, "a");
		schedule(2, 120, "b");
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications.size());
		// After destroy no notification or alarm is left, and a later Home press is no longer
		// counted.
		controller.pause().stop().destroy();
		assertEquals(0, notifications.size());
		assertEquals(0, alarms.getScheduledAlarms().size());
		home("homekey");
		assertEquals(0, count(SCHEDULE));
	}
}
