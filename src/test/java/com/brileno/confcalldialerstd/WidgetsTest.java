/*
 * Drives the app's widgets, reminder notifications and join-call screens through Robolectric, on
 * the calendar, permissions and cleared refresh flags that AppTest sets before each test. Each
 * test seeds calendar events with AppTest.event or eventInMinutes, then builds a widget, service
 * or screen and checks what it leaves behind: notifications, toasts, scheduled alarms, widget
 * reloads or the intents it started. Started intents are read through AppTest.started and dialed,
 * which consume them, or one at a time through Start.startedActivity. The second test reads them
 * one at a time, so each button's click must start exactly the screen checked right after it.
 */
package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixneria.ccd.GenericHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class WidgetsTest extends AppTest {

    /**
     * An event that started ten minutes ago, or starts in the given minutes.
     */
    private static String eventInMinutes(String title, int minutes) {
        // A negative count puts the start in the past. For example, -10 gives an event that began
        // ten minutes ago and, lasting 30 minutes, is still running.
        long begin = System.currentTimeMillis() + minutes * 60000L;
        // The code ends in the title's length, so each event's code can be told apart: "Standup"
        // (7 letters) gives 123457 and "Review" (6 letters) gives 123456.
        return Start.addEvent(1, begin, begin + 1800000, title, "Conference code: 12345" + title.length(), "");
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    @Test
    public void remindersArePostedOnceEachWithACallActionForItsOwnEvent() {
        eventInMinutes("Standup", 2);
        eventInMinutes("Review", 3);
        startMain();
        assertEquals(NotificationCheckService.class.getName(), shadowOf(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        ServiceController<NotificationCheckService> service = Robolectric.buildService(NotificationCheckService.class).create();

        service.startCommand(0, 1);
        service.startCommand(0, 2);

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        for (Notification reminder : shadowOf(notifications).getAllNotifications()) {
            // Each reminder's first action must be titled "Call" and must open CallActivity with
            // the code of its own event. That code is rebuilt from the length of the
            // notification's title, as eventInMinutes built it.
            assertEquals("Call", reminder.actions[0].title.toString());
            Intent call = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
            assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
            assertEquals("12345" + reminder.extras.getString(Notification.EXTRA_TITLE).length(), call.getStringExtra("confCode"));
        }
    }

    @Test
    public void fullWidgetListsTodaysEventsAndItsButtonsOpenTheirScreens() {
        event("Sync", 9, "Conference code: 123456", "");
        int widget = widgets().createWidget(WidgetFullProvider.class, R.layout.widget_full);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetFullService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        factory.onCreate();

        // The row is inflated before any button is clicked, so the row check does not depend on
        // which screens the clicks start.
        TextView code = factory.getViewAt(0).apply(app(), null).findViewById(R.id.confCodeText);
        widgets().getViewFor(widget).findViewById(R.id.widgetFullButtonMyConferenceCall).performClick();

        assertEquals(1, factory.getCount());
        assertEquals("Code: 123456", code.getText().toString());
        assertEquals(MyConfCallActivity.class.getName(), Start.startedActivity().getComponent().getClassName());
        widgets().getViewFor(widget).findViewById(R.id.widgetFullButtonRefresh).performClick();
        assertEquals(WidgetFullRefreshActivity.class.getName(), Start.startedActivity().getComponent().getClassName());
    }

    /**
     * The widget host's side of a reload: the ids it was told to reload.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowReloadedWidgets extends ShadowAppWidgetManager {
        static final List<Integer> reloaded = new ArrayList<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            for (int id : appWidgetIds) {
                reloaded.add(id);
            }
        }
    }

    @Test
    @Config(shadows = ShadowReloadedWidgets.class)
    public void refreshAlarmReloadsEveryFullWidget() {
        // The list is static and outlives each test, so it is emptied before the widgets are
        // placed.
        ShadowReloadedWidgets.reloaded.clear();
        int[] placed = widgets().createWidgets(WidgetFullProvider.class, R.layout.widget_full, 2);

        // A single start of WidgetFullService must reload both placed widgets, and in the order
        // they were placed.
        Robolectric.buildService(WidgetFullService.class).create().startCommand(0, 1);

        assertEquals(List.of(placed[0], placed[1]), ShadowReloadedWidgets.reloaded);
    }

    @Test
    public void withoutCalendarPermissionTheWidgetsShowNoCall() {
        eventInMinutes("Standup", -10);
        GenericHelper.setBooleanPreferenceValue(app(), "show_only_recognized", true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
        // No widget id is passed, because this check only needs the row count.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetFullService.class).create().get()
                .onGetViewFactory(new Intent());

        factory.onCreate();
        open(JoinCurrentCallActivity.class, new Intent());

        assertEquals(0, factory.getCount());
        assertEquals(app().getString(R.string.widget_my_conf_call_join_no_call), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingTheLastFullWidgetCancelsItsRefreshAlarm() {
        widgets().createWidget(WidgetFullProvider.class, R.layout.widget_full);

        // Sends the same broadcast the system sends when the last widget of this provider is
        // removed. idle then runs the provider on the main looper.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app(), WidgetFullProvider.class));
        idle();

        // No alarm may still target WidgetFullService. If no alarms are left at all, the loop
        // checks nothing and the test passes.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertNotEquals(WidgetFullService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void fullWidgetRowTapCallsTheCode() {
        // A widget row tap that carries a code must forward that same code to CallActivity.
        open(WidgetFullClickHandler.class, new Intent().putExtra("confCode", "123456").putExtra(WidgetFullClickHandler.EVENT_ID, "1"));

        assertEquals("123456", started(CallActivity.class).getStringExtra("confCode"));
    }

    @Test
    public void myConferenceCallWidgetsOpenTheirScreens() {
        int widget = widgets().createWidget(WidgetMyConferenceCallProvider.class, R.layout.widget_my_conference_call);
        int small = widgets().createWidget(WidgetMyConferenceCallSmallProvider.class, R.layout.widget_my_conference_call_small);

        widgets().getViewFor(widget).findViewById(R.id.btnMyConferenceCall).performClick();
        assertEquals(MyConfCallActivity.class.getName(), Start.startedActivity().getComponent().getClassName());
        widgets().getViewFor(small).findViewById(R.id.btnCurrentConfCall).performClick();
        assertEquals(JoinCurrentCallActivity.class.getName(), Start.startedActivity().getComponent().getClassName());
    }

    @Test
    public void joinCurrentCallWithNoEventShowsTheToast() {
        open(JoinCurrentCallActivity.class, new Intent());

        assertEquals(app().getString(R.string.widget_my_conf_call_join_no_call), ShadowToast.getTextOfLatestToast());
        assertNull(started(CallActivity.class));
    }

    @Test
    public void joinCurrentCallWithOneEventCallsIt() {
        eventInMinutes("Standup", -10);

        open(JoinCurrentCallActivity.class, new Intent());

        assertEquals("123457", started(CallActivity.class).getStringExtra("confCode"));
    }

    @Test
    public void joinCurrentCallDialsANumberOnlyEventOnceCallingIsAllowed() {
        long begin = System.currentTimeMillis() - 600000;
        Start.addEvent(1, begin, begin + 1800000, "Standup", "+15551234567", "");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        JoinCurrentCallActivity join = open(JoinCurrentCallActivity.class, new Intent());
        assertFalse(join.isFinishing());

        allowAsked(join);

        assertEquals("tel:+15551234567", dialed());
        assertTrue(join.isFinishing());
    }

    @Test
    public void joinCurrentCallWithTwoEventsLetsThePick() {
        eventInMinutes("Standup", -10);
        eventInMinutes("Review", 2);
        JoinCurrentCallActivity pick = open(JoinCurrentCallActivity.class, new Intent());

        tapRow(pick.findViewById(R.id.eventList), 1);

        assertEquals("123456", started(CallActivity.class).getStringExtra("confCode"));
    }

    @Test
    public void joinCallWithIdCallsTheEvent() {
        String id = event("Sync", 9, "Conference code: 123456", "");

        open(JoinCallWithIdActivity.class, new Intent().putExtra(JoinCallWithIdActivity.EXTRA_EVENT_ID, id));

        assertEquals("123456", started(CallActivity.class).getStringExtra("confCode"));
    }

    @Test
    public void joinCallWithoutIdShowsTheToast() {
        open(JoinCallWithIdActivity.class, new Intent());

        assertEquals(app().getString(R.string.cannot_find_event_id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullWidgetRowWithoutCodeShowsTheTipUntilNeverAgain() {
        Intent rowTap = new Intent().putExtra("confCode", "").putExtra(WidgetFullClickHandler.EVENT_ID, "7");
        Uri event = Uri.parse("content://com.android.calendar/events/7");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, event), new ResolveInfo());

        // The first tap opens the tip screen, which is then built from the intent the tap started.
        // Choosing "never again" must open the event in the calendar.
        open(WidgetFullClickHandler.class, rowTap);
        NoConferenceCodeTipActivity tip = open(NoConferenceCodeTipActivity.class, started(NoConferenceCodeTipActivity.class));
        tip.findViewById(R.id.btnOkNeverAgain).performClick();
        assertEquals(event, started(Intent.ACTION_VIEW).getData());

        // After "never again", a second tap on the same row must again end on the event's calendar
        // view.
        open(WidgetFullClickHandler.class, rowTap);
        assertEquals(event, started(Intent.ACTION_VIEW).getData());
    }
}
