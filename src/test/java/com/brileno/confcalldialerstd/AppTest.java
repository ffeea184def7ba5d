package com.brileno.confcalldialerstd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts with the calendar stand-in holding calendar 1, calendar and phone permissions
 * granted as a user would, and MainActivity's refresh flags cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void setUpCalendar() {
        Start.registerCalendar();
        Start.grantPermissions();
        Start.addCalendar(1, "Work", "me@example.com");
        MainActivity.eventEntriesNeedRefreshing = false;
        MainActivity.gatewaysNeedRefreshing = false;
        MainActivity.favoritesNeedRefreshing = false;
    }

    protected static String event(String title, int hour, String location, String description) {
        long begin = Start.today(hour, 0);
        return Start.addEvent(1, begin, begin + 3600000, title, location, description);
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
