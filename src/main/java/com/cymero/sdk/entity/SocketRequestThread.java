/*
 * Performs one TCP request-response exchange on its own thread and reports the outcome through a
 * RequestCallback. run checks the network, connects with a 10 s timeout and writes the whole
 * payload. It then reads a 4-byte length header, decoded by SocketThread.readLength, with a 10 s
 * read timeout, and reads the body with a 5 s timeout. Success calls back with code 0 and the body
 * bytes. Every failure after the first null check calls back with code 4 and null. The socket and
 * stream fields are per-run state shared by run, readFully and closeWithError.
 */
package com.cymero.sdk.entity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cymero.sdk.Controller;
import com.cymero.sdk.Controller.RequestCallback;
import com.cymero.sdk.SocketThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketRequestThread extends Thread
{

	public SocketRequestThread( Context context, String host, int port, byte[] body,
		Controller.RequestCallback callback ){
		this.context = context;
		 this.callback = callback;
		 this.host = host;
		 this.port = port;
		 payload = body;
	}

	@Override
	public void run( )
	{
		// Returns without calling the callback, so the caller receives no result at all.
		if( host==null || payload==null ){
			return;
		}
		
		// Only Wi-Fi or mobile count as usable. Any other connection type is reported as code 4.
		if( !isNetworkUsable( ) )
		{
			callback.onCmdReturn(4, null);
			return;
		}
		Log.i("bin.request","new socket, connect "+host+":"+port);
		socket = new Socket();
		try
		{
			  // Connect timeout is 10000 ms. Unreachable hosts and timeouts both land in the catch
			  // below.
			  socket.connect(new InetSocketAddress(host, port), 10000); 
			  outputStream = socket.getOutputStream();
			  inputStream = socket.getInputStream();
		}
		catch (IOException e)
		{
			// 连接超时
			Log.d("bin.request", "socket timeout error when connecting first-server.");
			callback.onCmdReturn(4, null);
			return;
		}
		
		if(outputStream != null){
			try
			{
				outputStream.write(payload);
			}
			catch( IOException e )
			{
				closeWithError(0);
				return;
			}
		}

		byte[] responseBuffer = null;
		byte[] lenBuff = new byte[4];
		try
		{
			// A SocketTimeoutException is an IOException, so a stalled read ends in the catch
			// below.
			socket.setSoTimeout( 10000 );
			int len = readFully(4, lenBuff);
			// readFully returns -1 or 0 rather than a partial count when the stream ends early, so
			// any short header fails here.
			if( len != 4 )
			{
				Log.i("bin.request", "tcp read header get len: " + len);
				closeWithError(1);
				return;
			}
			int packetLength = SocketThread.readLength(lenBuff, 0);
			Log.i("bin.request", "get msg header. pkglen:" + packetLength);
			// A length of 0 passes and yields an empty body with code 0.
			if( packetLength < 0 )
			{
				closeWithError(2);
				return;
			}

			responseBuffer = new byte[packetLength];
			// The 5 s timeout applies to each read call, not to the whole body.
			socket.setSoTimeout( 5000 );
			int received = readFully(packetLength, responseBuffer);
			Log.i("bin.request", "get msg body, len:" + received);
			if(packetLength != received){
				closeWithError(2);
				return;
			}
		}catch( IOException e )
		{
			closeWithError(3);
			return;
		}
		
		// Close errors are ignored, and success is still reported afterwards.
		try
		{
			outputStream.close();
			inputStream.close();
			socket.close();
		}
		catch( IOException e )
		{
		}
		callback.onCmdReturn( 0, responseBuffer );
	}

	private Context context = null;
	private RequestCallback callback = null;
	private String host = null;
	private int port = 0;
	private byte[] payload = null;

	private Socket socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	private boolean isNetworkUsable( )
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo network = manager.getActiveNetworkInfo( );
		boolean isAvailable = false;
		boolean isWifi = false;
		boolean isMobile = false;
		if( network != null && network.isAvailable( ) && network.isConnected( ) )
		{
			isAvailable = true;
			isWifi = network.getType( ) == ConnectivityManager.TYPE_WIFI;
			isMobile = network.getType( ) == ConnectivityManager.TYPE_MOBILE;
		}
		return isWifi || isMobile;
	}

	/**
	 * Reads until len bytes are in buffer, starting at offset 0. On success it returns len. If a
	 * read returns 0 or -1, it returns that value and drops the partial count. For example, asking
	 * for 4 when the peer sends 2 bytes and closes returns -1.
	 */
	private int readFully( int len, byte[] buffer ) throws IOException
	{
		int count = 0;
		int offset = 0;
		while( offset < len && inputStream != null){
			count = inputStream.read( buffer, offset, len - offset );
			if( count <=0){
				return count;
			}
			offset += count;
		}
		return offset;
	}

	/**
	 * Closes both streams and the socket, ignoring close errors, then always reports code 4 with
	 * null.
	 */
	private void closeWithError( int errcode ){
			try
			{
				outputStream.close();
				inputStream.close();
				socket.close();
			}
			catch( IOException e )
			{
			}
			callback.onCmdReturn(4, null );
	}
}
