/*
 * Sends one stored message, formatted for each contact, as an SMS to every contact in a list for
 * one campaign, pacing the sends and following a campaign status read from the database.
 * onHandleIntent walks the contact cursor and calls sendSms for each row while the campaign is in
 * progress; in any other status short of stop it holds its place. sendSms records a detail row and
 * hands the text to SmsManager with a pending broadcast. The receiver registered in onCreate
 * catches that broadcast, stores the outcome and counts successes and errors. When the list ends,
 * the service waits for outstanding results, then posts progress broadcasts and a summary
 * notification.
 */
package com.daldavo.green.sms;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsIntentService extends IntentService {
	public static final String PARAM_IN_MSG_ID = "msg_id";
	public static final String PARAM_IN_LIST_ID = "list_id";
	public static final String PARAM_IN_CAMPAIGN_ID = "campaign_id";
	
	private static final String INTENT_SMS_SENT = "SMS_SENT";
	private static final String INTENT_EXTRA_PHONE_NUMBER = "PHONE_NUMBER";
	private static final String INTENT_EXTRA_CAMPAIGN_D_ID = "CAMPAIGN_D_ID";
	
	private DbContactList mDb;
	private Intent sendSmsIntent;
	private BroadcastReceiver smsSentReceiver;
	private int campaign_id;
	/**
	 * Number of sendSms calls in the current run, written only by the worker thread; compared
	 * against success plus error counts at the end.
	 */
	private int messageCount = 0;
	// The receiver counts on the main thread while the sending thread reads the counts, and both
	// threads count errors.
	private volatile int successCount = 0;
	private final AtomicInteger errorCount = new AtomicInteger();
	/**
	 * Set by every sendSms call to the part count of the last message, so the adaptive delay grows
	 * with message length.
	 */
	private int delayMultiplier;

	public SmsIntentService() {
		super("fr.daldavo.sms.campaign");
		mDb = DbContactList.getInstance(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Registering here means the receiver exists before any send, and it lives until onDestroy
		// unregisters it.
		registerSmsReceiver();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(smsSentReceiver);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Counters are reset for each intent because IntentService handles queued intents one
		// after another on the same instance.
		messageCount = 0;
		successCount = 0;
		errorCount.set(0);
		String[] sendSmsDelay = getResources().getStringArray(R.array.msg_send_sms_delay);
		int msg_id = intent.getIntExtra(PARAM_IN_MSG_ID, 0);
		int list_id = intent.getIntExtra(PARAM_IN_LIST_ID, 0);
		campaign_id = intent.getIntExtra(PARAM_IN_CAMPAIGN_ID, 0);
		
		Cursor cur = mDb.getMessage(msg_id);
		MessageFormat msgFormat = new MessageFormat(list_id, cur.getString(2), this);
		cur.close();
		
		// The action is the package name plus SMS_SENT, matching the filter in registerSmsReceiver
		// so the pending send broadcasts reach this service's receiver.
		sendSmsIntent = new Intent(getPackageName() + INTENT_SMS_SENT);
		cur = mDb.getContactListCursor(list_id);
		int campaign_status = mDb.getCampaignStatus(campaign_id);
		// A stop ends the loop. Any status other than in progress keeps the cursor in place and
		// polls every 500 ms.
		while(!cur.isAfterLast() && (campaign_status != DbContactList.CAMPAIGN_STATUS_STOP)) {
			if(campaign_status == DbContactList.CAMPAIGN_STATUS_IN_PROGRESS) {
				int ret = sendSms(
						cur.getString(2),
						cur.getString(5),
						msgFormat.getFormatMessage(cur), cur.getInt(0));
				// A non-negative return is the detail row id of a send that threw, so that row is
				// marked as an error with the invalid number text.
				if(ret > -1) {
					mDb.updateCampaignDStatus(ret, cur.getString(5) + " " + getResources().getString(R.string.sms_result_error_invalid_number),
							DbContactList.SMS_SEND_STATUS_ERROR);
					updateSendFragmentUI(MessageSend.CampaignProgressReceiver.PARAM_SMS_SENT);
				}
				// The preference is an index into the msg_send_sms_delay array, defaulting to 1,
				// and the chosen entry is parsed as milliseconds.
				int smsSendDelay = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_key_sms_send_delay_dialog", 1);
				int delayValue = Integer.parseInt(sendSmsDelay[smsSendDelay]);
				boolean adaptDelay = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("chkBoxAdaptDelayWithMsgLength", true);
				if (adaptDelay) {
					// For example, a 2000 ms entry and a three-part message give 6000 ms, which is
					// six one-second sleeps.
					delayValue = delayValue * delayMultiplier;
				}
				// Sleeping one second at a time lets a stop cut the wait short. A value that is
				// not a multiple of 1000 rounds up, so 1500 gives two sleeps.
				while(delayValue > 0 && (campaign_status != DbContactList.CAMPAIGN_STATUS_STOP)) {
					SystemClock.sleep(1000);
					delayValue = delayValue - 1000;
					campaign_status = mDb.getCampaignStatus(campaign_id);
				}
				// The cursor moves only after a send, so a paused campaign resumes at the same
				// contact.
				cur.moveToNext();
			}
			else {
				SystemClock.sleep(500);
			}
			campaign_status = mDb.getCampaignStatus(campaign_id);
		}
		cur.close();
		// The campaign is marked stopped whether the list ran out or a stop ended the loop.
		mDb.setCampaignStop(campaign_id);
		campaign_status = DbContactList.CAMPAIGN_STATUS_STOP;
		updateSendFragmentUI(MessageSend.CampaignProgressReceiver.PARAM_FINISHED_STEP1);
		//waiting for the last check of status
		while((messageCount > (successCount + errorCount.get())) && (campaign_status == DbContactList.CAMPAIGN_STATUS_STOP)) {
			SystemClock.sleep(1000);
			campaign_status = mDb.getCampaignStatus(campaign_id);
		}
		updateSendFragmentUI(MessageSend.CampaignProgressReceiver.PARAM_FINISHED_STEP2);
		sendEndJobNotification();
	}

	private int sendSms(String contactName, String phoneNumber, String txtSms, int contact_id) {
		messageCount += 1;
		// The row starts in progress. The receiver later sets it to OK or error, and a send that
		// throws sets it to error straight away.
		int idCampaignD = mDb.addCampaignD(campaign_id, phoneNumber
				, contactName, DbContactList.SMS_SEND_STATUS_IN_PROGRESS, contact_id);
		SmsManager smsManager = SmsManager.getDefault();
		sendSmsIntent.putExtra(INTENT_EXTRA_PHONE_NUMBER, phoneNumber);
		sendSmsIntent.putExtra(INTENT_EXTRA_CAMPAIGN_D_ID, idCampaignD);
		// Using the detail row id as request code gives each send its own PendingIntent, so the
		// extras put on the shared sendSmsIntent belong to this contact.
		PendingIntent piSent = PendingIntent.getBroadcast(this, idCampaignD, sendSmsIntent, PendingIntent.FLAG_ONE_SHOT);
		ArrayList<String> parts = smsManager.divideMessage(txtSms);
		if(parts.size() > 1) {
			delayMultiplier = parts.size();
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			for(int i=0; i < parts.size(); i++) {
				// Every part gets the same pending intent.
				sentIntents.add(piSent);
			}
			try {
				smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
			} catch (Exception e) {
				errorCount.incrementAndGet();
				// Returning the row id tells the caller to mark this row as an error; the error is
				// already counted here.
				return idCampaignD;
			}
		}
		else {
			delayMultiplier = 1;
			try {
				smsManager.sendTextMessage(phoneNumber, null, txtSms, piSent, null);
			} catch(Exception e) {
				errorCount.incrementAndGet();
				return idCampaignD;
			}
		}
		updateSendFragmentUI(MessageSend.CampaignProgressReceiver.PARAM_SMS_SENT);
		// -1 means the text was handed to SmsManager and its outcome arrives later through the
		// receiver.
		return -1;
	}

	private void registerSmsReceiver() {
		smsSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String msgError = "";
				// Status starts as error, so every result code except RESULT_OK stores an error
				// with a matching message.
				int status = DbContactList.SMS_SEND_STATUS_ERROR;
				String phoneNumber = intent.getStringExtra(INTENT_EXTRA_PHONE_NUMBER);
				int idCampaignD = intent.getIntExtra(INTENT_EXTRA_CAMPAIGN_D_ID, 0);
				switch(getResultCode()) {
					case Activity.RESULT_OK:
						msgError = "";
						status = DbContactList.SMS_SEND_STATUS_OK;
						successCount += 1;
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						msgError = getResources().getString(R.string.sms_result_error_generic_failure);
						errorCount.incrementAndGet();
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						msgError = getResources().getString(R.string.sms_result_error_null_pdu);
						errorCount.incrementAndGet();
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						msgError = getResources().getString(R.string.sms_result_error_no_service);
						errorCount.incrementAndGet();
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						msgError = getResources().getString(R.string.sms_result_error_radio_off);
						errorCount.incrementAndGet();
						break;
					default:
						msgError = getResources().getString(R.string.sms_result_error_unknow);
						errorCount.incrementAndGet();
						break;
				}
				// The stored text is the phone number followed by the error message, or the number
				// with a trailing space on success.
				mDb.updateCampaignDStatus(idCampaignD, phoneNumber + " " + msgError, status);
				updateSendFragmentUI(MessageSend.CampaignProgressReceiver.PARAM_SMS_SENT);
			}
		};
		registerReceiver(smsSentReceiver, new IntentFilter(getPackageName() + INTENT_SMS_SENT));
	}

	private void sendEndJobNotification() {
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.ic_launcher)
			    .setContentTitle(getString(R.string.notification_content_title))
			    .setContentText(
			    		getString(R.string.notification_content_text,(successCount+errorCount.get()),
			    				successCount, errorCount.get())
			    		);
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra(MainActivity.GO_TO_MSG_SEND_FRAGMENT, true);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// The back stack includes MainActivity's parents, and the extra asks MainActivity to open
		// the send fragment.
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =	stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The campaign id is used as notification id, so a later run of the same campaign replaces
		// its notification.
		mNotificationManager.notify(campaign_id, mBuilder.build());
	}

	private void updateSendFragmentUI(String msgStatus) {
		Intent intent = new Intent(MessageSend.CampaignProgressReceiver.ACTION_PROGRESS)
				.putExtra(MessageSend.CampaignProgressReceiver.PARAM_STATE, msgStatus);
		// The state is sent as an in-app local broadcast for MessageSend.CampaignProgressReceiver.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
