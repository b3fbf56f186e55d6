package com.daldavo.green.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The send page: the campaign that SmsIntentService runs, its log and the log's CSV export. */
public class CampaignTest extends AppTest {
    private int list;
    private int msg;

    /** Three recipients, the second without a number, and a message with a tag. */
    private void campaignReady() {
        list = db.addList("Mine");
        db.addContact(list, new ContactData("Ann", "A", "a", "0601", ""));
        db.addContact(list, new ContactData("Bob", "B", "b", "", ""));
        db.addContact(list, new ContactData("Cid", "C", "c", "0603", ""));
        msg = db.addMessage("Promo", "Hi [NAME]");
        prefs.setLastSelectedListId(list);
        prefs.setLastSelectedMsgId(msg);
        startMain();
    }

    private String state() {
        return ((TextView) main.findViewById(R.id.txtCampaignStateDescription)).getText().toString();
    }

    private void pressStart() {
        main.findViewById(R.id.btnCampaignStart).performClick();
        idle();
    }

    /** The service as Android runs it, on its own thread, for the campaign that the page started. */
    private ServiceController<SmsIntentService> runService() {
        Intent intent = shadowOf(main).getNextStartedService();
        assertEquals(SmsIntentService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(SmsIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The log as rows of phone|name|status. */
    private List<String> log() {
        List<String> rows = new ArrayList<>();
        Cursor c = db.getCampaignDCursor(prefs.getLastCampaignId());
        for (; !c.isAfterLast(); c.moveToNext()) rows.add(c.getString(2) + "|" + c.getString(3) + "|" + c.getInt(6));
        c.close();
        return rows;
    }

    /** The radio reports how the send of the nth text went. */
    private void radio(int n, int resultCode) throws Exception {
        Object[] text = DeviceSmsManager.sent.get(n);
        PendingIntent sentIntent = (PendingIntent) text[2];
        shadowOf(sentIntent).getSavedIntent().replaceExtras((Intent) text[3]);
        sentIntent.send(app, resultCode, null);
        idle();
    }

    @Test
    public void aCampaignSendsEachTextLogsItAndEndsWithANotification() throws Exception {
        campaignReady();
        pressStart();
        assertEquals("Campaign in progress: 0 of 3", state());
        ServiceController<SmsIntentService> service = runService();
        waitFor(() -> DeviceSmsManager.sent.size() == 2 && log().size() == 3);
        assertEquals("0601", DeviceSmsManager.sent.get(0)[0]);
        assertEquals("Hi Ann", DeviceSmsManager.sent.get(0)[1]);
        assertEquals("Hi Cid", DeviceSmsManager.sent.get(1)[1]);
        assertEquals(List.of("0601|Ann|2", " Invalid number|Bob|1", "0603|Cid|2"), log());

        radio(0, Activity.RESULT_OK);
        radio(1, SmsManager.RESULT_ERROR_NO_SERVICE);
        waitFor(() -> app.getString(R.string.msg_send_start_campaign).equals(state()));
        assertEquals(List.of("0601 |Ann|0", " Invalid number|Bob|1", "0603 No service|Cid|1"), log());
        assertEquals(DbContactList.CAMPAIGN_STATUS_STOP, db.getCampaignStatus(prefs.getLastCampaignId()));
        assertEquals(3, ((ListView) main.findViewById(R.id.sendList)).getCount());
        service.destroy();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification end = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("3 sent: 1 OK, 2 errors", shadowOf(end).getContentText().toString());
        Intent open = shadowOf(end.contentIntent).getSavedIntents()[0];
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(2, ((ViewPager) reopened.findViewById(R.id.main_pager)).getCurrentItem());
    }

    @Test
    public void pauseHoldsTheSendingAndResumeGoesOn() throws Exception {
        campaignReady();
        pressStart();
        pressStart();
        assertEquals("Campaign paused: 0 of 3", state());
        assertEquals(DbContactList.CAMPAIGN_STATUS_IN_PAUSE, db.getCampaignStatus(prefs.getLastCampaignId()));
        ServiceController<SmsIntentService> service = runService();
        idle();
        idle();
        assertEquals(0, DeviceSmsManager.sent.size());
        // The campaign's list and message are held meanwhile
        menu(R.id.action_list_delete);
        assertEquals(app.getString(R.string.msg_list_in_campaign), toast());

        pressStart();
        waitFor(() -> DeviceSmsManager.sent.size() == 2);
        radio(0, Activity.RESULT_OK);
        radio(1, Activity.RESULT_OK);
        waitFor(() -> app.getString(R.string.msg_send_start_campaign).equals(state()));
        service.destroy();
    }

    @Test
    public void stopEndsTheCampaign() {
        campaignReady();
        pressStart();
        pressStart();
        ServiceController<SmsIntentService> service = runService();
        menu(R.id.action_campaign_stop);
        waitFor(() -> app.getString(R.string.msg_send_start_campaign).equals(state()));
        assertEquals(0, DeviceSmsManager.sent.size());
        assertEquals(0, log().size());
        service.destroy();
    }

    @Test
    public void theDelayBetweenTwoTextsIsTheSettingTimesTheMessageParts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_sms_send_delay_dialog", 0)
                .putBoolean("chkBoxAdaptDelayWithMsgLength", true).commit();
        list = addList("Mine", "0601", "0602");
        msg = db.addMessage("Long", new String(new char[200]).replace('\0', 'a'));
        prefs.setLastSelectedListId(list);
        prefs.setLastSelectedMsgId(msg);
        startMain();
        pressStart();
        ServiceController<SmsIntentService> service = runService();
        waitFor(() -> DeviceSmsManager.sent.size() == 2);
        // 1000 ms (the first delay) for each of the 2 parts
        assertEquals(2000L, (long) DeviceSmsManager.sent.get(1)[4] - (long) DeviceSmsManager.sent.get(0)[4]);
        radio(0, Activity.RESULT_OK);
        radio(1, Activity.RESULT_OK);
        waitFor(() -> app.getString(R.string.msg_send_start_campaign).equals(state()));
        service.destroy();
    }

    // --- The log ---------------------------------------------------------------------------------

    /**
     * A finished campaign of the list: one OK, one error, one still in progress and one error
     * whose text is none of the app's own.
     */
    private void loggedCampaign() {
        list = db.addList("Mine");
        db.addContact(list, new ContactData("Ann", "A", "a", "0601", ""));
        db.addContact(list, new ContactData("Bob", "B", "b", "0602", ""));
        msg = db.addMessage("Promo", "Hi [NAME]");
        int campaign = db.addCampaign(list, msg);
        db.setCampaignStop(campaign);
        db.addCampaignD(campaign, "0601 ", "Ann", DbContactList.SMS_SEND_STATUS_OK, 1);
        db.addCampaignD(campaign, "0602 No service", "Bob", DbContactList.SMS_SEND_STATUS_ERROR, 2);
        db.addCampaignD(campaign, "0603", "Cid", DbContactList.SMS_SEND_STATUS_IN_PROGRESS, 3);
        db.addCampaignD(campaign, "0604 Refused", "Dan", DbContactList.SMS_SEND_STATUS_ERROR, 4);
        prefs.setLastCampaignId(campaign);
        prefs.setLastSelectedListId(list);
        prefs.setLastSelectedMsgId(msg);
        startMain();
    }

    @Test
    public void theLogShowsEveryRowOrOnlyErrorsPreviewsAndIsDeleted() {
        loggedCampaign();
        ListView log = main.findViewById(R.id.sendList);
        waitFor(() -> log.getCount() == 4);
        menu(R.id.action_show_errors);
        waitFor(() -> log.getCount() == 3);
        assertTrue(prefs.getShowSentErrorStatus());
        menu(R.id.action_show_errors);
        waitFor(() -> log.getCount() == 4);

        menu(R.id.action_campaign_preview);
        assertEquals(2, dialog().getListView().getCount());
        assertEquals("Hi Bob", dialog().getListView().getAdapter().getItem(1));
        // Picking a previewed text does nothing
        pick(0);
        assertEquals(1, db.getListCount());
        assertEquals(2, db.getContactCount(list));

        menu(R.id.action_log_delete);
        waitFor(() -> log.getCount() == 0);
        assertEquals(0, db.getCampaignDCount(prefs.getLastCampaignId()));
    }

    @Test
    public void theLogIsExportedAsCsvAndSharedByEmail() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lstCsvExportStyle", ";").commit();
        loggedCampaign();
        waitFor(() -> ((ListView) main.findViewById(R.id.sendList)).getCount() == 4);
        menu(R.id.action_log_export);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri csv = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("fr.daldavo.sms.campaign.fileprovider", csv.getAuthority());
        File file = new File(app.getFilesDir(), csv.getLastPathSegment());
        assertEquals(csv, FileProvider.getUriForFile(app, csv.getAuthority(), file));

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(4, lines.size());
        assertEquals("\"Name\";\"Phone\";\"Date\";\"Time\";\"Status\"", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).startsWith("\"Ann\";\"0601 \";\"") && lines.get(1).endsWith("\";\"OK\""));
        assertTrue(lines.get(2), lines.get(2).startsWith("\"Bob\";\"0602\";\"") && lines.get(2).endsWith("\";\"No service\""));
        assertTrue(lines.get(3), lines.get(3).startsWith("\"Dan\";\"0604 Refused\";\"") && lines.get(3).endsWith("\";\"Unknown error\""));
    }
}
