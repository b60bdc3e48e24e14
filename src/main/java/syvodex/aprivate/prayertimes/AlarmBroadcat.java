package syvodex.aprivate.prayertimes;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the daily prayer alarms that PrayerTimesFragments schedules, and alerts the user with a
 * notification that sounds the default alarm sound.
 */
public class AlarmBroadcat extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.alarm_on)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.time_for_prayer))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every alarm posts under id 0, so a later prayer's notification replaces one still
        // showing instead of adding a second.
        notificationManager.notify(0, builder.build());
    }
}
