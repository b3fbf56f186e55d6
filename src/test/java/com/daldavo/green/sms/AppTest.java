package com.daldavo.green.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does, on a device with telephony and an SMS subscription, and
 * does what a user does on it: menu items, dialog buttons, the screens that it opens for a result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSmsManager.class)
public abstract class AppTest {
    protected Application app;
    protected DbContactList db;
    protected InnerPreference prefs;
    protected MainActivity main;
    /** Drives the screen that child() opened last, so that a test can rotate it. */
    protected ActivityController<? extends Activity> childController;

    @Before
    public void resetApp() throws Exception {
        // The singletons outlive a test in Robolectric's class loader, the app's files don't
        for (Class<?> c : new Class<?>[] {DbContactList.class, InnerPreference.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        DeviceSmsManager.sent.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        db = DbContactList.getInstance(app);
        prefs = InnerPreference.getInstance(app);
    }

    protected MainActivity startMain() {
        return startMain(new Intent(app, MainActivity.class));
    }

    protected MainActivity startMain(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** Lets the main thread and the background tasks (loaders, AsyncTasks) run a while. */
    protected void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    protected void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            sleep(10);
        }
        fail("timed out");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Picks an item of the app's menu, as shown in its toolbar. */
    protected void menu(int itemId) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(itemId, 0));
        idle();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void clickOk() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected void pick(int position) {
        dialog().getListView().performItemClick(null, position, position);
        idle();
    }

    protected void typeInDialog(String text) {
        findEditText(dialog().getWindow().getDecorView()).setText(text);
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen that the app (or one of its pages) just started for a result. */
    protected <T extends Activity> T child(Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        childController = Robolectric.buildActivity(cls, started.intent).setup();
        idle();
        return cls.cast(childController.get());
    }

    /** Finishes the screen with the OK menu item and hands its result back to the app. */
    protected void ok(Activity child) {
        shadowOf(child).clickMenuItem(R.id.action_ok);
        idle();
        handBack(child);
    }

    protected void handBack(Activity child) {
        assertEquals(true, child.isFinishing());
        shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    protected int addList(String name, String... phones) {
        int listId = db.addList(name);
        for (String phone : phones)
            db.addContact(listId, new ContactData("Name " + phone, "Last", "First", phone, "Nick"));
        return listId;
    }

    protected int currentList() {
        return prefs.getLastSelectedListId();
    }
}
