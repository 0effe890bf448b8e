/*
 * Receives each reminder alarm's broadcast and turns its "content" and "id" extras into a
 * notification that reopens the game activity when tapped.
 */
package com.tencent.tmgp.zlcq.ll;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("this is NotificationService onReceive");
		// sInstance is set only in msanguo.onCreate, so a broadcast arriving before the activity
		// has been created is dropped here.
		if(msanguo.getInstance() == null) return;
		String content = intent.getStringExtra("content");
		// The id matches the alarm's request code, so a later notify with the same id replaces the
		// earlier notification instead of adding another.
		int id = intent.getIntExtra("id", 0);
		
		Notification myNotify = new Notification(
				R.drawable.icon,
				"\u0368\u901a\u77e5",
				System.currentTimeMillis());
		myNotify.defaults = Notification.DEFAULT_ALL;
		// msanguo overrides getIntent to return its MAIN/LAUNCHER intent, so tapping the
		// notification brings the game's launcher entry to the front.
		PendingIntent sender = PendingIntent.getActivity(
				msanguo.getInstance(), 0, msanguo.getInstance().getIntent(), 0);
		myNotify.setLatestEventInfo(msanguo.getInstance(), "子龙传奇", content, sender);
		if(msanguo.getInstance().getNotificationManager()!=null)
			msanguo.getInstance().getNotificationManager().notify(id, myNotify);
	}

}
