/*
 * MainActivity is driven through Robolectric: each test seeds the database and preferences, starts
 * the activity, acts through options-menu items, dialogs and child screens, then checks the views
 * and the database. The helpers read the recipients list and the send page's summary line. Several
 * checks go through waitFor on a list count, because the lists fill after the action that changes
 * the data. Tests that start a campaign or open a screen rely on the same menu and dialog helpers
 * as the list tests.
 */
package com.daldavo.green.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What MainActivity joins: its pages, the send lists, the recipients and the settings. */
public class MainActivityTest extends AppTest {
    /**
     * The recipients page's list, whose count is the number of rows shown for the current send
     * list.
     */
    private ListView recipients() {
        return main.findViewById(R.id.phoneList);
    }

    /**
     * The send page's summary of the current list, such as "My list :  0 recipients": the list's
     * name, then its recipient count.
     */
    private String sendPageList() {
        return ((TextView) main.findViewById(R.id.txtList)).getText().toString();
    }

    /** The start; also the README's start command, which prints what the pages show. */
    @Test
    public void start() {
        startMain();
        // A fresh database holds one list and one message, so a single row on the messages page
        // means loading has finished.
        waitFor(() -> ((ListView) main.findViewById(R.id.msg_list)).getCount() == 1);
        ViewPager pager = main.findViewById(R.id.main_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, db.getListCount());
        assertEquals(1, db.getMessageCount());
        // The default list is named "My list" and starts empty; the expected text has two spaces
        // after the colon.
        assertEquals("My list :  0 recipients", sendPageList());
        System.out.println("Pages: " + pager.getAdapter().getPageTitle(0) + " | " + pager.getAdapter().getPageTitle(1)
                + " | " + pager.getAdapter().getPageTitle(2));
        System.out.println("Recipients page: " + recipients().getCount() + " recipients, button "
                + ((TextView) main.findViewById(R.id.btnAddContact)).getText());
        // Items of the messages list are Cursors on the message row: column 1 is the title and
        // column 2 the text.
        Cursor msg = (Cursor) ((ListView) main.findViewById(R.id.msg_list)).getItemAtPosition(0);
        System.out.println("Messages page: " + msg.getString(1) + ": " + msg.getString(2));
        System.out.println("Send page: " + sendPageList() + " / "
                + ((TextView) main.findViewById(R.id.txtMsgTitle)).getText() + " / "
                + ((TextView) main.findViewById(R.id.txtCampaignStateDescription)).getText());
    }

    @Test
    public void sendListsAreCreatedRenamedSwitchedAndDeleted() {
        startMain();
        // The default list's id, needed later to switch back to it and to check that it is
        // deleted.
        int first = currentList();
        menu(R.id.action_list_new);
        typeInDialog("Friends");
        clickOk();
        // A new list becomes the current one as soon as it is made, so its id is read from the
        // current selection.
        int friends = currentList();
        assertEquals(2, db.getListCount());
        assertEquals("Friends", db.getListName(friends));
        assertTrue(sendPageList().startsWith("Friends"));

        // Renaming keeps the same id, so the name is checked on the Friends id.
        menu(R.id.action_list_rename);
        typeInDialog("Family");
        clickOk();
        assertEquals("Family", db.getListName(friends));
        assertTrue(sendPageList().startsWith("Family"));

        // The contact is written straight into the database, so only the recipients page's reload
        // after switching lists can show it.
        db.addContact(first, new ContactData("Ann", "", "", "0601", ""));
        menu(R.id.action_list_choose);
        // The chooser offers the lists in an order where the default list comes first.
        pick(0);
        assertEquals(first, currentList());
        waitFor(() -> recipients().getCount() == 1);

        // Deleting a list also removes its recipients, and the selection moves to the remaining
        // list.
        menu(R.id.action_list_delete);
        clickOk();
        assertFalse(db.isListExist(first));
        assertEquals(0, db.getContactCount(first));
        assertEquals(friends, currentList());
        menu(R.id.action_list_delete);
        clickOk();
        // The last list gone, the default one is made
        assertEquals(1, db.getListCount());
        assertTrue(sendPageList().startsWith("My list"));
    }

    @Test
    public void theListOfARunningCampaignStays() {
        // A list with one recipient is made current before the start, so the campaign runs on it.
        int list = addList("Mine", "0601");
        prefs.setLastSelectedListId(list);
        startMain();
        main.findViewById(R.id.btnCampaignStart).performClick();
        menu(R.id.action_list_delete);
        // While the campaign runs, the delete is refused with a toast and the list survives.
        assertEquals(app.getString(R.string.msg_list_in_campaign), toast());
        assertTrue(db.isListExist(list));
    }

    @Test
    public void typedNumbersBecomeRecipients() {
        startMain();
        menu(R.id.action_add_numbers);
        ContactImport screen = child(ContactImport.class);
        // The add-numbers menu opens the import screen in mode 0, where numbers are typed rather
        // than loaded.
        assertEquals(0, screen.getIntent().getIntExtra(ContactImport.intentFileLoadMode, -1));
        ((TextView) screen.findViewById(R.id.contact_import_file_content)).setText("0601;0602\r\n0603,0604");
        ok(screen);
        waitFor(() -> recipients().getCount() == 4);
        Cursor c = db.getContactListCursor(currentList());
        // Column 5 of the contact cursor is the phone; the cursor is read without moving, so it
        // starts on its first row.
        assertEquals("0601", c.getString(5));
        c.close();
        assertEquals("My list :  4 recipients", sendPageList());
    }

