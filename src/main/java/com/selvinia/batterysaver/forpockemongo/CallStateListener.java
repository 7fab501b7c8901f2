/*
 * Listens for phone call state changes and acts only when a call starts ringing: it sends
 * REMOVE_INVISIBLE_LOCK_ACTION to PokeLockService, provided the app is not marked stopped and the
 * incoming-call preference is on. Idle and off-hook states are ignored.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.selvinia.batterysaver.common.ParseUtil;
import com.selvinia.batterysaver.common.SharedPrefs;

public class CallStateListener extends PhoneStateListener {
    private Context context = null;

    public CallStateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // Both preferences are read on every ringing event, so changes take effect without
                // registering the listener again.
                if (!SharedPrefs.getIsAppStopped(context) && SharedPrefs.getIsRemoveLockIncomingCall(context)) {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction(ParseUtil.REMOVE_INVISIBLE_LOCK_ACTION);
                    serviceIntent.setClassName(context, PokeLockService.class.getName());
                    context.startService(serviceIntent);
                }
                break;
            default:
                break;
        }
    }
}
