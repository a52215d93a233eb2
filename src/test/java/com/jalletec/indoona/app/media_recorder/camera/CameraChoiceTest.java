/*
 * Checks, under Robolectric, the two orders of camera size entries and the uniqueness and matching
 * rules of quality levels and video profiles. entry builds a CameraEntry with its aspect ratio,
 * and sizes renders a list as space-separated WxH text so a whole order is checked in one string.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraChoiceTest {

	/**
	 * Camera.Size is an inner class, so its constructor takes the enclosing Camera as its first
	 * argument; null is passed for it.
	 */
	private static CameraEntry entry(int width, int height) throws Exception {
		Camera.Size size = Camera.Size.class.getDeclaredConstructor(Camera.class, int.class, int.class)
				.newInstance(null, width, height);
		// The cast keeps the ratio fractional: 640/480 gives 1.333 rather than the integer 1.
		return new CameraEntry(size, (double) width / height);
	}

	private static String sizes(List<CameraEntry> entries) {
		StringBuilder text = new StringBuilder();
		for (CameraEntry e : entries) {
			text.append(e.getWidth()).append('x').append(e.getHeight()).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void cameraSizesSortByAspectThenWidthOrByAreaThenWidth() throws Exception {
		List<CameraEntry> entries = new ArrayList<CameraEntry>(Arrays.asList(entry(1280, 720), entry(640, 480),
				entry(320, 240), entry(720, 720), entry(960, 540)));
		// The comparator orders by aspect first: 720x720 at 1.0, then the two at 1.333, then the
		// two at 1.778, each tie broken by the smaller width.
		Collections.sort(entries, new CameraEntryComparator());
		assertEquals("720x720 320x240 640x480 960x540 1280x720", sizes(entries));

		// The natural order is by area: 720x720 and 960x540 both cover 518400 pixels, so the
		// smaller width goes first.
		Collections.sort(entries);
		assertEquals("320x240 640x480 720x720 960x540 1280x720", sizes(entries));
		assertEquals(0, entry(640, 480).compareTo(entry(640, 480)));
	}

	@Test
	public void qualityLevelsStayUniqueAndProfilesMatchOnEveryFieldButFormatUnlessStrict() {
		QualityLevelList levels = new QualityLevelList();
		assertTrue(levels.add(new QualityLevel(QualityLevel.QCIF_64K, 1)));
		assertFalse(levels.add(new QualityLevel(QualityLevel.QCIF_128K, 1)));
		assertFalse(levels.add(new QualityLevel(QualityLevel.QCIF_64K, 2)));
		assertTrue(levels.add(new QualityLevel(QualityLevel.VGA_512K, 2)));
		assertEquals(2, levels.findLevel(QualityLevel.VGA_512K));
		assertEquals(-1, levels.findLevel(QualityLevel.HD720_2000K));
		// 64000 / (176 x 144 x 15) is about 0.168 bits per pixel.
		assertEquals(64000 / (176 * 144 * 15.0), QualityLevel.QCIF_64K, 1e-12);

		VideoProfile back = new VideoProfile(2, 640, 480, 1, 30, 15, 512000);
		VideoProfile front = new VideoProfile(3, 640, 480, 1, 30, 15, 512000);
		// The two profiles differ only in their first argument; non-strict matching ignores it and
		// strict matching does not.
		assertTrue(back.isCompatibleWith(front, false));
		assertFalse(back.isCompatibleWith(front, true));
		assertTrue(back.isCompatibleWith(new VideoProfile(2, 640, 480, 1, 30, 15, 512000), true));
		assertFalse(back.isCompatibleWith(new VideoProfile(2, 640, 480, 1, 31, 15, 512000), false));
		assertFalse(back.isCompatibleWith(new VideoProfile(2, 640, 480, 1, 30, 20, 512000), false));
	}
}
