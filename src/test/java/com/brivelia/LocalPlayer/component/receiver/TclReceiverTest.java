/*
 * Checks how the receiver maps the type extra of a control broadcast to its callback. Each
 * upper-case type calls one method, and seek, forward and backward also pass the position extra. A
 * lower-case type or a different action calls nothing.
 */
package com.brivelia.LocalPlayer.component.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TclReceiverTest {

	/**
	 * Records each callback in call order, so one string comparison checks both the mapping and
	 * the order.
	 */
	private final List<String> calls = new ArrayList<String>();

	private final TclReceiver receiver = new TclReceiver(new TclReceiver.TclActionCallback() {
		public void tclPlay() { calls.add("play"); }
		public void tclPause() { calls.add("pause"); }
		public void tclResume() { calls.add("resume"); }
		public void tclRestart() { calls.add("restart"); }
		public void tclLast() { calls.add("last"); }
		public void tclNext() { calls.add("next"); }
		public void tclSeek(int value) { calls.add("seek " + value); }
		public void tclForward(int value) { calls.add("forward " + value); }
		public void tclBackWard(int value) { calls.add("backward " + value); }
	});

	private void send(String action, String type) {
		// Every intent carries position 30, so the three callbacks that take a value must report
		// 30.
		Intent intent = new Intent(action).putExtra("type", type).putExtra("position", 30);
		receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
	}

	@Test
	public void eachTypeReachesItsCallback() {
		for (String type : new String[] {"PLAY", "PAUSE", "RESUME", "RESTART", "SEEK", "FORWARD", "BACKWARD", "PREVIOUS", "NEXT", "play"}) {
			send(TclReceiver.ACTION_MEDIAPLAYER_CONTROL_STRING, type);
		}
		send("com.other.control", "PLAY");
		// Eleven broadcasts give nine entries: lower-case play and the foreign action add nothing,
		// and PREVIOUS maps to last.
		assertEquals("[play, pause, resume, restart, seek 30, forward 30, backward 30, last, next]", calls.toString());
	}
}
