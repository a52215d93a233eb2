/*
 * Checks that parseObject and parseArray return a value only for text of their own JSON kind and
 * null for null, empty text or the other kind. It also checks that toStringArray keeps the element
 * order and turns each element into text.
 */
package com.jalletec.indoona.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

	@Test
	public void parsesOnlyTheMatchingJsonKind() {
		assertEquals("u1", JsonUtil.parseObject("{\"user\":{\"id\":\"u1\"}}").optJSONObject("user").optString("id"));
		assertEquals(2, JsonUtil.parseArray("[{\"a\":1},{}]").length());
		// stored files may be empty or hold the other kind
		assertNull(JsonUtil.parseObject(null));
		assertNull(JsonUtil.parseObject(""));
		assertNull(JsonUtil.parseObject("[1]"));
		assertNull(JsonUtil.parseArray(""));
		assertNull(JsonUtil.parseArray("{}"));
	}

	@Test
	public void toStringArrayKeepsOrderAndTextOfEachElement() throws Exception {
		// The number 1 comes back as the text "1".
		assertArrayEquals(new String[] { "contacts", "profile", "1" },
				JsonUtil.toStringArray(new JSONArray("[\"contacts\",\"profile\",1]")));
	}
}
