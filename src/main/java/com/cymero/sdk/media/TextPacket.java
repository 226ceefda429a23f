package com.cymero.sdk.media;

public class TextPacket extends BasePacket {

	public TextPacket(byte[] buf, int len) {
		super(buf, len);
		if (this.length < 4) {
			this.length = 4;
		}
	}

	/**
	 * Byte 0 is 1 and byte 1 the byte count of the encoded text in one byte, then the encoded
	 * text; data must hold 2 + len bytes.
	 */
	public void setText(String text) {
		byte[] content = text.getBytes();
		int len = content.length;
		RtpPacket.writeInt(1, data, 0, 1);
		RtpPacket.writeInt(len, data, 1, 2);
		for (int i = 0; i < len; i++) {
			data[i + 2] = content[i];
		}
		this.length = 2 + len;
	}
}
