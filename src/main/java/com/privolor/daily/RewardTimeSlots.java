/*
 * Ordered list of daily time windows. findSlot returns the first window that contains a given
 * moment, or null when none does or the list is empty.
 */
package com.privolor.daily;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RewardTimeSlots {

    private List<TimeSlot> entries = new ArrayList<>();

    public void add(TimeSlot slot) {
        entries.add(slot);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }

    public TimeSlot findSlot(Calendar calendar) {
        for (TimeSlot slot : entries) {
            if (slot.contains(calendar)) return slot;
        }
        return null;
    }

    public static class TimeSlot {
        public int startHour, startMinute, endHour, endMinute;

        public TimeSlot(int startHour, int startMinute, int endHour, int endMinute) {
            this.startHour = startHour;
            this.startMinute = startMinute;
            this.endHour = endHour;
            this.endMinute = endMinute;
        }

        /**
         * Builds both bounds on today's date from the current clock with seconds zeroed, so a
         * target on another day never matches. Both bounds are exclusive: in 09:00–10:00, exactly
         * 09:00:00 is outside. A window whose end is earlier than its start contains nothing.
         */
        boolean contains(Calendar target) {
            Locale locale = Locale.getDefault();
            Calendar startCal = Calendar.getInstance(locale);
            Calendar endCal = Calendar.getInstance(locale);
            startCal.set(Calendar.HOUR_OF_DAY, startHour);
            startCal.set(Calendar.MINUTE, startMinute);
            startCal.set(Calendar.SECOND, 0);
            endCal.set(Calendar.HOUR_OF_DAY, endHour);
            endCal.set(Calendar.MINUTE, endMinute);
            endCal.set(Calendar.SECOND, 0);
            return target.after(startCal) && target.before(endCal);
        }

    }
}
