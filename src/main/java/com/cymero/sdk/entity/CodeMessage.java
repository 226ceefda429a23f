/*
 * Pairs a numeric code with a message, storing its own copy of the message string.
 */
package com.cymero.sdk.entity;

public class CodeMessage
{
	public int code = 0;
	public String message = null;
	public CodeMessage(int code, String message){
		this.code = code;
		this.message = new String(message);
	}
}
