/*
 * Checks that a fresh MainActivity shows the fragment's views: the city field is present and the
 * Fajr alarm shows off.
 */
package syvodex.aprivate.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheFragmentsViews() {
        // Built without AppDriver.launch, so nothing waits for the first fetch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.etCity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivFajrAlarmOff).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivFajrAlarmOn).getVisibility());
    }
}
