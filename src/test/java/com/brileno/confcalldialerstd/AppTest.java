package com.brileno.confcalldialerstd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.GenericHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Each test starts on a phone with the calendar stand-in holding calendar 1, calendar and phone
 * permissions granted as a user would, and MainActivity's refresh flags cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void setUpCalendar() {
        Start.registerCalendar();
        Start.grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Start.addCalendar(1, "Work", "me@example.com");
        MainActivity.eventEntriesNeedRefreshing = false;
        MainActivity.gatewaysNeedRefreshing = false;
        MainActivity.favoritesNeedRefreshing = false;
    }

    protected static String event(String title, int hour, String location, String description) {
        long begin = Start.today(hour, 0);
        return Start.addEvent(1, begin, begin + 3600000, title, location, description);
    }

    protected ActivityController<MainActivity> main;

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /**
     * Back on the main screen after another screen closed.
     */
    protected void resumeMain() {
        main.pause().resume();
    }

    protected static void setting(String key, String value) {
        GenericHelper.setStringPreferenceValue(RuntimeEnvironment.getApplication(), key, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest screen the app started of the given class, or null; every started intent is
     * consumed.
     */
    protected static Intent started(Class<?> screen) {
        return started(screen.getName());
    }

    /**
     * The latest intent the app started for the screen class name or action, or null; every
     * started intent is consumed.
     */
    protected static Intent started(String screenOrAction) {
        Intent found = null;
        for (Intent intent; (intent = Start.startedActivity()) != null; ) {
            String screen = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (found == null && (screenOrAction.equals(screen) || screenOrAction.equals(intent.getAction()))) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * The number of the latest call the app started, or null; every started intent is consumed.
     */
    protected static String dialed() {
        Intent call = started(Intent.ACTION_CALL);
        return call == null ? null : call.getDataString();
    }

    /**
     * The user allows what the screen asked for last, as the system's permission dialog does.
     */
    protected static void allowAsked(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The list's row view at the position, laid out as on a screen.
     */
    protected static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    protected static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    protected static PopupMenu longPressRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    protected static void longPressRow(ListView list, int position, int menuItem) {
        PopupMenu popup = longPressRow(list, position);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
    }

    protected static void addGateway(String name, String phone) {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources());
        db.createTablesIfNotThere();
        db.addBridge(name, phone, "phone-number,,conf-code,#");
    }

    /**
     * Clicks the view that shows the text, as a user taps a button.
     */
    protected static void tap(Activity activity, int text) {
        tap(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
