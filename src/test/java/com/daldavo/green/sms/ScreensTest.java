/*
 * Each child screen that MainActivity opens is tested: the contact selector over PhoneContacts,
 * the import screen for typed text, a device file and a local HTTP server, the message editor, and
 * the messages page. Helpers seed the phone's contacts, open each screen through a menu item, and
 * read its rows. Each test then lets the screen finish and checks what MainActivity shows and
 * stores.
 */
package com.daldavo.green.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.view.ViewPager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The app's screens, each opened from MainActivity and handing its result back to it. */
public class ScreensTest extends AppTest {
    private ListView recipients() {
        return main.findViewById(R.id.phoneList);
    }

    /**
     * Joins columns 2 to 6 of each recipient, giving for example "Ann Adams|Adams|Ann|0601|":
     * display name, family name, given name, phone and nickname. The loop reads before moving, so
     * the cursor must start on its first row.
     */
    private List<String> contacts(int listId) {
        List<String> all = new ArrayList<>();
        Cursor c = db.getContactListCursor(listId);
        for (; !c.isAfterLast(); c.moveToNext())
            all.add(c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getString(6));
        c.close();
        return all;
    }

    // --- The phone's contacts --------------------------------------------------------------------

    private void phoneContacts() {
        // Registers the fake provider, which must happen before the selector opens so that the
        // app's queries reach it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ContentResolver cr = app.getContentResolver();
        // Group ids are set explicitly so that membership rows can refer to 1 (Family) and 2
        // (Work).
        for (String[] g : new String[][] {{"1", "Family"}, {"2", "Work"}}) {
            ContentValues v = new ContentValues();
            v.put("_id", g[0]);
            v.put("title", g[1]);
            cr.insert(ContactsContract.Groups.CONTENT_URI, v);
        }
        // contact id, given name, family name, phone, phone type, groups
        Object[][] people = {{1, "Ann", "Adams", "0601", Phone.TYPE_MOBILE, new int[] {1}},
                {2, "Bob", "Brown", "0602", Phone.TYPE_MOBILE, new int[] {1, 2}},
                {3, "Cid", "Clark", "0603", Phone.TYPE_HOME, new int[] {2}}};
        // Each person gets a name row (data2 given, data3 family), a phone row (data1 number,
        // data2 type) and one membership row per group, with the group id in data1.
        for (Object[] p : people) {
            String name = p[1] + " " + p[2];
            data(cr, p[0], StructuredName.CONTENT_ITEM_TYPE, name, name, p[1], p[2]);
            data(cr, p[0], Phone.CONTENT_ITEM_TYPE, name, p[3], p[4], null);
            for (int g : (int[]) p[5])
                data(cr, p[0], GroupMembership.CONTENT_ITEM_TYPE, name, g, null, null);
        }
        // Only Bob gets a nickname, which shows up as the last field of his saved recipient.
        data(cr, 2, Nickname.CONTENT_ITEM_TYPE, "Bob Brown", "Bobby", null, null);
    }

