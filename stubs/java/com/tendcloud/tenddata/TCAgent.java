// Stand-in for the TalkingData analytics agent (com.tendcloud.tenddata.TCAgent), which no
// registry serves. Only the members the game calls; events are recorded here, nothing is sent.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TCAgent {

	/** Events given to onEvent, in order: {eventId, label} (label null when none was given). */
	public static final List<String[]> EVENTS = new ArrayList<String[]>();

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onEvent(Context context, String eventId) {
		onEvent(context, eventId, null);
	}

	public static synchronized void onEvent(Context context, String eventId, String label) {
		EVENTS.add(new String[] { eventId, label });
	}
}
