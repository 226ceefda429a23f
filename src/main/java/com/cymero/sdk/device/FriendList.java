/*
 * Keeps each user's friend list as fixed 64-byte records in a file under external storage, and in
 * a static list shared by all instances. load must run first: it builds the list from the file,
 * after which update edits a nickname in place or appends a new friend, and findNick looks names
 * up. Each read or write opens the file and closes it again.
 */
package com.cymero.sdk.device;

import android.os.Environment;
import android.util.Log;

import com.cymero.sdk.entity.CodeMessage;
import com.cymero.sdk.media.RtcpPacket;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FriendList  {
	private static List<CodeMessage> friends = null;
	
	private RandomAccessFile file = null;
	private int userId = 0;
	
	public void load(int loginId) {
		this.userId = loginId;
		
		friends = new ArrayList<CodeMessage>();
		int length = openFile(loginId, false);
		if(file == null) return;
		
		// Record layout: byte 0 is 'U' and byte 1 is zero, the code is placed by RtcpPacket with
		// arguments 2 and 6, byte 6 holds the name length, and up to 57 name bytes start at byte
		// 7.
		byte [] record = new byte[64];
		int i;
		// A trailing partial record is ignored, so a 200-byte file gives 3 records. Records not
		// marked 'U' are skipped, and i counts records read, not friends added.
		for(i=0; i< length/64; i++) {
			try {
				file.seek(i*64);
				file.readFully(record);
			} catch (IOException e) {
                break;
			}
			if(record[0] == 'U') {
				int code = RtcpPacket.readInt(record, 2,6);
				int nickLength = record[6];
				String name = new String(record, 7, nickLength);
				friends.add(new CodeMessage(code, name));
			}
		}
		
		Log.i("friend.list", "load friends get " + i + " records");
		closeFile();
	}
	
	public void update(CodeMessage friend) {
		for(int i=0; i < friends.size(); i++)
		{
			CodeMessage f = friends.get(i);
			// Friends are matched by code; the record at the list index is rewritten only when the
			// nickname changed.
			if(f.code == friend.code)
			{
				if(!f.message.equals(friend.message))
				{
					Log.i("friend.list","f0.nick " + f.message + " f1.nick "+friend.message);
					f.message = friend.message;
					writeRecord(friend, i);
				}
				return;
			}
		}
		
		friends.add(friend);
		appendFriend(friend);
	}
	
	public static String findNick(int id) {
		for(CodeMessage f : friends)
			if(f.code == id)
				return f.message;
		// Returns ??? when no friend has that code.
		return "???";
	}
	
	private void appendFriend(CodeMessage friend) {
		writeRecord(friend, friends.size()-1);
	}
	
	private void writeRecord(CodeMessage friend, int pos) {
		byte [] record = new byte[64];
		record[0] = 'U';
		record[1] = 0;
		RtcpPacket.writeInt(friend.code, record, 2, 6);
		// Uses the default charset. The encoded name is cut to the 57 bytes that fit after the
		// header.
		byte [] nameBytes = friend.message.getBytes();
		int nameLength = Math.min(nameBytes.length, 57);
		record[6] = (byte)nameLength;
		int i = 0;
		while(i < nameLength) { record[7+i] = nameBytes[i]; i++; }
		while(i < 57) { record[7+i] = 0; i++; }
		
		int length = openFile(this.userId, true);
		Log.i("friend.list", "write friends file (" + length + ") at " + pos + " " + friend.message);
		if(file != null)
		{
			// Writes only over an existing slot or directly at the end. With a 128-byte file, pos
			// 2 writes bytes 128 to 191, while pos 3 writes nothing.
			if(length >= pos*64) {
				try {
					Log.i("friend.list", "seek to " + pos);
					file.seek(pos*64);
					file.write(record);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		closeFile();
	}
	
	private void closeFile() {
		if(file != null)
		{
			try { file.close(); } catch (IOException e) { }
			file = null;
		}
	}
	
	private int openFile(int code, boolean write) {
		String path = Environment.getExternalStorageDirectory().getPath() + "/tourlink/friends";
		int len = 0;
		
		File dir = new File(path);
		if(!dir.exists()) dir.mkdirs();

		path += File.separator + fileName(code);
		try {
			// Read mode fails when the file is missing, leaving file null and length 0, so load
			// yields an empty list; write mode creates the file.
			file = new RandomAccessFile(path, write ? "rw" : "r");
			len = (int)file.length();
		} catch (IOException e) {
			Log.e("friend.list", "file open:" + e.getMessage());
			file = null;
		}
		
		return len;
	}
	
	private String fileName(int code) {
		return "friends" + Integer.toString(code) + ".dat";
	}
}
