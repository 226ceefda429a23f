/*
 * Holds one channel's id, name, member counts and flags, with static helpers that treat two
 * channels as the same when their CompactIDs have equal type and id.
 */
package com.cymero.sdk.entity;

public class Channel {
	
	public CompactID cid = null;		// 频道id
	public String name = null;		// 频道名称
	public int memberCount = 0;		// 频道成员个数
	public int presenceCount = 0;	// 频道在线成员个数
	public boolean isHome = false;		// 是否为home
	public boolean needPassword = false;
	public int visibility = Constant.CHANNEL_PUBLIC;
	public IntStr owner = null;

	public Channel(int type, int id, String name) {
		this.cid = new CompactID(type, id);
		this.name = name;
	}
	
	public static boolean sameCid(CompactID cid1, CompactID cid2) {
		// Either argument being null gives false, so two null ids never count as the same.
		if (cid1 == null | cid2 == null)
			return false;
		return (cid1.getId() == cid2.getId() && cid1.getType() == cid2.getType());
	}
	
	public static boolean sameCid(CompactID cid, int type, int id) {
		if (cid == null)
			return false;
		return (cid.getType() == type && cid.getId() == id);
	}
	
	public static boolean sameChannel(Channel chl1, Channel chl2) {
		if (chl1 == null | chl2 == null)
			return false;
		return sameCid(chl1.cid, chl2.cid);
	}
}
