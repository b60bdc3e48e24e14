package syvodex.aprivate.prayertimes;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher activity: hosts PrayerTimesFragments as its whole content.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restart the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // The fragment fills android.R.id.content, and the tests find it again by that same
            // id.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PrayerTimesFragments())
                    .commit();
        }
    }
}
