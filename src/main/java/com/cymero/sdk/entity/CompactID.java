/*
 * Packs an 8-bit type into the top byte and a 24-bit id into the low three bytes, e.g. type 2 and
 * id 5 give 0x02000005; any higher id bits are dropped.
 */
package com.cymero.sdk.entity;

public class CompactID {
	
	private long value = 0x80000000;
	
	public CompactID(int id) {
		this.value = (long)id & 0x00FFFFFFFFL;
	}
	
	public CompactID(int type, int id) {
		value = (type & 0xff) << 24;
		value |= (id & 0x00ffffff);
	}
	
	public int getId() {
		return (int)(value & 0x00FFFFFF);
	}
	
	public int getType() {
		return (int)((value & 0xFF000000L) >> 24);
	}
	
	public int getCompactId() {
		return (int)(value & 0x00FFFFFFFF);
	}
	
	static public int getId(int cid) {
		return cid & 0x00ffffff;
	}
	
	static public int getType(int cid) {
		int type = (cid & 0xff000000) >> 24;
		// The shift keeps the sign, so 0x82000001 first gives -126; masking with 0xff turns that
		// back into 130.
		type = type & 0xff;
		return type;
	}
	
}
