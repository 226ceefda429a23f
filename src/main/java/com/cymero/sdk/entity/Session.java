/*
 * Keeps a session's CompactID, a contact list and at most one dialog Room. setDialog replaces or
 * clears the room, while addDialog and removeDialog edit its parties only when the given id
 * matches the current dialog.
 */
package com.cymero.sdk.entity;

import java.util.ArrayList;
import java.util.List;

public class Session {
	
	public CompactID cid = null;		// 会话id
	
	private List<Contact> contacts = null;	// 会话联系人
	
	private Room room = null;

	
	public Session(int type, int id) {
		this.cid = new CompactID(type, id);
		contacts = new ArrayList<Contact>();
	}
	
	public Session() {
		contacts = new ArrayList<Contact>();
	}
	
	public void setDialog(int dialogId, List<Integer> parties) {
		if (parties != null) {
			if (this.room == null)
				this.room = new Room();
			this.room.did = dialogId;
			// The caller's list is stored as is, so later add and remove calls change that same
			// list.
			this.room.parties = parties;	
		}
		else
			this.room = null;
	}
	
	public Room getDialog() {
		return this.room;
	}
	
	public void addDialog(int dialogId, List<Integer> parties) {
		if (this.room != null && this.room.did == dialogId) {
			for(Integer p:parties)
				this.room.parties.add(p);
		}
	}
	
	public void removeDialog(int dialogId, List<Integer> parties) {
		if (this.room != null && this.room.did == dialogId) {
			// Each Integer goes to remove(Object), which takes out one equal id by value rather
			// than by index.
			for(Integer p:parties)
				this.room.parties.remove(p);
		}
	}
}
