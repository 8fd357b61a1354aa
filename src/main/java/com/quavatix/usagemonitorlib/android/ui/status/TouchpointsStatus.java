/*
 * Base for cards whose body reports touchpoints progress; the constructor sets the icon value to
 * -1 and fills the body through the overridable createBody. The body is compliance text, the next
 * half-hour diary slot, panel-day text, an outstanding-surveys message or empty, depending on SDK
 * flags.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import android.content.Context;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.surveys.TimeUtils;

import java.util.Calendar;

abstract class TouchpointsStatus extends StatusCard {

    TouchpointsStatus() {
        iconRes = -1;
        bodyText = createBody();
    }

    /**
     * Overrides run inside this class's constructor, before the subclass constructor body, so they
     * must not rely on fields set there.
     */
    protected String createBody() {
        TouchpointsManager touchpointsManager = TouchpointsManager.getInstance();

        if (touchpointsManager.isTouchpointsEnabled()) {
            if (UMSDK.showCompliantDays()) {
                return complianceText();
            } else {
                if (UMSDK.showShouldPendingSurveyDateOnStatusScreen()) {
                    Calendar calendar = touchpointsManager.getNextHalfHourSurveyTime();
                    // With no next slot known, it falls back to the panel-day text.
                    if (calendar != null) {
                        // Cloned so the add below changes a copy, not the calendar object the
                        // manager returned.
                        calendar = (Calendar) (calendar.clone());
                        int day = touchpointsManager.getDayOfPanel(calendar);
                        int numDays = touchpointsManager.numberOfDaysInPanel();

                        Context context = UMSDK.getApplicationContext();

                        String dateStr = TimeUtils.formatDayName(calendar, context);
                        String timeStr = TimeUtils.formatTime(calendar, context);
                        // Each diary window lasts 30 minutes, so a slot starting at 14:00 is shown
                        // from 14:00 to 14:30.
                        calendar.add(Calendar.MINUTE, 30);

                        timeStr = dateStr + " " + timeStr + " - " + TimeUtils.formatTime(calendar, context);

                        return ResourceStrings.getString(R.string.status_touchpoints_next_half_hour_diary_body, timeStr, day, numDays);
                    }
                }

                return panelDayText();
            }
        }
        else if (UMSDK.isSurveysEnabled()) {
            return ResourceStrings.getString(R.string.status_outstanding_surveys_body);
        }
        else {
            return "";
        }
    }
}
