/*
 * Holds connection and user details in public fields and copies them to and from the private
 * SharedPreferences file "Algebra.Poc.Conf". Callers set the fields and then call a save method,
 * or call loadSettings to fill them. Each save method commits synchronously and writes only the
 * keys it covers. toUserProfile copies the fields as they were last set or loaded.
 */
package com.cymero.sdk.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.cymero.sdk.entity.Constant;
import com.cymero.sdk.entity.UserProfile;

// store last connection parameter into shared preferences
// including server ip and port

public class PreferencesConfig {

	private Context context = null;
	
	public String serverIp = null;
	
	public int serverPort = 0;
	
	// portrait
	public String portraitIp = null;
	
	public int portraitPort = 0;
	
	public int userId = 0;

	public String cookie = null;

	public String userName = null;
	
	public String password = null;
	
	public String userNick = null;

	/**
	 * The default "none" matches the fallback in loadSettings; toUserProfile copies this value
	 * with new String, so it must not be null at that point.
	 */
	public String userPhone = "none";
	
	public int userType = 0;
	
	public String hardwareId =null;

	public String activeCode = null;

	public String verifyCode = null;
	
	public String activedDate = null;
	
	public int validDays = 0;
	
	public PreferencesConfig(Context ctx){
		context = ctx;
	}
	
	// save server connection parameters
	public void saveConnection(){
		SharedPreferences settings = context.getSharedPreferences("Algebra.Poc.Conf", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		
		// saveConnection and saveUser both write user_name, so whichever runs last sets it.
		edit.putInt("user_id", userId);
		edit.putString("user_name", userName);

		edit.putString("server_ip", serverIp);
		edit.putInt("server_port", serverPort);
		// The portrait address and port are written only when portraitIp is set; otherwise any
		// stored values stay as they were.
		if(portraitIp!=null){
			edit.putString("portrait_ip", portraitIp);
			edit.putInt("portrait_port", portraitPort);
		}
		edit.commit();
	}
	
	// save user information
	public void saveUser(){
		SharedPreferences settings = context.getSharedPreferences("Algebra.Poc.Conf", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		
		edit.putString("user_name", userName);
		edit.putString("user_nick", userNick);
		edit.putString("user_phone", userPhone);
		edit.putInt("user_type", userType);
		// The activation date and valid days are written only for registered users; for other
		// types the stored values are left in place.
		if(userType == Constant.USER_TYPE_REGISTERED){
			edit.putString("actived_date", activedDate);
			edit.putInt("valid_days", validDays);
		}		
		
		edit.commit();
	}
	
	public void saveCookie(){
		SharedPreferences settings = context.getSharedPreferences("Algebra.Poc.Conf", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		
		edit.putString("cookie", cookie);
		
		edit.commit();		
	}
	
	// load user state from preferences
	public void loadSettings(){
		SharedPreferences settings = context.getSharedPreferences("Algebra.Poc.Conf", 
				Context.MODE_PRIVATE);
		serverIp = settings.getString("server_ip", null);
		serverPort = settings.getInt("server_port", 0);
		userName = settings.getString("user_name", null);
		userId = settings.getInt("user_id", 0);
		userNick = settings.getString("user_nick", null);
		userPhone = settings.getString("user_phone", "none");
		userType = settings.getInt("user_type", 0);
		// For users who are not registered, activedDate and validDays keep their current values in
		// memory.
		if(userType == Constant.USER_TYPE_REGISTERED){
			activedDate = settings.getString("actived_date", null);
			validDays = settings.getInt("valid_days", 0);	
		}
		cookie = settings.getString("cookie", null);
		
		portraitIp = settings.getString("portrait_ip", null);
		portraitPort = settings.getInt("portrait_port", 0);
	}

	// remove parameters from settings
	public void clearSettings(){
		SharedPreferences settings = context.getSharedPreferences("Algebra.Poc.Conf", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		
		// user_type, actived_date and valid_days are not removed, so a later loadSettings returns
		// defaults for the removed keys but still the old user type.
		edit.remove("server_ip");
		edit.remove("server_port");
		edit.remove("user_id");
		edit.remove("user_name");
		edit.remove("user_nick");
		edit.remove("user_phone");
		edit.remove("cookie");
		edit.remove("portrait_ip");
		edit.remove("portrait_port");
		
		edit.commit();
	}

	// clear cookie information
	public void clearCookie(){
		SharedPreferences settings = context.getSharedPreferences("Algebra.Poc.Conf", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove("cookie");			
		edit.commit();		
	}
	
	
	// build a user profile from the current settings
	public UserProfile toUserProfile(){
		UserProfile up = new UserProfile();
		up.userName = userName;
		up.userNick = userNick;
		up.userPhone = new String(userPhone);
		up.userType = userType;
		// Only registered users get the activation fields; for others, UserProfile keeps its own
		// defaults.
		if(userType == Constant.USER_TYPE_REGISTERED){
			up.actived = activedDate;
			up.days = validDays;
		}
		return up;
	}

	
}
