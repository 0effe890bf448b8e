package com.tencent.tmgp.zlcq.ll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Home key through the system's ACTION_CLOSE_SYSTEM_DIALOGS broadcast while started:
 * reason "homekey" is a Home press, "recentapps" a long press (recent apps).
 */
public class HomeWatcher {

	public static interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private final Context mContext;
	private OnHomePressedListener mListener;
	private boolean mWatching = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			if (mListener == null || reason == null) return;
			if (reason.equals("homekey")) {
				mListener.onHomePressed();
			} else if (reason.equals("recentapps")) {
				mListener.onHomeLongPressed();
			}
		}
	};

	public HomeWatcher(Context context) {
		mContext = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		if (mWatching) return;
		mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		mWatching = true;
	}

	/** Safe to call when not watching. */
	public void stopWatch() {
		if (!mWatching) return;
		mWatching = false;
		mContext.unregisterReceiver(mReceiver);
	}
}
