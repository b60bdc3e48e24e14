/*
 * Shows five daily prayer times for a city the user types, fetched as JSON with Volley, and lets
 * the user arm or disarm a daily repeating alarm for each one. The SharedPreferences file named by
 * STARTINGPREF is the shared state: it holds the last searched city, five alarm flags and a widget
 * text string. onActivityCreated reads that file to restore the icons and refetch, and each click
 * handler writes its change back. volleyJsonFetching fills hashMap with the time strings that the
 * Off-icon handlers later parse, so an alarm can only be armed after a successful fetch. Each
 * prayer has a fixed request code from 1 to 5 that ties its schedule call and its cancel call to
 * the same PendingIntent.
 */
package syvodex.aprivate.prayertimes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle order matters: onCreate makes the time map, onCreateView binds the views, and
 * onActivityCreated reads the bound views while restoring state and wiring every listener.
 */
public class PrayerTimesFragments extends Fragment {


    EditText etCityName;
    Button btnFind;
    TextView tvFajr, tvDuhr, tvAsr, tvMagrib, tvIsha;
    /**
     * Each prayer has an On icon and an Off icon. The visible one shows whether that prayer's
     * alarm flag is set, and a tap on it runs the arm or disarm handler for that prayer.
     */
    ImageView ivFajrAlarmOn, ivFajrAlarmOff;
    ImageView ivDuhrAlarmOn, ivDuhrAlarmOff;
    ImageView ivAsrAlarmOn, ivAsrAlarmOff;
    ImageView ivMagribAlarmOn, ivMagribAlarmOff;
    ImageView ivIshaAlarmOn, ivIshaAlarmOff;
    /**
     * Holds the city from preferences or from the text field. An empty string means no city, and
     * in that case no fetch is made.
     */
    String cityName;
    SharedPreferences startingPrefs;
    /**
     * Name of the private preferences file. It stores the "LastPREF" city, the five alarm flags
     * and "widgetText".
     */
    public static final String STARTINGPREF = "startingPrefs";
    /**
     * Created lazily on the first fetch and reused by later fetches.
     */
    RequestQueue requestQueue;
    /**
     * Raw map from timing names in the response, such as "Fajr" and "Dhuhr", to their values as
     * returned. "Midnight" is excluded. It stays empty until the first successful response, and
     * the Off handlers check for exactly that.
     */
    HashMap hashMap;
    /**
     * In-memory copies of the alarm flags. They are mirrored in preferences under FajrAlarm,
     * ZuhrAlarm, AsrAlarm, MagrabAlarm and IshaAlarm; note the spellings of the Dhuhr and Maghrib
     * keys.
     */
    boolean fajrAlarmOn, zhrAlarmOn, asrAlarmOn, magrabAlarmOn, ishaAlarmOn;

