/*
 * Lets subclasses receive phone call state changes as a TelephonyCallback through one method.
 */
package com.telrafen.telrafen;

import android.telephony.TelephonyCallback;

abstract class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    @Override
    public abstract void onCallStateChanged(int state);
}
