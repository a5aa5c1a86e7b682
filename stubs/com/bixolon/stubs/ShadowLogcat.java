/*
 * Stand-in for the device's logcat, for tests: Robolectric's log shadow records each line but
 * answers 0 bytes written, where the device answers the length written. This one records the line
 * the same way and answers its length.
 */
package com.bixolon.stubs;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@Implements(Log.class)
public class ShadowLogcat extends ShadowLog {

	@Implementation
	protected static int d(String tag, String msg) {
		ShadowLog.d(tag, msg);
		return msg.length();
	}

	@Implementation
	protected static int e(String tag, String msg) {
		ShadowLog.e(tag, msg);
		return msg.length();
	}
}
