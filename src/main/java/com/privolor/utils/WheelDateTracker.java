package com.privolor.utils;

import android.content.Context;

import com.privolor.helper.MultiprocessPreferences;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps a daily spin count in multiprocess preferences. "last_date" drives the per-day reset of
 * the counter, and "last_date_wheel" drives the 24-hour expiry.
 */
public class WheelDateTracker {
    private MultiprocessPreferences.PreferenceReader prefs;
    CooldownCounter cooldown;

    public WheelDateTracker(Context context, String pack) {
        prefs = MultiprocessPreferences.readerFor(context, pack);
        cooldown = new CooldownCounter(context, pack);
    }

    public void markWheelSpun() {
        MultiprocessPreferences.PreferenceWriter editor = prefs.edit();
        long currentDate = System.currentTimeMillis();
        editor.putLong("last_date_wheel", currentDate);
        editor.commit();
    }

    /**
     * On the first call of a new calendar day, this resets the counter, records now and returns 0.
     * Otherwise it returns the stored count. With no stored date, now is the default, which counts
     * as the same day.
     */
    public int getRemainingSpins() {
        //get last wheel day
        long currentDate = System.currentTimeMillis();
        long lastDate = prefs.getLong("last_date", currentDate);

        //check if last day is different from new day
        if (isDifferentDay(lastDate)) {
            // if is new day
            MultiprocessPreferences.PreferenceWriter editor = prefs.edit();
            editor.putLong("last_date", System.currentTimeMillis());
            editor.commit();

            //reset cooldown to 0
            cooldown.resetCooldown();
            return 0;
        } else {
            // else read cooldown value
            return cooldown.getCooldown();
        }
    }

    public long getLastWheelTime() {
        return prefs.getLong("last_date_wheel", 0);
    }

    /**
     * Resets the count if the day changed, stamps now, then increments. So the first spin of a day
     * returns 1.
     */
    public int consumeSpin() {

        //get last wheel day
        long currentDate = System.currentTimeMillis();
        long lastDate = prefs.getLong("last_date", currentDate);

        //check if last day is different from new day
        if (isDifferentDay(lastDate)) {
            // if is new day
            //reset cooldown to 0
            cooldown.resetCooldown();
        }

        // store the current date and increment cooldown
        MultiprocessPreferences.PreferenceWriter editor = prefs.edit();
        editor.putLong("last_date", System.currentTimeMillis());
        editor.commit();

        return cooldown.incrementCooldown();
    }

    /**
     * Uses elapsed time, not calendar days. With no spin stored, the default 0 makes this return
     * true.
     */
    public boolean isWheelExpired() {
        long current = System.currentTimeMillis();
        long lastWheelTime = prefs.getLong("last_date_wheel", 0);

        long timePassed = current - lastWheelTime;
        return timePassed > 86400000; // 86400000 = 24 hours in milliseconds
    }


    /**
     * Compares day-of-year and year in the default time zone. The same date one year earlier
     * therefore still counts as a different day.
     */
    public boolean isDifferentDay(long lastDate) {

        //today's day and year
        Calendar calendar = Calendar.getInstance();
        int previousDay = calendar.get(Calendar.DAY_OF_YEAR);
        int previousYear = calendar.get(Calendar.YEAR);

        //day and year of the given date
        calendar.setTime(new Date(lastDate));
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        int currentYear = calendar.get(Calendar.YEAR);

        //check if year and day of wheel are different
        return !(previousYear == currentYear && currentDay == previousDay);
    }

}
