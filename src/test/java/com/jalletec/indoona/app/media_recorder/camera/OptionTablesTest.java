/*
 * Checks that the frame-rate and size option tables refuse an entry whose key or index is already
 * present, and that lookups return the stored index or -1.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionTablesTest {

	@Test
	public void frameRateTableKeepsOneRowPerRateAndIndex() {
		IntPairList table = new IntPairList();
		assertTrue(table.add(new FpsOption(15, 1)));
		assertFalse(table.add(new FpsOption(15, 2)));
		assertFalse(table.add(new FpsOption(20, 1)));
		assertEquals(1, table.findValue(15));
		assertEquals(-1, table.findValue(30));
	}

	@Test
	public void sizeTableRejectsARepeatedSizeOrRank() {
		SizeValueList table = new SizeValueList();
		assertTrue(table.add(new SizeOption(320, 240, 2)));
		assertFalse(table.add(new SizeOption(320, 240, 3)));
		assertFalse(table.add(new SizeOption(640, 480, 2)));
		assertTrue(table.add(new SizeOption(320, 480, 4)));
		assertEquals(4, table.findValue(320, 480));
		// Lookup is by ordered width and height, so 480x320 does not match the stored 320x480.
		assertEquals(-1, table.findValue(480, 320));
	}
}
