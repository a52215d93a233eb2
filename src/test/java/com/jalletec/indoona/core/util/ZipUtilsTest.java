/*
 * Checks ZipUtils.unzip on an in-memory archive and on a failing stream. Unzip creates the missing
 * target folder, writes entries inside it, keeps an entry whose path climbs out of it from being
 * written there, and returns false when reading fails.
 */
package com.jalletec.indoona.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void unzipsAStickerArchiveButNothingOutsideTheFolder() throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// A directory entry is followed by a file inside it, the way archive tools write them.
		out.putNextEntry(new ZipEntry("family/"));
		out.putNextEntry(new ZipEntry("family/smile.png"));
		out.write("PNG".getBytes("UTF-8"));
		// ../escaped.png resolves to the stickers folder, one level above the target. Its absence
		// there shows the entry was not written outside the target.
		out.putNextEntry(new ZipEntry("../escaped.png"));
		out.write("BAD".getBytes("UTF-8"));
		out.close();
		File dir = new File(temp.getRoot(), "stickers/temp");

		assertTrue(ZipUtils.unzip(new ByteArrayInputStream(zip.toByteArray()), dir.getPath()));
		assertEquals("PNG", new String(Files.readAllBytes(new File(dir, "family/smile.png").toPath()), "UTF-8"));
		assertFalse(new File(dir.getParentFile(), "escaped.png").exists());
	}

	@Test
	public void aBrokenDownloadGivesFalse() {
		// Every read throws, as happens when a download breaks midway.
		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		assertFalse(ZipUtils.unzip(failing, new File(temp.getRoot(), "out").getPath()));
	}
}
