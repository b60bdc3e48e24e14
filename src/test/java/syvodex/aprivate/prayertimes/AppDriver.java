/*
 * Runs the app in Robolectric from a script of actions and prints the screen after each step, and
 * also holds helpers the tests share. launch builds and resumes MainActivity. settle then pumps
 * the main looper until pending reports no unfinished request in the fragment's Volley queue. view
 * resolves views by id name, and show prints the city, the labels, the icon state, the latest
 * toast and the notifications. The three arrays are parallel, from index 0 Fajr to 4 Isha.
 */
package syvodex.aprivate.prayertimes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part, touch and screen, for the README's start command: runs the app in
 * Robolectric and takes the user's actions from the "app.actions" property, one a line. Not a
 * test; the tests share its launch and settle.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriver {

    /**
     * Each name is appended to "tv" to form a label's view id, such as "tvDuhr", even where the
     * label text spells the prayer differently.
     */
    static final String[] PRAYERS = {"Fajr", "Duhr", "Asr", "Maghrib", "Isha"};
    static final String[] ON_ICONS = {"ivFajrAlarmOn", "ivDuhrAlarmOn", "ivAsrAlarmOn", "ivMagribAlarmOn", "ivIshaAlarmOn"};
    static final String[] OFF_ICONS = {"ivFajrAlarmOff", "ivDuhrAlarmOff", "ivAsrAlarmOff", "ivMaghribAlarmOff", "ivIshaAlarmOff"};

    @Test
    public void run() {
        ActivityController<MainActivity> app = launch();
        show("start", app.get());
        // Each line of the property is one action; an unset property gives a single empty line,
        // which is skipped.
        for (String action : System.getProperty("app.actions", "").split("\n")) {
            // Splitting into at most three words keeps the spaces inside typed text, so "type
            // etCity New York" types "New York".
            String[] words = action.trim().split(" ", 3);
            if (words[0].equals("type")) {
                ((EditText) view(app.get(), words[1])).setText(words.length > 2 ? words[2] : "");
            } else if (words[0].equals("tap")) {
                view(app.get(), words[1]).performClick();
            } else if (words[0].equals("relaunch")) {
                app.pause().stop().destroy();
                app = launch();
            } else if (words[0].equals("fire")) {
                AlarmManager alarmManager = (AlarmManager) app.get().getSystemService(Context.ALARM_SERVICE);
                ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarmManager).peekNextScheduledAlarm();
                // With nothing scheduled, the action does nothing but is still settled and
                // printed.
                if (next != null) {
                    shadowOf(alarmManager).fireAlarm(next);
                }
            } else if (!words[0].isEmpty()) {
                throw new IllegalArgumentException("Unknown action: " + action);
            } else {
                // Blank lines are neither settled nor printed.
                continue;
            }
            settle(app.get());
            show(action, app.get());
        }
    }

    /** Opens the app as its launcher does, and lets the first fetch finish. */
    static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // before the wait begins.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        settle(app.get());
        return app;
    }

    /** Runs the main looper until the fragment's requests are answered, ten seconds at most. */
    static void settle(MainActivity activity) {
        settle(fragment(activity));
    }

    /**
     * MainActivity adds the fragment to android.R.id.content, so it is found by that container id.
     */
    static PrayerTimesFragments fragment(MainActivity activity) {
        return (PrayerTimesFragments) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static void settle(PrayerTimesFragments fragment) {
        // Hitting the deadline ends the wait without failing, so a request that never answers
        // leaves the caller with the screen as it stands after ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        // Volley answers from its own threads and posts results to the main looper, so the loop
        // sleeps briefly and idles again until no request remains; a null queue means no request
        // has been made yet.
        while (fragment.requestQueue != null && pending(fragment.requestQueue) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean pending(RequestQueue queue) {
        // A one-element array, because the lambda can only write through an effectively final
        // local.
        final boolean[] found = {false};
        // The filter sees every unfinished request and cancels none.
        queue.cancelAll(request -> {
            found[0] = true;
            return false;
        });
        return found[0];
    }

    static View view(MainActivity activity, String idName) {
        // getIdentifier returns 0 for an unknown name, which matches no view.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    static void show(String action, MainActivity activity) {
        System.out.println("> " + action);
        System.out.println("  city: " + ((EditText) view(activity, "etCity")).getText());
        for (int i = 0; i < PRAYERS.length; i++) {
            String label = ((TextView) view(activity, "tv" + PRAYERS[i])).getText().toString();
            // Both checks append, so the icon reads "On", "Off", "OnOff" or empty, depending on
            // which icons are visible.
            String alarm = view(activity, ON_ICONS[i]).getVisibility() == View.VISIBLE ? "On" : "";
            alarm += view(activity, OFF_ICONS[i]).getVisibility() == View.VISIBLE ? "Off" : "";
            System.out.println("  " + PRAYERS[i] + " label: [" + label + "] alarm icon: " + alarm);
        }
        System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