    /**
     * onButtonPressed forwards to this listener only when it is set, and onDetach clears it.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance rather than per view, so times that were already
        // fetched stay available if only the view is rebuilt.
        hashMap = new HashMap();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_prayer_times_fragments, container, false);
        // Every view field must be bound here, because onActivityCreated dereferences all of them
        // without null checks.
        etCityName = (EditText) view.findViewById(R.id.etCity);
        btnFind = (Button) view.findViewById(R.id.btnFind);
        tvFajr = (TextView) view.findViewById(R.id.tvFajr);
        tvDuhr = (TextView) view.findViewById(R.id.tvDuhr);
        tvAsr = (TextView) view.findViewById(R.id.tvAsr);
        tvMagrib = (TextView) view.findViewById(R.id.tvMaghrib);
        tvIsha = (TextView) view.findViewById(R.id.tvIsha);

        ivFajrAlarmOn = (ImageView) view.findViewById(R.id.ivFajrAlarmOn);
        ivFajrAlarmOff = (ImageView) view.findViewById(R.id.ivFajrAlarmOff);

        ivDuhrAlarmOn = (ImageView) view.findViewById(R.id.ivDuhrAlarmOn);
        ivDuhrAlarmOff = (ImageView) view.findViewById(R.id.ivDuhrAlarmOff);

        ivAsrAlarmOn = (ImageView) view.findViewById(R.id.ivAsrAlarmOn);
        ivAsrAlarmOff = (ImageView) view.findViewById(R.id.ivAsrAlarmOff);

        ivMagribAlarmOn = (ImageView) view.findViewById(R.id.ivMagribAlarmOn);
        ivMagribAlarmOff = (ImageView) view.findViewById(R.id.ivMaghribAlarmOff);

        ivIshaAlarmOn = (ImageView) view.findViewById(R.id.ivIshaAlarmOn);
        ivIshaAlarmOff = (ImageView) view.findViewById(R.id.ivIshaAlarmOff);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Private mode limits the file to this app. The same file name is used by every read and
        // write in the class.
        startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
        // The "" default means no saved city, so the automatic fetch below is skipped on first
        // use.
        cityName = startingPrefs.getString("LastPREF", "");

        // All flags default to false, so a fresh install shows every Off icon.
        fajrAlarmOn = startingPrefs.getBoolean("FajrAlarm", false);
        zhrAlarmOn = startingPrefs.getBoolean("ZuhrAlarm", false);
        asrAlarmOn = startingPrefs.getBoolean("AsrAlarm", false);
        magrabAlarmOn = startingPrefs.getBoolean("MagrabAlarm", false);
        ishaAlarmOn = startingPrefs.getBoolean("IshaAlarm", false);

        // Only the icons are restored from the flags. Any alarms already registered with
        // AlarmManager are left as they are and are not rescheduled here.
        if (fajrAlarmOn) {
            ivFajrAlarmOn.setVisibility(View.VISIBLE);
            ivFajrAlarmOff.setVisibility(View.GONE);
        } else {
            ivFajrAlarmOn.setVisibility(View.GONE);
            ivFajrAlarmOff.setVisibility(View.VISIBLE);
        }
        if (zhrAlarmOn) {
            ivDuhrAlarmOn.setVisibility(View.VISIBLE);
            ivDuhrAlarmOff.setVisibility(View.GONE);
        } else {
            ivDuhrAlarmOn.setVisibility(View.GONE);
            ivDuhrAlarmOff.setVisibility(View.VISIBLE);
        }
        if (asrAlarmOn) {
            ivAsrAlarmOn.setVisibility(View.VISIBLE);
            ivAsrAlarmOff.setVisibility(View.GONE);
        } else {
            ivAsrAlarmOn.setVisibility(View.GONE);
            ivAsrAlarmOff.setVisibility(View.VISIBLE);
        }
        if (magrabAlarmOn) {
            ivMagribAlarmOn.setVisibility(View.VISIBLE);
            ivMagribAlarmOff.setVisibility(View.GONE);
        } else {
            ivMagribAlarmOn.setVisibility(View.GONE);
            ivMagribAlarmOff.setVisibility(View.VISIBLE);
        }
        if (ishaAlarmOn) {
            ivIshaAlarmOn.setVisibility(View.VISIBLE);
            ivIshaAlarmOff.setVisibility(View.GONE);
        } else {
            ivIshaAlarmOn.setVisibility(View.GONE);
            ivIshaAlarmOff.setVisibility(View.VISIBLE);
        }

        // Refetches the saved city only when a network is available. The text field is filled only
        // in the online branch, so offline it stays empty and only a toast is shown.
        if (!cityName.equals("")) {
            if (online()) {
                etCityName.setText(cityName);
                volleyJsonFetching(cityName);
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.check_interent_connection), Toast.LENGTH_SHORT).show();
            }
        }


        // Find runs a search and then resets every alarm, whatever the outcome of the search.
        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is not trimmed, so input made only of spaces counts as a city and is
                // sent.
                cityName = etCityName.getText().toString();

                if (cityName.equals("")) {
                    Toast.makeText(getContext(), getResources().getString(R.string.enter_city_name), Toast.LENGTH_SHORT).show();
                } else {
                    // The city is saved as soon as the request is queued, not when it succeeds. A
                    // name the server rejects is still saved and fetched again on the next start.
                    if (online()) {
                        volleyJsonFetching(cityName);
                        startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = startingPrefs.edit();
                        editor.putString("LastPREF", cityName);
                        editor.apply();
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.check_interent_connection), Toast.LENGTH_SHORT).show();
                    }
                }

                // Any press of Find, even with an empty city or while offline, marks all five
                // alarms as off, cancels them and persists that below.
                fajrAlarmOn = zhrAlarmOn = asrAlarmOn = magrabAlarmOn = ishaAlarmOn = false;

                ivFajrAlarmOn.setVisibility(View.GONE);
                ivFajrAlarmOff.setVisibility(View.VISIBLE);
                ivDuhrAlarmOn.setVisibility(View.GONE);
                ivDuhrAlarmOff.setVisibility(View.VISIBLE);
                ivAsrAlarmOn.setVisibility(View.GONE);
                ivAsrAlarmOff.setVisibility(View.VISIBLE);
                ivMagribAlarmOn.setVisibility(View.GONE);
                ivMagribAlarmOff.setVisibility(View.VISIBLE);
                ivIshaAlarmOn.setVisibility(View.GONE);
                ivIshaAlarmOff.setVisibility(View.VISIBLE);

                // The alarms are cancelled with the same intent and request codes (1 to 5) as the
                // On icons' cancel.
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // Request codes 1 to 5 match Fajr, Dhuhr, Asr, Maghrib and Isha. With the same
                // AlarmBroadcat intent, each cancel matches the PendingIntent its arm handler
                // registered.
                for (int requestCode = 1; requestCode <= 5; requestCode++) {
                    alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), requestCode, new Intent(getActivity(), AlarmBroadcat.class), 0));
                }

                // All five flags are false at this point, so this write clears every stored alarm
                // state in one apply.
                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();

                editor.putBoolean("FajrAlarm", fajrAlarmOn);
                editor.putBoolean("ZuhrAlarm", zhrAlarmOn);
                editor.putBoolean("AsrAlarm", asrAlarmOn);
                editor.putBoolean("MagrabAlarm", magrabAlarmOn);
                editor.putBoolean("IshaAlarm", ishaAlarmOn);

                editor.apply();

                // The clicked button's window token is used to dismiss the keyboard opened by the
                // city field.
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });


        // Arms the Fajr alarm from the last fetched Fajr time, then persists the flag.
        ivFajrAlarmOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before any fetch there is no time to schedule, so the alarm stays off.
                if (hashMap.get("Fajr") == null) {
                    return;
                }
                ivFajrAlarmOff.setVisibility(ivFajrAlarmOff.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ivFajrAlarmOn.setVisibility(View.VISIBLE);
                fajrAlarmOn = true;

                // Expects an "HH:mm" value. For example, "05:12" splits into hour 5 and minute 12.
                String[] fajrTime = hashMap.get("Fajr").toString().split(":");
                int fajrhour = Integer.parseInt(fajrTime[0]);
                int fajrmin = Integer.parseInt(fajrTime[1]);

                Calendar cal = Calendar.getInstance();
                // Puts the time on today's date with seconds set to zero, keeping the current
                // year, month and day.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), fajrhour, fajrmin, 0);

                // If that moment has already passed it moves to tomorrow. For example, at 06:00 a
                // Fajr time of 05:12 is set to 05:12 the next day, while at 04:00 it stays today.
                if (cal.before(Calendar.getInstance())) {
                    cal.add(Calendar.DATE, 1);
                }

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                // Request code 1 identifies Fajr. The On handler builds the same intent with the
                // same code, so its cancel call finds this alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 1, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

                // RTC_WAKEUP fires on wall-clock time even when the device is asleep. After the
                // first trigger it repeats every INTERVAL_DAY at the same clock time, based on the
                // time fetched now.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                // Writes only this prayer's flag, so the other stored flags are untouched.
                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("FajrAlarm", fajrAlarmOn);
                editor.apply();

            }
        });


        // Disarming needs no fetched time, because it only cancels the PendingIntent with request
        // code 1. It works even before any fetch.
        ivFajrAlarmOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivFajrAlarmOff.setVisibility(View.VISIBLE);
                ivFajrAlarmOn.setVisibility(ivFajrAlarmOn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                fajrAlarmOn = false;

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 1, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("FajrAlarm", fajrAlarmOn);
                editor.apply();
            }
        });


        ivDuhrAlarmOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as Fajr, using the response key "Dhuhr", request code 2 and the
                // preference key "ZuhrAlarm".
                if (hashMap.get("Dhuhr") == null) {
                    return;
                }
                ivDuhrAlarmOff.setVisibility(ivDuhrAlarmOff.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ivDuhrAlarmOn.setVisibility(View.VISIBLE);
                zhrAlarmOn = true;

                String[] dhuhrTime = hashMap.get("Dhuhr").toString().split(":");
                int dhuhrhour = Integer.parseInt(dhuhrTime[0]);
                int dhuhrmin = Integer.parseInt(dhuhrTime[1]);

                Calendar cal = Calendar.getInstance();
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), dhuhrhour, dhuhrmin, 0);

                if (cal.before(Calendar.getInstance())) {
                    cal.add(Calendar.DATE, 1);
                }

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                // Code 2 must match the one used by the Dhuhr On handler and by the loop in Find.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 2, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("ZuhrAlarm", zhrAlarmOn);
                editor.apply();
            }
        });

        // Cancels the Dhuhr alarm through request code 2 and stores false under "ZuhrAlarm".
        ivDuhrAlarmOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivDuhrAlarmOff.setVisibility(View.VISIBLE);
                ivDuhrAlarmOn.setVisibility(ivDuhrAlarmOn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                zhrAlarmOn = false;

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 2, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("ZuhrAlarm", zhrAlarmOn);
                editor.apply();
            }
        });


        ivAsrAlarmOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as Fajr, using the key "Asr", request code 3 and the preference key
                // "AsrAlarm".
                if (hashMap.get("Asr") == null) {
                    return;
                }
                ivAsrAlarmOff.setVisibility(ivAsrAlarmOff.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ivAsrAlarmOn.setVisibility(View.VISIBLE);
                asrAlarmOn = true;

                String[] asrTime = hashMap.get("Asr").toString().split(":");
                int asrhour = Integer.parseInt(asrTime[0]);
                int asrmin = Integer.parseInt(asrTime[1]);

                Calendar cal = Calendar.getInstance();
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), asrhour, asrmin, 0);

                if (cal.before(Calendar.getInstance())) {
                    cal.add(Calendar.DATE, 1);
                }

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                // Code 3 pairs this schedule with the Asr cancel call.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 3, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("AsrAlarm", asrAlarmOn);
                editor.apply();
            }
        });

        // Cancels the Asr alarm through request code 3 and persists the cleared flag.
        ivAsrAlarmOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivAsrAlarmOff.setVisibility(View.VISIBLE);
                ivAsrAlarmOn.setVisibility(ivAsrAlarmOn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                asrAlarmOn = false;

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 3, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("AsrAlarm", asrAlarmOn);
                editor.apply();
            }
        });


        ivMagribAlarmOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as Fajr, using the key "Maghrib", request code 4 and the preference
                // key "MagrabAlarm".
                if (hashMap.get("Maghrib") == null) {
                    return;
                }
                ivMagribAlarmOff.setVisibility(ivMagribAlarmOff.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ivMagribAlarmOn.setVisibility(View.VISIBLE);
                magrabAlarmOn = true;

                String[] maghribTime = hashMap.get("Maghrib").toString().split(":");
                int maghribhour = Integer.parseInt(maghribTime[0]);
                int maghribmin = Integer.parseInt(maghribTime[1]);

                Calendar cal = Calendar.getInstance();
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), maghribhour, maghribmin, 0);

                if (cal.before(Calendar.getInstance())) {
                    cal.add(Calendar.DATE, 1);
                }

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                // Code 4 pairs this schedule with the Maghrib cancel call.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 4, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("MagrabAlarm", magrabAlarmOn);
                editor.apply();
            }
        });

        // Cancels the Maghrib alarm through request code 4 and stores false under "MagrabAlarm".
        ivMagribAlarmOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivMagribAlarmOff.setVisibility(View.VISIBLE);
                ivMagribAlarmOn.setVisibility(ivMagribAlarmOn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                magrabAlarmOn = false;

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 4, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("MagrabAlarm", magrabAlarmOn);
                editor.apply();
            }
        });


        ivIshaAlarmOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as Fajr, using the key "Isha", request code 5 and the preference key
                // "IshaAlarm".
                if (hashMap.get("Isha") == null) {
                    return;
                }
                ivIshaAlarmOff.setVisibility(ivIshaAlarmOff.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ivIshaAlarmOn.setVisibility(View.VISIBLE);
                ishaAlarmOn = true;

                String[] ishaTime = hashMap.get("Isha").toString().split(":");
                int ishahour = Integer.parseInt(ishaTime[0]);
                int ishamin = Integer.parseInt(ishaTime[1]);

                Calendar cal = Calendar.getInstance();
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), ishahour, ishamin, 0);

                if (cal.before(Calendar.getInstance())) {
                    cal.add(Calendar.DATE, 1);
                }

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                // Code 5 pairs this schedule with the Isha cancel call.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 5, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("IshaAlarm", ishaAlarmOn);
                editor.apply();

            }
        });

        // Cancels the Isha alarm through request code 5 and persists the cleared flag.
        ivIshaAlarmOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivIshaAlarmOff.setVisibility(View.VISIBLE);
                ivIshaAlarmOn.setVisibility(ivIshaAlarmOn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ishaAlarmOn = false;

                Intent intent = new Intent(getActivity(), AlarmBroadcat.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 5, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                startingPrefs = getActivity().getSharedPreferences(STARTINGPREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = startingPrefs.edit();
                editor.putBoolean("IshaAlarm", ishaAlarmOn);
                editor.apply();
            }
        });



    }

    /**
     * Queues an asynchronous GET for the given city and returns at once. The labels, hashMap and
     * "widgetText" change later, inside the response callback.
     */
    public void volleyJsonFetching(String cityName) {

        // Uri.encode escapes the city so spaces and other reserved characters survive in the
        // query. For example, "New York" becomes "New%20York". The method parameter is fixed.
        String jsonURL = "http://api.aladhan.com/timingsByAddress?address=" + Uri.encode(cityName) + "&method=2";


        // One queue per fragment, created on the first call and reused by later ones.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        // No request body is sent. Volley delivers both callbacks on the main thread, so they can
        // update views directly.
        JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.GET, jsonURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // The response must contain a "data" object holding a "timings" object. If
                    // either is missing, a JSONException is thrown and handled by the outer catch.
                    JSONObject root = response.getJSONObject("data");
                    JSONObject obj = root.getJSONObject("timings");
                    Iterator<String> itr = obj.keys();

                    // Each key overwrites any earlier entry with the same name, so a new city
                    // replaces the previous city's times.
                    while (itr.hasNext()) {
                        String key = itr.next();
                        // The value stays 0 if reading it fails; a toast reports this and the loop
                        // continues.
                        Object value = 0;
                        try {
                            value = obj.get(key);
                        } catch (JSONException e) {
                            Toast.makeText(getContext(), "Error... try again", Toast.LENGTH_LONG).show();
                        }

                        // "Midnight" is left out of the map; every other timing key is stored.
                        if (!key.equals("Midnight")) {
                            hashMap.put(key, value);
                        }

                    }

                    // Each label is the name, four spaces and the time, for example "Fajr
                    // 05:12".
                    tvFajr.setText("Fajr    " + hashMap.get("Fajr").toString());
                    tvDuhr.setText("Dhuhr    " + hashMap.get("Dhuhr").toString());
                    tvAsr.setText("Asr    " + hashMap.get("Asr").toString());
                    tvMagrib.setText("Maghrib    " + hashMap.get("Maghrib").toString());
                    tvIsha.setText("Isha    " + hashMap.get("Isha").toString());

                    // The same five lines, joined by newlines, are stored under "widgetText" for
                    // code outside this fragment to read. It is written only when parsing gets
                    // this far.
                    String widgetText = "Fajr    " + hashMap.get("Fajr").toString()
                            + "\nDhuhr    " + hashMap.get("Dhuhr").toString()
                            + "\nAsr    " + hashMap.get("Asr").toString()
                            + "\nMaghrib    " + hashMap.get("Maghrib").toString()
                            + "\nIsha    " + hashMap.get("Isha").toString();
                    // Uses the startingPrefs set in onActivityCreated, which always runs before
                    // any fetch is started.
                    SharedPreferences.Editor editor = startingPrefs.edit();
                    editor.putString("widgetText", widgetText);
                    editor.apply();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // The context is null once the fragment is detached, so the toast is skipped
                    // when a late failure arrives after the user has left.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Error... try again", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network, HTTP or parse failures all lead here. hashMap and the labels are left
                // unchanged. No toast once the user has left the screen, as there is no context.
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Error... try again", Toast.LENGTH_LONG).show();
                }

            }
        });

        // Adding to the queue starts the request. Repeated Find presses each queue their own
        // request, and responses are applied as they arrive.
        requestQueue.add(obreq);

    }

    /**
     * Returns true when an active network is connected or still connecting. A request made while
     * connecting can still fail and end in the error listener.
     */
    private boolean online() {
        //chech online
        ConnectivityManager con = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = con.getActiveNetworkInfo();
        return (info != null && info.isConnectedOrConnecting());
    }

    /**
     * Does nothing while mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Only calls super. mListener is not assigned here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops onButtonPressed from calling into an activity the fragment
        // has left.
        mListener = null;
    }

    /**
     * Callback through which the fragment passes a Uri to whatever implements it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
