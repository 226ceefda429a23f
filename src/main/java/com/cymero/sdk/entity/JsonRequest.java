package com.cymero.sdk.entity;

import android.content.Context;

import com.cymero.sdk.Controller.CommandCallback;
import com.cymero.sdk.MessageConnection;
import com.cymero.sdk.MessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest
{
	public JsonRequest( Context context, String serverHost, int serverPort, JSONObject json, CommandCallback callback ){
		mCallback = callback;
		SocketRequestThread requestThread = new SocketRequestThread(context, serverHost, serverPort,
			MessageConnection.toBytes( json ), new JsonResultCallback( ) );
		requestThread.start( );
	}

	public class JsonResultCallback implements CommandCallback
	{
		@Override
		public void onCmdReturn( int retcode, Object result )
		{
			// 反馈给客户端的JSON对象
			JSONObject resultJson = null;

			if( retcode == 0 )
			{
				byte[] resultBuffer = (byte[])result;
				try
				{
					resultJson = new JSONObject( MessageReceiver.decompress( resultBuffer ) );
				}
				catch( JSONException e )
				{
					resultJson = null;
					retcode = 4;
				}
			}
			mCallback.onCmdReturn( retcode, resultJson );
		}
	}

	private CommandCallback mCallback = null;
}
