/*
 * Serializable holder for a user's profile fields, which start as placeholder values.
 * parseUserType maps the string "registered" to the registered constant and every other string to
 * the visitor constant.
 */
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
		// Unlike the other string fields, actived starts as null.
		actived = null;
		days = 0;
	}

	public int		days;
	public int		userType;
	public String	userName;
	public String	userNick;
	public String	userPhone;
	public String	actived;

	public static int parseUserType(String typeName)
	{
		int type = Constant.USER_TYPE_VISITOR;
		// A null typeName throws NullPointerException here.
		if( typeName.equals( "registered" ) )
		{
			type = Constant.USER_TYPE_REGISTERED;
		}else if( typeName.equals( "visitor" ) )
		{
			type = Constant.USER_TYPE_VISITOR;
		} // 非注册用户
		else
		{
			type = Constant.USER_TYPE_VISITOR;
		}
		return type;
	}
}
