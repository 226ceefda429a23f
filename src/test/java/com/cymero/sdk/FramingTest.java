/*
 * Round-trips JSON through MessageConnection.encodePacket and SocketThread's readers. A 4-byte
 * length prefix counts the bytes after it, and the rest decompresses back to the JSON text.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramingTest {

	@Test
	public void encodedPacketIsReadBackBySocketThread() throws Exception {
		JSONObject json = new JSONObject().put("code", "ping").put("user_id", "7");
		byte[] frame = MessageConnection.encodePacket(json);

		// The length read at offset 0 excludes the prefix itself, so it equals the frame size
		// minus 4.
		int length = SocketThread.readLength(frame, 0);
		assertEquals(frame.length - 4, length);
		String body = SocketThread.decompress(Arrays.copyOfRange(frame, 4, frame.length));
		assertEquals("ping", new JSONObject(body).getString("code"));

		// a list whose text inflates past 16 KB comes back whole
		JSONArray friends = new JSONArray();
		// Entries with an id and a name make the inflated body long enough for that case.
		for (int i = 0; i < 1000; i++)
			friends.put(new JSONObject().put("id", Integer.toString(1000 + i)).put("name", "friend " + i));
		frame = MessageConnection.encodePacket(new JSONObject().put("code", "friends").put("friends", friends));
		body = SocketThread.decompress(Arrays.copyOfRange(frame, 4, frame.length));
		assertEquals(1000, new JSONObject(body).getJSONArray("friends").length());
	}
}