    @Test
    public void recipientsOfAnotherListAreCopied() {
        int other = addList("Other", "0601", "0602");
        prefs.setLastSelectedListId(addList("Mine"));
        startMain();
        menu(R.id.action_copy_list);
        // The current list is not offered
        assertEquals(1, dialog().getListView().getCount());
        pick(0);
        waitFor(() -> recipients().getCount() == 2);
        // The source list keeps its two recipients: they are copied, not moved.
        assertEquals(2, db.getContactCount(other));
    }

    @Test
    public void failedRecipientsOfTheLastCampaignAreCopied() {
        int sent = addList("Sent", "0601", "0602");
        int msg = db.addMessage("t", "hello");
        int campaign = db.addCampaign(sent, msg);
        Cursor c = db.getContactListCursor(sent);
        // Column 0 is the contact's id, tied to each detail row. The first row is an error and the
        // second a success.
        db.addCampaignD(campaign, "0601 No service", "Name 0601", DbContactList.SMS_SEND_STATUS_ERROR, c.getInt(0));
        c.moveToNext();
        db.addCampaignD(campaign, "0602", "Name 0602", DbContactList.SMS_SEND_STATUS_OK, c.getInt(0));
        c.close();
        prefs.setLastSelectedListId(addList("Mine"));
        startMain();
        menu(R.id.action_copy_errors);
        // With no last campaign id stored, the copy is refused with a toast.
        assertEquals(app.getString(R.string.msg_no_campaign), toast());

        prefs.setLastCampaignId(campaign);
        menu(R.id.action_copy_errors);
        // Only the failed row is copied. The stored phone is "0601", not the detail text "0601 No
        // service".
        waitFor(() -> recipients().getCount() == 1);
        c = db.getContactListCursor(currentList());
        assertEquals("0601", c.getString(5));
        c.close();
    }

    @Test
    public void aRecipientIsEdited() {
        int list = addList("Mine", "0601");
        prefs.setLastSelectedListId(list);
        startMain();
        waitFor(() -> recipients().getCount() == 1);
        // On a recipient row, the img_del view opens the edit screen.
        recipients().getChildAt(0).findViewById(R.id.img_del).performClick();
        ContactEdit screen = child(ContactEdit.class);
        TextView phone = screen.findViewById(R.id.txtPhone);
        assertEquals("0601", phone.getText().toString());
        phone.setText("0699");
        ok(screen);
        waitFor(() -> "0699".equals(((TextView) recipients().getChildAt(0).findViewById(R.id.contact_phone)).getText().toString()));
        Cursor c = db.getContactListCursor(list);
        assertEquals("0699", c.getString(5));
        // Only the phone changes; the name made by addList stays.
        assertEquals("Name 0601", c.getString(2));
        c.close();
    }

    @Test
    public void selectedRecipientsAndThenAllAreDeleted() {
        int list = addList("Mine", "0601", "0602", "0603");
        prefs.setLastSelectedListId(list);
        startMain();
        waitFor(() -> recipients().getCount() == 3);
        // With nothing selected, the delete-selected item is disabled.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_delete_selected).isEnabled());

        // Tapping a row's img_face view selects it. Rows 0 and 2 hold 0601 and 0603, so 0602 is
        // left after the delete.
        recipients().getChildAt(0).findViewById(R.id.img_face).performClick();
        recipients().getChildAt(2).findViewById(R.id.img_face).performClick();
        idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_delete_selected).isEnabled());
        menu(R.id.action_delete_selected);
        waitFor(() -> recipients().getCount() == 1);
        Cursor c = db.getContactListCursor(list);
        assertEquals("0602", c.getString(5));
        c.close();

        // Deleting all asks first; only the confirmation empties the list.
        menu(R.id.action_delete_all);
        clickOk();
        waitFor(() -> recipients().getCount() == 0);
        assertEquals(0, db.getContactCount(list));
    }

    @Test
    public void aFreeListStopsAtFiftyAndSuggestsTheProVersion() {
        StringBuilder numbers = new StringBuilder("0600");
        // "0600" plus 601 to 651 makes 52 numbers, two past the limit.
        for (int i = 1; i < 52; i++) numbers.append(',').append(600 + i);
        startMain();
        menu(R.id.action_add_numbers);
        ContactImport screen = child(ContactImport.class);
        ((TextView) screen.findViewById(R.id.contact_import_file_content)).setText(numbers);
        ok(screen);
        waitFor(() -> dialog() != null && dialog().isShowing());
        // Only the first 50 are stored, and a dialog then suggests the pro version.
        assertEquals(50, db.getContactCount(currentList()));
        assertEquals(app.getString(R.string.dlg_msg_pro_version),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void settingsHoldTheFourPreferences() {
        startMain();
        menu(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        for (String key : new String[] {"pref_key_sms_send_delay_dialog", "chkBoxAdaptDelayWithMsgLength",
                "chkBoxOnlyMobileNumber", "lstCsvExportStyle"})
            assertTrue(key, settings.findPreference(key) != null);

        // The first preference row is the send delay, which opens a number picker dialog.
        settings.getListView().performItemClick(null, 0, 0);
        idle();
        android.app.AlertDialog delay = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = delay.findViewById(R.id.dlg_pref_number_picker);
        // The default index is 1, whose displayed value is "2000".
        assertEquals(1, picker.getValue());
        assertEquals("2000", picker.getDisplayedValues()[picker.getValue()]);
        picker.setValue(0);
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The picker's index, not the displayed value, is stored as an int. A missing key would
        // read 1 and fail.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_key_sms_send_delay_dialog", 1));
    }
}
