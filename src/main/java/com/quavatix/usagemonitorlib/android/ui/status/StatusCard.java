/*
 * Holds the display data for one status card: action, icon, poster, texts, layout and kind.
 * Subclasses fill these fields in their constructors, and the adapter reads them through the
 * getters. Three helpers build optional text from SDK and TouchpointsManager state: last-upload
 * time, compliance progress and the current panel day. Each helper returns an empty string when
 * its data is missing.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import android.content.Context;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.UiUtils;
import com.quavatix.usagemonitorlib.android.ui.surveys.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StatusCard {

    /**
     * INFO is the default; subclasses that prompt the user set ACTION.
     */
    public enum CardKind {
        INFO,
        ACTION
    }

    /**
     * Identifies what the click listener should do. NO_ACTION makes the adapter disable the row.
     */
    public enum Action {
        NO_ACTION,
        VIEW_DATA,
        UPLOAD,
        PRIVACY_MODE,
        LICENCES,
        REGISTRATION,
        USAGE_STATS,
        DEBUG_PAGE,
        ACCESSIBILITY,
        PERMISSIONS,
        ONBOARDING,
        CONNECT_VPN,
        INSTALL_CERT,
        OPEN_STUDY,
        TUTORIALS,
        DIARY_SETUP,
        SERVER_SYNC,
        SET_SLEEP_WAKE,
        OPEN_SURVEY
    }

    /**
     * Chooses which row layout the adapter inflates.
     */
    enum Layout {
        SINGLE_CARD,
        STACKED_CARD
    }


    protected Action action = Action.NO_ACTION;
    /**
     * -1 means no image, and the adapter hides the matching ImageView.
     */
    protected int iconRes = -1;
    protected int posterRes = -1;
    /**
     * Texts default to empty, and the adapter hides any view whose text is empty.
     */
    protected String title = "";
    protected String subtitle = "";
    protected String bodyText = "";
    protected String buttonLabel = "";
    protected Layout layout = Layout.SINGLE_CARD;
    protected CardKind kind = CardKind.INFO;

    public int getIconRes() {
        return iconRes;
    }

    public int getPosterRes() {
        return posterRes;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public Action getAction() {
        return action;
    }

    public StatusCard.CardKind getKind() {
        return kind;
    }

    public void setAction(Action action) {
        this.action = action;
    }
    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
    public void setPosterRes(int posterRes) {
        this.posterRes = posterRes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public StatusCard.Layout getLayout() {
        return layout;
    }

    public void setLayout(StatusCard.Layout layout) {
        this.layout = layout;
    }

    /**
     * Returns an empty string when the upload UI is disabled or no upload time is recorded.
     * Otherwise it returns a line starting with a newline, so callers can append it directly.
     */
    protected String uploadStatusText() {
        String text = "";

        if (!UMSDK.isUploadUiDisabled()) {
            long latestUploadTime = UMSDK.getLastUploadTime();
            if (latestUploadTime > 0) {
                Date latestUploadDate = new Date(latestUploadTime);
                text = "\n" + ResourceStrings.getString(R.string.app_status_last_upload, UiUtils.formatDateTime(latestUploadDate));
            }
        }

        return text;
    }

    /**
     * Builds the compliance sentence from compliant days, remaining days and the last-update time.
     * Remaining days are clamped at 0, so exceeding the target, for example 12 of 10, shows 0
     * left. A timestamp that is null or fails to parse is caught, and the sentence is still built
     * with an empty time.
     */
    protected String complianceText() {

        TouchpointsManager tpm = TouchpointsManager.getInstance();

        int compliantDays = tpm.getCompliantDays();
        int daysLeft = tpm.getTotalCompliantDaysNeeded() - compliantDays;
        if (daysLeft < 0)
            daysLeft = 0;

        String compliancyDate = tpm.getComplianceLastUpdated();

        String lastModified = "";
        try {
            // The Z pattern letter expects a numeric offset, so a trailing literal Z is rewritten
            // as +0000 before parsing.
            compliancyDate = compliancyDate.replace("Z", "+0000");
            lastModified = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(compliancyDate));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String compliance_status_text = "";
        // A compliantDays value of -1 yields an empty string.
        if ((compliantDays != -1) && (daysLeft != -1)) {
            compliance_status_text =
                    ResourceStrings.getString(R.string.status_verified_days_text,
                    compliantDays + "",
                            ResourceStrings.getPluralString(compliantDays, R.string.day, R.string.days),
                            daysLeft + "",
                            ResourceStrings.getPluralString(daysLeft, R.string.day, R.string.days),
                    ResourceStrings.getString(R.string.app_name),
                    lastModified);
        }

        return compliance_status_text;
    }

    /**
     * Describes where the user is in the panel. Before day 1 it shows the first half-hour slot.
     * From day 1 through the last day it shows day N of the total. After the last day it returns
     * an empty string.
     */
    protected String panelDayText() {

        TouchpointsManager tpm = TouchpointsManager.getInstance();

        int currentDayOfPanel = tpm.getDayOfPanel();

        int totalDaysOfPanel = tpm.numberOfDaysInPanel();

        String status_message_text = "";

        // If no start date is available, the text stays empty.
        if (currentDayOfPanel < 1) {

            Calendar panelStartDate = tpm.getPanelStartDate();

            if (panelStartDate != null) {
                Context context = UMSDK.getApplicationContext();
                // Cloned so that the add below changes only the copy, not the Calendar returned by
                // the manager.
                Calendar startDateCopy = (Calendar) panelStartDate.clone();

                String startDay = TimeUtils.formatDayName(startDateCopy, context);
                String startTime = TimeUtils.formatTime(startDateCopy, context);
                // The end time is the start plus 30 minutes, so a 10:00 start shows the range
                // 10:00 - 10:30.
                startDateCopy.add(Calendar.MINUTE, 30);
                String endTime = TimeUtils.formatTime(startDateCopy, context);

                String today = startDay + " " + startTime + " - " + endTime;
                status_message_text = ResourceStrings.getString(R.string.status_touchpoints_first_half_hour_diary_body, today, 1, totalDaysOfPanel);
            }

        } else if (currentDayOfPanel <= totalDaysOfPanel) {

            status_message_text = ResourceStrings.getString(R.string.status_touchpoints_day_n_body, "" + currentDayOfPanel, "" + totalDaysOfPanel, ResourceStrings.getString(R.string.app_name));
        }

        return status_message_text;
    }
}
