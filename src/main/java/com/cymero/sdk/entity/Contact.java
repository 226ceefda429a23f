/*
 * Plain data record for one user: fields default to zero, null or false, and the three-argument
 * constructor sets only id, name and state.
 */
package com.cymero.sdk.entity;

public class Contact {
	
	public int id = 0;				// 用户id
	public String name = null;		// 昵称
	public String phone = null;		// 手机号
	public boolean visitor = false;	// 是否为游客
	public int state = 0;			// 在线状态
	public boolean isPresent = false;	// 是否在会话中

	public Contact() {
	}
	
	public Contact(int id, String name, int state) {
		this.id = id;
		this.name = name;
		this.state = state;
	}
}
