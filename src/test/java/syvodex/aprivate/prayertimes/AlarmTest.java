/*
 * Checks the alarm icons against Robolectric's shadow alarm and notification managers. Each test
 * launches the app, looks up a city through FindTest.find and taps icons by id name from
 * AppDriver. It then reads back the scheduled alarms, the saved alarm flags and the icon
 * visibility. The last test fires a scheduled alarm and inspects the notification that
 * AlarmBroadcat posts.
 */
package syvodex.aprivate.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvodex.aprivate.prayertimes.AppDriver.OFF_ICONS;
import static syvodex.aprivate.prayertimes.AppDriver.ON_ICONS;
import static syvodex.aprivate.prayertimes.AppDriver.launch;
import static syvodex.aprivate.prayertimes.AppDriver.view;
import static syvodex.aprivate.prayertimes.FindTest.ALARM_KEYS;
import static syvodex.aprivate.prayertimes.FindTest.find;
import static syvodex.aprivate.prayertimes.FindTest.prefs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

/** The prayer alarms, after a real fetch from the stand-in in stubs/aladhan. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * A field initializer, so every test method gets a freshly launched activity whose first fetch
     * has already settled, and the shadow below belongs to that activity's alarm manager.
     */
    private final MainActivity activity = launch().get();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

    /** The alarm with this request code (1 Fajr to 5 Isha), or null. */
    private ScheduledAlarm alarm(int requestCode) {
        // Scans the schedule in order and matches on the request code of each alarm's
        // PendingIntent; the first match wins.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void eachOffIconSchedulesItsOwnDailyAlarmAndItsOnIconCancelsIt() {
        find(activity, "London");
        for (int i = 0; i < OFF_ICONS.length; i++) {
            view(activity, OFF_ICONS[i]).performClick();
        }

        assertEquals(5, alarms.getScheduledAlarms().size());
        for (int i = 0; i < OFF_ICONS.length; i++) {
            // Takes the shown time out of a label such as "Fajr    05:12": splitting on four
            // spaces gives "05:12", and splitting that on the colon gives hour 05 and minute 12.
            String[] time = ((TextView) view(activity, "tv" + AppDriver.PRAYERS[i])).getText().toString().split("    ")[1].split(":");
            Calendar expected = Calendar.getInstance();
            expected.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            expected.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            expected.set(Calendar.SECOND, 0);
            // A time that has already passed today is expected tomorrow: at 14:00, a Fajr of 05:12
            // should fire at 05:12 the next day.
            if (expected.before(Calendar.getInstance())) {
                expected.add(Calendar.DATE, 1);
            }
            ScheduledAlarm alarm = alarm(i + 1);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            // Compared in whole seconds, because the expected calendar keeps the milliseconds of
            // the moment it was made.
            assertEquals(expected.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
            assertTrue(prefs().getBoolean(ALARM_KEYS[i], false));
            assertEquals(View.VISIBLE, view(activity, ON_ICONS[i]).getVisibility());
            assertEquals(View.GONE, view(activity, OFF_ICONS[i]).getVisibility());
        }

        for (int i = 0; i < ON_ICONS.length; i++) {
            view(activity, ON_ICONS[i]).performClick();
            assertEquals(null, alarm(i + 1));
            // Each tap removes one alarm, so after the tap at index i there are 5 - (i + 1) = 4 -
            // i left: 4 after Fajr and 0 after Isha.
            assertEquals(4 - i, alarms.getScheduledAlarms().size());
            assertFalse(prefs().getBoolean(ALARM_KEYS[i], true));
            assertEquals(View.VISIBLE, view(activity, OFF_ICONS[i]).getVisibility());
        }
    }

    @Test
    public void anOffIconBeforeAnyFetchSchedulesNothingAndStaysOff() {
        // No find has run yet, so the fragment has no times to schedule against, and the test
        // expects the tap to change nothing.
        view(activity, OFF_ICONS[0]).performClick();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(prefs().getBoolean(ALARM_KEYS[0], false));
        assertEquals(View.VISIBLE, view(activity, OFF_ICONS[0]).getVisibility());
        assertEquals(View.GONE, view(activity, ON_ICONS[0]).getVisibility());
    }

    @Test
    public void findCancelsTheAlarmsItShowsOff() {
        find(activity, "London");
        activity.findViewById(R.id.ivFajrAlarmOff).performClick();
        // The second find of the same city must drop the Fajr alarm that the tap before it set.
        find(activity, "London");

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aFiredAlarmPostsTheNotificationWithTheAlarmSound() {
        find(activity, "London");
        activity.findViewById(R.id.ivIshaAlarmOff).performClick();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing only sends the alarm's intent; idling the main looper lets the receiver run and
        // post its notification before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // AlarmBroadcat posts under id 0, so the first notification is the one from this alarm.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getString(R.string.time_for_prayer), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), notification.sound);
    }
}
