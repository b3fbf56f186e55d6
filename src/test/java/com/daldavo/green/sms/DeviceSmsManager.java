package com.daldavo.green.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's part: a phone with an SMS subscription, so that SmsManager.getDefault() divides and
 * sends messages under Robolectric, and a radio that keeps every text it was handed (number, text,
 * sent PendingIntent, the intent that this PendingIntent held then, the time) until the test
 * answers it.
 * A device copies the intent into the PendingIntent when it is made; Robolectric keeps the app's
 * Intent object, which SmsIntentService fills anew for each text, so the radio puts the copy's
 * extras back before it answers.
 */
@Implements(SmsManager.class)
public class DeviceSmsManager extends ShadowSmsManager {
    public static final List<Object[]> sent = Collections.synchronizedList(new ArrayList<Object[]>());

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        sent.add(new Object[] {destinationAddress, text, sentIntent, new Intent(shadowOf(sentIntent).getSavedIntent()),
                SystemClock.uptimeMillis()});
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        sent.add(new Object[] {destinationAddress, String.join("", parts), sentIntents.get(0),
                new Intent(shadowOf(sentIntents.get(0)).getSavedIntent()), SystemClock.uptimeMillis()});
    }
}
