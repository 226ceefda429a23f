/*
 * Sends one JSON object to a server and hands the parsed JSON reply to a caller's callback. The
 * constructor encodes the JSON with MessageConnection.encodePacket and starts a
 * SocketRequestThread at once. Its raw reply bytes go to the inner JsonResultCallback, which
 * decompresses them with SocketThread.decompress, parses them and passes them on.
 */
package com.cymero.sdk.entity;

import android.content.Context;

import com.cymero.sdk.Controller.RequestCallback;
import com.cymero.sdk.MessageConnection;
import com.cymero.sdk.SocketThread;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest
{
	public JsonRequest( Context context, String serverHost, int serverPort, JSONObject json, RequestCallback callback ){
		// Set before the thread starts, because the thread may call back as soon as it runs.
		mCallback = callback;
		SocketRequestThread requestThread = new SocketRequestThread(context, serverHost, serverPort,
			MessageConnection.encodePacket( json ), new JsonResultCallback( ) );
		requestThread.start( );
	}

	public class JsonResultCallback implements RequestCallback
	{
		@Override
		public void onCmdReturn( int retcode, Object result )
		{
			// 反馈给客户端的JSON对象
			JSONObject resultJson = null;

			if( retcode == 0 )
			{
				// A return code of 0 means the result is the raw response byte array.
				byte[] resultBuffer = (byte[])result;
				try
				{
					resultJson = new JSONObject( SocketThread.decompress( resultBuffer ) );
				}
				catch( JSONException e )
				{
					resultJson = null;
					// A reply that does not parse is reported as code 4 with a null result, the
					// same code used for transport failures.
					retcode = 4;
				}
			}
			// Runs on the request thread. On any nonzero code the caller gets null.
			mCallback.onCmdReturn( retcode, resultJson );
		}
	}

	private RequestCallback mCallback = null;
}
