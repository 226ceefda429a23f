package com.cymero.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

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

		int length = SocketThread.readLength(frame, 0);
		assertEquals(frame.length - 4, length);
		String body = SocketThread.decompress(Arrays.copyOfRange(frame, 4, frame.length));
		assertEquals("ping", new JSONObject(body).getString("code"));
	}
}
