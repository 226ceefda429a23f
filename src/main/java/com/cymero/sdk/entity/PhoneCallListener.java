/*
 * Forwards telephony call-state changes to a Handler as messages with what 532 and arg1 12. arg2
 * is 0 when the phone is idle and 1 while it is ringing or off-hook, so the receiver can tell only
 * "call in progress" from "no call". Unknown states are logged and not forwarded.
 */
package com.cymero.sdk.entity;

import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneCallListener extends PhoneStateListener {
    Handler handler = null;
    public PhoneCallListener(Handler handler){
        this.handler = handler;
    }
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        Message m;
        switch (state)
        {
            case TelephonyManager.CALL_STATE_IDLE://电话挂断状态
                m = handler.obtainMessage(532, 12, 0);
                handler.sendMessage(m);
                break;
            case TelephonyManager.CALL_STATE_RINGING://电话正在响铃状态
                m = handler.obtainMessage(532, 12, 1);
                handler.sendMessage(m);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK://电话接通状态
                // Off-hook uses the same arg2 as ringing, so the two cannot be told apart
                // downstream.
                m = handler.obtainMessage(532, 12, 1);
                handler.sendMessage(m);
                break;
            default:
                Log.e("PhoneState.listener", "unprocess message for phone listener: ====" + state);
        }
    }
}
