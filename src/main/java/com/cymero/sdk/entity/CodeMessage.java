package com.cymero.sdk.entity;

public class CodeMessage
{
	public int code = 0;
	public String message = null;
	public CodeMessage(int result, String msg){
		code = result;
		message = new String(msg);
	}
}
