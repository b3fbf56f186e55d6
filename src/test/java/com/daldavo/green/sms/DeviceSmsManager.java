package com.daldavo.green.sms;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The device's part: a phone with an SMS subscription, so that SmsManager.getDefault() can divide
 * and send messages under Robolectric.
 */
@Implements(SmsManager.class)
public class DeviceSmsManager extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
