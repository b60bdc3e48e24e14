/*
 * Tests the city search end to end in Robolectric. find types a city, taps Find and settles until
 * the fragment's requests are answered; the tests then read the five labels through labels and the
 * saved values through prefs. They cover a good city, an unknown one, leaving mid-request, an
 * empty city, no network, and a relaunch that restores the saved state.
 */
package syvodex.aprivate.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvodex.aprivate.prayertimes.AppDriver.launch;
import static syvodex.aprivate.prayertimes.AppDriver.settle;
import static syvodex.aprivate.prayertimes.AppDriver.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Finding a city's times, against the stand-in in stubs/aladhan. */
@RunWith(RobolectricTestRunner.class)
public class FindTest {

    /**
     * A label's time part: four spaces, then a two-digit hour, a colon and two-digit minutes, as
     * in "    05:12".
     */
    static final String TIME = "    \\d\\d:\\d\\d";
    /**
     * The five labels joined by newlines, as labels returns them; matches needs the whole string
     * to fit.
     */
    static final String FIVE_TIMES = "Fajr" + TIME + "\nDhuhr" + TIME + "\nAsr" + TIME + "\nMaghrib" + TIME + "\nIsha" + TIME;
    /**
     * Preference keys of the five alarm flags, in the order of AppDriver.PRAYERS.
     */
    static final String[] ALARM_KEYS = {"FajrAlarm", "ZuhrAlarm", "AsrAlarm", "MagrabAlarm", "IshaAlarm"};

    static void find(MainActivity activity, String city) {
        ((EditText) activity.findViewById(R.id.etCity)).setText(city);
        activity.findViewById(R.id.btnFind).performClick();
        settle(activity);
    }

    static String labels(MainActivity activity) {
        String[] labels = new String[AppDriver.PRAYERS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((TextView) view(activity, "tv" + AppDriver.PRAYERS[i])).getText().toString();
        }
        // With every label empty, the join yields "\n\n\n\n", four separators and nothing else.
        return String.join("\n", labels);
    }

    static SharedPreferences prefs() {
        // Opens the preferences file named by the fragment's STARTINGPREF, so tests can read and
        // seed what it saves.
        return RuntimeEnvironment.getApplication().getSharedPreferences(PrayerTimesFragments.STARTINGPREF, Context.MODE_PRIVATE);
    }

    @Test
    public void findShowsTheCitysFiveTimesAndSavesThem() {
        MainActivity activity = launch().get();
        find(activity, "London");
        // London's labels are kept to show that the Makkah search replaces them.
        String london = labels(activity);
        find(activity, "Makkah");

        // The labels are passed as the failure message, so a mismatch shows what was on screen.
        assertTrue(labels(activity), labels(activity).matches(FIVE_TIMES));
        assertNotEquals(london, labels(activity));
        assertEquals("Makkah", prefs().getString("LastPREF", null));
        assertEquals(labels(activity), prefs().getString("widgetText", null));
    }

    @Test
    public void aCityTheServerCannotPlaceShowsTheErrorAndLeavesTheLabels() {
        MainActivity activity = launch().get();
        find(activity, "Nowhereville");

        assertEquals("Error... try again", ShadowToast.getTextOfLatestToast());
        // Labels that are still empty show the failed search wrote nothing to them.
        assertEquals("\n\n\n\n", labels(activity));
    }

    @Test
    public void leavingBeforeTheErrorArrivesDoesNotCrash() {
        ActivityController<MainActivity> app = launch();
        // Taken before the activity is destroyed, because afterwards it can no longer be looked up
        // through the activity.
        PrayerTimesFragments fragment = AppDriver.fragment(app.get());
        ((EditText) app.get().findViewById(R.id.etCity)).setText("Nowhereville");
        app.get().findViewById(R.id.btnFind).performClick();
        app.pause().stop().destroy();
        // Settles through the kept fragment, so the late error is delivered after the activity is
        // gone; reaching the assert without an exception is the crash check.
        settle(fragment);

        assertFalse(AppDriver.pending(fragment.requestQueue));
    }

    @Test
    public void findWithNoCityBeforeAnyFetchAsksForOneAndTurnsEveryAlarmOff() {
        // All five flags are set before launch, so the fragment starts with every alarm on.
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : ALARM_KEYS) {
            editor.putBoolean(key, true);
        }
        editor.commit();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.btnFind).performClick();
        settle(activity);

        assertEquals(activity.getString(R.string.enter_city_name), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < ALARM_KEYS.length; i++) {
            assertFalse(prefs().getBoolean(ALARM_KEYS[i], true));
            assertEquals(View.VISIBLE, view(activity, AppDriver.OFF_ICONS[i]).getVisibility());
            assertEquals(View.GONE, view(activity, AppDriver.ON_ICONS[i]).getVisibility());
        }
    }

    @Test
    public void findWithNoNetworkAsksToCheckTheConnection() {
        MainActivity activity = launch().get();
        // The network is removed after launch, so the first fetch has already run and only the
        // search sees no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        find(activity, "London");

        assertEquals(activity.getString(R.string.check_interent_connection), ShadowToast.getTextOfLatestToast());
        // LastPREF keeps its empty default because the search never saved a city.
        assertEquals("", prefs().getString("LastPREF", ""));
    }

    @Test
    public void relaunchShowsTheSavedCityItsTimesAndTheSavedAlarms() {
        MainActivity activity = launch().get();
        find(activity, "London");
        activity.findViewById(R.id.ivAsrAlarmOff).performClick();

        // A second launch in the same test reads the preferences the first one left, as a restart
        // would.
        MainActivity relaunched = launch().get();
        assertEquals("London", ((EditText) relaunched.findViewById(R.id.etCity)).getText().toString());
        assertTrue(labels(relaunched).matches(FIVE_TIMES));
        assertEquals(View.VISIBLE, relaunched.findViewById(R.id.ivAsrAlarmOn).getVisibility());
        assertEquals(View.VISIBLE, relaunched.findViewById(R.id.ivFajrAlarmOff).getVisibility());
    }
}
