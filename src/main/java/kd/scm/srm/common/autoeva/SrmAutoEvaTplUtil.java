/*
 * Works out when an automatic evaluation template first runs. getStartTime starts from
 * effectivedate, moves to the run day of that month or year, and steps one period ahead when that
 * day comes before effectivedate. setExecDay turns execday into a real day of the current month.
 */
package kd.scm.srm.common.autoeva;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 绩效智能模板工具
 */
public class SrmAutoEvaTplUtil {

    /**
     * The template's first run on or after its effectivedate, as a new Date: yearly (repeatunit
     * "1") on execmonth/execday, monthly ("2") on execday, where execday 32, 33 and 34 mean the
     * month's last day, the day before and two days before; any other unit starts on effectivedate
     * itself. The clock time stays effectivedate's. Null when effectivedate is null.
     */
    public static Date getStartTime(DynamicObject template) {
        Date effectivedate = template.getDate("effectivedate");
        if (effectivedate == null) {
            return null;
        }
        String repeatunit = template.getString("repeatunit");
        int execday = template.getInt("execday");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(effectivedate);
        // Only yearly ("1") and monthly ("2") templates move; any other unit returns effectivedate
        // unchanged.
        if ("1".equals(repeatunit) || "2".equals(repeatunit)) {
            int step = "1".equals(repeatunit) ? Calendar.YEAR : Calendar.MONTH;
            // Day 1 goes in before the month changes, so a date on the 31st cannot roll into the
            // following month when set to a shorter one.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            if ("1".equals(repeatunit)) {
                // execmonth is 1-based while Calendar months are 0-based, so execmonth 3 sets
                // Calendar month 2.
                calendar.set(Calendar.MONTH, template.getInt("execmonth") - 1);
            }
            setExecDay(calendar, execday);
            // For example, with effectivedate on the 20th and a monthly execday of 1, the 1st is
            // before it, so the run moves to the 1st of the next month. The day is reset to 1
            // before the add for the same rollover reason as above.
            if (calendar.getTime().before(effectivedate)) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(step, 1);
                setExecDay(calendar, execday);
            }
        }
        return calendar.getTime();
    }

    private static void setExecDay(Calendar calendar, int execday) {
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Clamps execday to the month's length, so execday 31 in a 30-day month gives 30. Values
        // from 32 count back from the last day: in a 30-day month 32 gives 30 and 34 gives 28.
        calendar.set(Calendar.DAY_OF_MONTH, execday >= 32 ? lastDay - (execday - 32) : Math.min(execday, lastDay));
    }
}
