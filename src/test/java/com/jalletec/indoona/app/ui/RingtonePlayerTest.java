/*
 * Checks RingtonePlayer's choice of ring against the ringer mode, a headset, and mute, reading its
 * private static "ring" field and that object's streamType and volume through reflection. A single
 * test walks through normal, vibrate and silent ringer modes in turn, stopping the ring between
 * phases so that each phase starts from no active ring.
 */
package com.jalletec.indoona.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtonePlayerTest {

	/**
	 * The field is always looked up on RingtonePlayer, so a null owner reads a static field, and
	 * the nested reads such as field(ring, "streamType") work only because the object held in
	 * "ring" is itself a RingtonePlayer.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = RingtonePlayer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void theRingFollowsRingerModeHeadsetAndMute() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		RingtonePlayer.playIncomingRing(context, false);
		Object ring = field(null, "ring");
		assertEquals(AudioManager.STREAM_RING, field(ring, "streamType"));
		// In normal ringer mode with no headset the ring plays on the ring stream at full volume,
		// 1f.
		assertEquals(1f, field(ring, "volume"));

		// A muted ring stays muted when a headset plug restarts it, now in the headset only.
		RingtonePlayer.muteRingVolume();
		// Passing true restarts the ring on the music stream, and the 0f volume that
		// muteRingVolume set carries over to the new ring.
		RingtonePlayer.playRingLoop(context, true);
		ring = field(null, "ring");
		assertEquals(AudioManager.STREAM_MUSIC, field(ring, "streamType"));
		assertEquals(0f, field(ring, "volume"));

		// The next call rings aloud again.
		RingtonePlayer.playIncomingRing(context, false);
		// A fresh incoming ring sets the volume back to 1f even though the previous ring was
		// muted.
		assertEquals(1f, field(field(null, "ring"), "volume"));
		RingtonePlayer.stopRing();
		// stopRing clears the static field, which is how the later phases prove that no ring was
		// created.
		assertNull(field(null, "ring"));

		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		RingtonePlayer.playIncomingRing(context, false);
		// In vibrate mode no ring object is created; only the vibrator runs, and stopRing ends it
		// as well.
		assertNull(field(null, "ring"));
		assertTrue(shadowOf(vibrator).isVibrating());
		RingtonePlayer.stopRing();
		assertFalse(shadowOf(vibrator).isVibrating());

		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		RingtonePlayer.playIncomingRing(context, false);
		// In silent mode there is neither a ring nor vibration.
		assertNull(field(null, "ring"));
		assertFalse(shadowOf(vibrator).isVibrating());
	}
}