    /**
     * Stores every value as a string, keeping null as null, so that numbers such as ids and phone
     * types go into the text columns.
     */
    private static void data(ContentResolver cr, Object contactId, String mimeType, String displayName, Object d1, Object d2, Object d3) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId.toString());
        v.put("mimetype", mimeType);
        v.put("display_name", displayName);
        v.put("data1", d1 == null ? null : d1.toString());
        v.put("data2", d2 == null ? null : d2.toString());
        v.put("data3", d3 == null ? null : d3.toString());
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    private ContactSelector openSelector() {
        startMain();
        menu(R.id.action_add_contacts);
        ContactSelector selector = child(ContactSelector.class);
        // The pager gets its adapter only after the groups have loaded, so tests wait for it
        // before reading pages.
        waitFor(() -> ((ViewPager) selector.findViewById(R.id.content_group_frame)).getAdapter() != null);
        return selector;
    }

    private static ListView page(ContactSelector selector, int position) {
        ViewPager pager = selector.findViewById(R.id.content_group_frame);
        // Reads the list inside the fragment for a page, which must already have its view.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView().findViewById(R.id.contact_list);
    }

    private String shown(ListView page) {
        StringBuilder s = new StringBuilder();
        // Measure and layout make the ListView create its row views. A 1000 by 2000 area leaves
        // room for every contact row here.
        page.measure(0, 0);
        page.layout(0, 0, 1000, 2000);
        for (int i = 0; i < page.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) page.getChildAt(i);
            // Each row gives its checkbox state and its name, for example "[x]Ann Adams".
            s.append(((CheckBox) row.findViewById(R.id.contact_item_chk)).isChecked() ? "[x]" : "[ ]")
                    .append(((TextView) row.findViewById(R.id.contact_name)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void contactsArePickedGroupByGroupAndSavedOnce() {
        phoneContacts();
        ContactSelector selector = openSelector();
        ViewPager pager = selector.findViewById(R.id.content_group_frame);
        // One page per group, in the order Family, Work.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Family", pager.getAdapter().getPageTitle(0));
        ListView family = page(selector, 0);
        assertEquals("[ ]Ann Adams [ ]Bob Brown", shown(family));

        // The filter "b" leaves only Bob Brown on the Family page.
        selector.onQueryTextChange("b");
        waitFor(() -> family.getAdapter().getCount() == 1);
        // Select-all affects only the filtered rows, so Ann stays unchecked once the filter is
        // cleared.
        shadowOf(selector).clickMenuItem(R.id.action_select_all);
        assertEquals("[x]Bob Brown", shown(family));
        selector.onQueryTextChange("");
        waitFor(() -> family.getAdapter().getCount() == 2);
        // Inverse flips each row: Ann becomes checked and Bob unchecked.
        shadowOf(selector).clickMenuItem(R.id.action_inverse_selected);
        assertEquals("[x]Ann Adams [ ]Bob Brown", shown(family));
        shadowOf(selector).clickMenuItem(R.id.action_unselect_all);
        assertEquals("[ ]Ann Adams [ ]Bob Brown", shown(family));
        // Tapping a row toggles its checkbox.
        family.performItemClick(family.getChildAt(0), 0, 0);
        assertEquals("[x]Ann Adams [ ]Bob Brown", shown(family));

        pager.setCurrentItem(1);
        shadowOf(selector).clickMenuItem(R.id.action_select_all);
        // Bob is also checked on the Work page, so he is selected twice.
        assertEquals("[x]Bob Brown [x]Cid Clark", shown(page(selector, 1)));

        shadowOf(selector).clickMenuItem(R.id.action_ok);
        waitFor(selector::isFinishing);
        handBack(selector);
        waitFor(() -> recipients().getCount() == 3);
        // Bob, chosen in two groups, is saved once, so there are three recipients. The nickname
        // fills only his last field.
        assertEquals(List.of("Ann Adams|Adams|Ann|0601|", "Bob Brown|Brown|Bob|0602|Bobby", "Cid Clark|Clark|Cid|0603|"),
                contacts(currentList()));
    }

    @Test
    public void onlyMobileNumbersAreOfferedWhenSet() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chkBoxOnlyMobileNumber", true).commit();
        phoneContacts();
        ContactSelector selector = openSelector();
        // With the preference on, Cid's home phone drops him from the Work page, and only Bob's
        // mobile remains.
        assertEquals("[ ]Bob Brown", shown(page(selector, 1)));
    }

    @Test
    public void withNoGroupThereIsNoPageToSearchOrSelect() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ContactSelector selector = openSelector();
        // No groups means no pages; searching, selecting and confirming must still work, and the
        // screen must still finish.
        assertEquals(0, ((ViewPager) selector.findViewById(R.id.content_group_frame)).getAdapter().getCount());
        selector.onQueryTextChange("b");
        shadowOf(selector).clickMenuItem(R.id.action_select_all);
        shadowOf(selector).clickMenuItem(R.id.action_ok);
        waitFor(selector::isFinishing);
    }

    // --- A text file from the device or the web --------------------------------------------------

    private ContactImport openImport(int menuItem, int mode) {
        startMain();
        menu(menuItem);
        ContactImport screen = child(ContactImport.class);
        // The menu item picks the load mode passed to the import screen.
        assertEquals(mode, screen.getIntent().getIntExtra(ContactImport.intentFileLoadMode, -1));
        return screen;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aDeviceFileIsLoadedPreviewedAndSaved() throws Exception {
        // The file goes in the app's files directory, so the app can read it under Robolectric.
        File file = new File(app.getFilesDir(), "numbers.txt");
        try (FileWriter w = new FileWriter(file)) {
            w.write("0601,0602;0603");
        }
        ContactImport screen = openImport(R.id.action_add_file, ContactImport.localFileMode);
        ((EditText) screen.findViewById(R.id.contact_import_file_path)).setText(file.getPath());
        // Loading fills the content field and stores the path as the last local file.
        screen.findViewById(R.id.contact_import_btn_load).performClick();
        assertEquals("0601,0602;0603", text(screen, R.id.contact_import_file_content));
        assertEquals(file.getPath(), prefs.getlastContactLocalFile());

        // The preview splits on commas and semicolons, so it lists three numbers with "0603"
        // third.
        screen.previewFile(null);
        idle();
        assertEquals(3, dialog().getListView().getCount());
        assertEquals("0603", dialog().getListView().getAdapter().getItem(2));
        dialog().dismiss();

        ok(screen);
        waitFor(() -> recipients().getCount() == 3);
    }

    @Test
    public void aWebFileIsDownloadedAndAnUnreachableAddressLeavesTheContent() throws Exception {
        // Port 0 lets the system choose a free port, which the URL reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/contacts.txt", exchange -> {
            byte[] body = "0611\n0612".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            ContactImport screen = openImport(R.id.action_add_http, ContactImport.httpFileMode);
            EditText path = screen.findViewById(R.id.contact_import_file_path);
            path.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/contacts.txt");
            screen.findViewById(R.id.contact_import_btn_load).performClick();
            // The download runs in the background, so the test waits for the content to change.
            waitFor(() -> text(screen, R.id.contact_import_file_content).equals("0611\n0612"));

            // Port 1 on loopback is used so that the connection fails.
            path.setText("http://127.0.0.1:1/contacts.txt");
            screen.findViewById(R.id.contact_import_btn_load).performClick();
            waitFor(() -> app.getString(R.string.invalid_url).equals(toast()));
            // A failed download shows a toast and keeps the content loaded earlier, so saving
            // gives two recipients.
            assertEquals("0611\n0612", text(screen, R.id.contact_import_file_content));

            ok(screen);
            waitFor(() -> recipients().getCount() == 2);
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the port
            // open.
            server.stop(0);
        }
    }

    // --- A new message ---------------------------------------------------------------------------

    @Test
    public void aNewMessageGetsTagsEmojiAndAPreview() throws Exception {
        prefs.setLastSelectedListId(addList("Mine", "0601", "0602"));
        startMain();
        menu(R.id.action_msg_new);
        MessageEdit editor = child(MessageEdit.class);
        EditText title = editor.findViewById(R.id.txtInput1);
        EditText content = editor.findViewById(R.id.txtInput2);
        title.setText("Promo");
        content.setText("Hi ");
        // The caret is placed after "Hi " so that the tag goes in at position 3.
        content.setSelection(3);
        // Opens the tag chooser; the recreate below checks that it stays open across a rotation.
        editor.displayMenuTag(null);
        idle();
        // The tag list outlives a rotation
        childController.recreate();
        idle();
        // The editor and its fields are new objects after the recreate, so both are fetched again.
        editor = (MessageEdit) childController.get();
        content = editor.findViewById(R.id.txtInput2);
        pick(0);
        assertEquals("Hi [NAME]", content.getText().toString());
        // The tag goes in at the caret, and the caret moves past it: 3 plus the 6 characters of
        // "[NAME]" is 9.
        assertEquals(9, content.getSelectionStart());

        editor.findViewById(R.id.emoji_btn).performClick();
        // The emoji popup is held in a private field, read by reflection.
        Field popupField = MessageEdit.class.getDeclaredField("popup");
        popupField.setAccessible(true);
        ViewGroup emojiView = (ViewGroup) ((PopupWindow) popupField.get(editor)).getContentView();
        // The first emoji key appends its character; the popup's last child removes it again, like
        // a backspace.
        emojiView.getChildAt(0).performClick();
        assertEquals("Hi [NAME]\uD83D\uDE00", content.getText().toString());
        emojiView.getChildAt(emojiView.getChildCount() - 1).performClick();
        assertEquals("Hi [NAME]", content.getText().toString());
        // The tag counts as its own 6 characters in the length, so "Hi [NAME]" is 9 characters and
        // one SMS.
        assertEquals("9 characters: 1 SMS", text(editor, R.id.txtMsgInfo));

        editor.previewMessages(null);
        idle();
        // The preview shows one row per recipient, with [NAME] replaced by the recipient's name.
        assertEquals("Hi Name 0601", dialog().getListView().getAdapter().getItem(0));
        assertEquals(2, dialog().getListView().getCount());
        dialog().dismiss();

        ok(editor);
        ListView messages = main.findViewById(R.id.msg_list);
        waitFor(() -> messages.getCount() == 2);
        // The new message gets id 2, after the single message of a fresh database.
        Cursor c = db.getMessage(2);
        assertEquals("Promo", c.getString(1));
        assertEquals("Hi [NAME]", c.getString(2));
        c.close();
    }

    @Test
    public void theLengthAndSmsCountFollowTheTextAndAnEmptyListHasNoPreview() {
        startMain();
        menu(R.id.action_msg_new);
        MessageEdit editor = child(MessageEdit.class);
        EditText content = editor.findViewById(R.id.txtInput2);
        // 200 times 'a' is past the 160 characters of one SMS, so it counts as a long message of 2
        // SMS, shown in orange.
        content.setText(new String(new char[200]).replace('\0', 'a'));
        assertEquals("200 characters: long message, 2 SMS", text(editor, R.id.txtMsgInfo));
        assertEquals(app.getResources().getColor(R.color.holo_orange_dark), ((TextView) editor.findViewById(R.id.txtMsgInfo)).getCurrentTextColor());
        editor.previewMessages(null);
        // The current list is the empty default one, so the preview is refused with a toast.
        assertEquals(app.getString(R.string.msg_preview_contact_list_empty), toast());
    }

    // --- The messages page -----------------------------------------------------------------------

    private ViewGroup messageRow(int position) {
        ListView messages = main.findViewById(R.id.msg_list);
        // The position is of a visible row view, which matches the item position here because
        // every row fits on screen.
        return (ViewGroup) messages.getChildAt(position);
    }

    @Test
    public void messagesAreEditedSelectedAndDeletedButTheLastStays() {
        int first = db.addMessage("First", "one");
        int second = db.addMessage("Second", "two");
        startMain();
        ListView messages = main.findViewById(R.id.msg_list);
        waitFor(() -> messages.getCount() == 2);
        // Without a stored choice, the first message is selected.
        assertEquals(0, messages.getCheckedItemPosition());

        messageRow(1).findViewById(R.id.img_edit).performClick();
        MessageEdit editor = child(MessageEdit.class);
        assertEquals("two", text(editor, R.id.txtInput2));
        ((EditText) editor.findViewById(R.id.txtInput2)).setText("two, changed");
        ok(editor);
        waitFor(() -> "two, changed".equals(((TextView) messageRow(1).findViewById(R.id.txtMsg)).getText().toString()));
        Cursor c = db.getMessage(second);
        assertEquals("two, changed", c.getString(2));
        c.close();

        // Selecting a message makes it the send page's message, shown in the title.
        messages.performItemClick(messageRow(1), 1, second);
        idle();
        assertTrue(text(main, R.id.txtMsgTitle).startsWith("Second"));
        assertEquals(1, messages.getCheckedItemPosition());

        // Deleting asks for confirmation, and the row goes only after OK.
        messageRow(0).findViewById(R.id.img_del).performClick();
        idle();
        clickOk();
        waitFor(() -> messages.getCount() == 1);
        assertEquals(1, db.getMessageCount());

        messageRow(0).findViewById(R.id.img_del).performClick();
        idle();
        clickOk();
        // The last remaining message cannot be deleted: a toast is shown and it stays. The
        // remaining one is "Second", as "First" is gone.
        assertEquals(app.getString(R.string.msg_last_msg), toast());
        assertEquals(1, db.getMessageCount());
        c = db.getMessage(first);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void theCampaignMessageIsNeitherEditedNorDeleted() {
        int msg = db.addMessage("Busy", "text");
        db.addMessage("Free", "text");
        // The busy message is made the selected one, so the campaign sends it.
        prefs.setLastSelectedMsgId(msg);
        prefs.setLastSelectedListId(addList("Mine", "0601"));
        startMain();
        ListView messages = main.findViewById(R.id.msg_list);
        waitFor(() -> messages.getCount() == 2);
        main.findViewById(R.id.btnCampaignStart).performClick();
        idle();
        // Removes the campaign's started service from the queue.
        shadowOf(main).getNextStartedService();

        messageRow(0).findViewById(R.id.img_edit).performClick();
        assertEquals(app.getString(R.string.msg_send_not_allowed_while_campaign_msg), toast());
        // The refused edit starts no activity.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        messageRow(0).findViewById(R.id.img_del).performClick();
        idle();
        // Deleting the campaign's message changes nothing.
        assertEquals(2, db.getMessageCount());
        // The other message stays free
        messageRow(1).findViewById(R.id.img_edit).performClick();
        // Only the campaign's own message is locked; editing the other message opens the editor.
        assertEquals(MessageEdit.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
