/*
 * Turns broadcasts into messages for the Handler passed at construction. A headset-plug broadcast
 * with a "state" extra posts what 534, arg1 0x0c and arg2 equal to that state. Any other action
 * reads the current ringer mode and posts what 202 with arg1 0x0c. The receiver's intent filter
 * decides which broadcasts reach that ringer branch.
 */
package com.cymero.sdk.entity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;

public class HeadsetRingerReceiver extends BroadcastReceiver {
    private Handler handler = null;
    public HeadsetRingerReceiver(Handler handler){
        this.handler = handler;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.intent.action.HEADSET_PLUG")){
            if(intent.hasExtra("state")){
                // Only states 0 and 1 are forwarded; any other value posts nothing.
                if(intent.getIntExtra("state", 0) == 0){
                    handler.obtainMessage(534, 0x0c, 0).sendToTarget();
                }
                else if(intent.getIntExtra("state", 0) == 1){
                    handler.obtainMessage(534, 0x0c, 1).sendToTarget();
                }
            }
        }else{
            // Silent and vibrate both map to arg2 1; normal ringing maps to 0.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if(ringerMode == AudioManager.RINGER_MODE_SILENT ||
                    ringerMode == AudioManager.RINGER_MODE_VIBRATE){
                handler.obtainMessage(202, 0x0c, 1).sendToTarget();
            }else{
                handler.obtainMessage(202, 0x0c, 0).sendToTarget();
            }
        }
    }
}
