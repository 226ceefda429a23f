package com.cymero.sdk.entity;

import java.io.Serializable;

public class UserProfile implements Serializable
{

	public UserProfile()
	{
        userType = 0;
        userName = "???";
        userNick = "???";
		userPhone = "none";
		actived = null;
		days = 0;
	}

	public int		days;
	public int		userType;
	public String	userName;
	public String	userNick;
	public String	userPhone;
	public String	actived;

	public static int parseUserType(String sType)
	{
		int type = 0;
		if( sType.equals( "registered" ) )
		{
			type = 0x20;
		}else if( sType.equals( "visitor" ) )
		{
			type = 0;
		} // 非注册用户
		else
		{
			type = 0;
		}
		return type;
	}
}
