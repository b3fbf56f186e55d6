package com.daldavo.green.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSmsManager.class)
public class MainActivityTest {
    @Test
    public void start() {
        ActivityController<MainActivity> ctrl = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity a = ctrl.get();
        ViewPager pager = a.findViewById(R.id.main_pager);
        assertEquals(3, pager.getAdapter().getCount());
        DbContactList db = DbContactList.getInstance(a);
        assertEquals(1, db.getListCount());
        assertEquals(1, db.getMessageCount());
        System.out.println(((TextView) a.findViewById(R.id.txtList)).getText());
        System.out.println(((TextView) a.findViewById(R.id.txtMsgTitle)).getText());
        System.out.println(((ListView) a.findViewById(R.id.msg_list)).getCount());
    }
}
