/*
 * Feeds hand-built JSON to MediaParser's static methods and pins how file lists, message
 * attachments and media info map onto Message2's TransferInfo and FileInfo. An attachment's
 * "file", "preview" and "playable" objects are read as media info. A media object missing url or
 * mime_type therefore leaves the matching attachment field null.
 */
package com.jalletec.indoona.core.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalletec.indoona.core.message.Message2.FileInfo;
import com.jalletec.indoona.core.message.Message2.TransferInfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaParserTest {

	/**
	 * A full attachment with id, type, message fields, name, a complete file part and a preview
	 * part, but no playable part.
	 */
	private static final String PICTURE = "{\"id\":\"f1\",\"type\":\"picture\",\"message_id\":\"m1\",\"message_time\":1400000000,"
			+ "\"name\":\"beach.jpg\",\"file\":{\"url\":\"http://s/f1\",\"mime_type\":\"image/jpeg\",\"size\":2048,"
			+ "\"width\":800,\"height\":600},\"preview\":{\"url\":\"http://s/f1p\",\"mime_type\":\"image/jpeg\"}}";

	@Test
	public void fileListReadsTotalCountEntriesAndNothingToListGivesNull() throws Exception {
		List<TransferInfo> files = MediaParser.parseFileList(new JSONObject("{\"total_count\":\"2\",\"files\":["
				+ PICTURE + ",{\"id\":\"f2\",\"type\":\"sound\"},{\"id\":\"f3\",\"type\":\"movie\"}]}"));
		// total_count is the text "2" while three files are listed, and only the first two (f1,
		// f2) are read.
		assertEquals(2, files.size());
		assertEquals("f1", files.get(0).name);
		assertEquals("f2", files.get(1).name);
		// The f2 entry has only id and type, which is enough for an attachment.
		assertEquals("sound", files.get(1).url);

		// A count of 0, a count larger than the files given (3 against 1), or no files array all
		// give null.
		assertNull(MediaParser.parseFileList(new JSONObject("{\"total_count\":\"0\",\"files\":[]}")));
		assertNull(MediaParser.parseFileList(new JSONObject("{\"total_count\":\"3\",\"files\":[" + PICTURE + "]}")));
		assertNull(MediaParser.parseFileList(new JSONObject("{\"total_count\":\"1\"}")));
		assertNull(MediaParser.parseFileList(null));
	}

	@Test
	public void attachmentNeedsIdAndTypeAndEveryOtherPartIsOptional() throws Exception {
		TransferInfo info = MediaParser.parseMessageAttachment(new JSONObject(PICTURE));
		// the fields the gallery and chat screens read: type in url, file name in localPath,
		// "file" as original, "preview" as thumb and "playable" as preview
		assertEquals("f1", info.name);
		assertEquals("m1", info.mimeType);
		assertEquals("picture", info.url);
		assertEquals("beach.jpg", info.localPath);
		// message_time becomes the length.
		assertEquals(1400000000L, info.length);
		assertEquals("http://s/f1", info.original.name);
		assertEquals("http://s/f1p", info.thumb.name);
		// There is no playable part, so there is no preview.
		assertNull(info.preview);

		info = MediaParser.parseMessageAttachment(new JSONObject("{\"id\":\"f2\",\"type\":\"movie\",\"message_id\":\"m2\","
				+ "\"file\":{\"url\":\"http://s/f2\"},\"playable\":{\"url\":\"http://s/f2.mp4\",\"mime_type\":\"video/mp4\"}}"));
		assertEquals("m2", info.mimeType);
		// Without message_time the length is 0, and without name the local path is null.
		assertEquals(0L, info.length);
		assertNull(info.localPath);
		// This file part lacks mime_type, so it is not valid media info and original stays null.
		assertNull(info.original);
		assertNull(info.thumb);
		assertEquals("http://s/f2.mp4", info.preview.name);

		// An attachment without id, or without type, is rejected.
		assertNull(MediaParser.parseMessageAttachment(new JSONObject("{\"type\":\"picture\",\"name\":\"a.jpg\"}")));
		assertNull(MediaParser.parseMessageAttachment(new JSONObject("{\"id\":\"f3\",\"name\":\"a.jpg\"}")));
	}

	@Test
	public void mediaInfoNeedsUrlAndMimeTypeAndReadsEachSizeOnItsOwn() throws Exception {
		FileInfo sound = MediaParser.parseMediaInfo(new JSONObject("{\"url\":\"http://s/v.mp3\",\"mime_type\":\"audio/mpeg\","
				+ "\"size\":5000,\"duration\":12,\"channels\":2,\"bps\":128,\"maker\":\"rec\"}"));
		assertEquals("http://s/v.mp3", sound.name);
		assertEquals("audio/mpeg", sound.mimeType);
		assertEquals(5000L, sound.size);
		assertEquals(12, sound.duration);
		// channels and bps land in the thumb width and height, and maker lands in the path.
		assertEquals(2, sound.thumbWidth);
		assertEquals(128, sound.thumbHeight);
		assertEquals("rec", sound.path);

		FileInfo picture = MediaParser.parseMediaInfo(new JSONObject("{\"url\":\"http://s/p\",\"mime_type\":\"image/png\","
				+ "\"width\":640,\"duration\":\"long\"}"));
		assertEquals(640, picture.width);
		assertEquals(0, picture.height);
		// "long" as duration gives 0 instead of failing. Width is read even though height is
		// absent.
		assertEquals(0, picture.duration);
		assertEquals(0L, picture.size);
		assertNull(picture.path);

		// url and mime_type are both required.
		assertNull(MediaParser.parseMediaInfo(new JSONObject("{\"url\":\"http://s/p\"}")));
		assertNull(MediaParser.parseMediaInfo(new JSONObject("{\"mime_type\":\"image/png\"}")));
		assertNull(MediaParser.parseMediaInfo(null));
	}
}
