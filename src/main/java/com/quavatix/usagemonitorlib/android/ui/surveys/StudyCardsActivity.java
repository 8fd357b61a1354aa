/*
 * Lists study and survey cards and opens the screen that matches the action of a tapped card. The
 * list is rebuilt from SurveyManager after a refresh each time the activity resumes, so it shows
 * the manager's current pending surveys whenever the user comes back. The cards are handed to
 * StatusCardAdapter, and taps come back through onCardClicked.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ListView;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.BrowserActivity;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.UiUtils;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;
import com.quavatix.usagemonitorlib.android.ui.status.OnCardClickListener;
import com.quavatix.usagemonitorlib.android.ui.status.StatusCard;
import com.quavatix.usagemonitorlib.android.ui.status.StatusCardAdapter;
import com.quavatix.usagemonitorlib.android.ui.status.StudyCardFactory;
import com.quavatix.usagemonitorlib.android.ui.status.SurveyCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for displaying pending surveys and study cards
 */
public class StudyCardsActivity extends BaseActionBarActivity implements OnCardClickListener {

    private ListView cardList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiUtils.logTrace("StudyCardsActivity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_cards_activity);
        setTitle(ResourceStrings.getFormattedString(R.string.title_study_cards, ResourceStrings.getString(R.string.app_name)));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The adapter is set later in loadCards, so the list stays empty until onResume runs.
        cardList = (ListView) findViewById(R.id.StudyCardsView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here rather than in onCreate rebuilds the list after the user returns from any
        // screen a card opened.
        loadCards();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Card order is fixed: the study card first, then every pending one-time survey, then at most
     * one half-hour card and one late-in-day card, each made from the first pending survey of its
     * type.
     */
    private void loadCards() {
        ArrayList<StatusCard> cards = new ArrayList<>();
        SurveyManager manager = SurveyManager.getInstance();
        // The refresh runs before any pending list is read, so the cards are built from refreshed
        // data.
        manager.refresh();

        // The factory may return null, in which case the list starts with the survey cards.
        StatusCard card = StudyCardFactory.createCard("DummyStudyId", StudyCardFactory.Screen.STUDY_SCREEN);
        if (card != null) {
            cards.add(card);
        }

        List<SurveyInstance> surveys = manager.getPendingSurveys(SurveyDefinition.SurveyType.ONE_TIME_SURVEY);
        for (int i = 0; i < surveys.size(); i++) {
            card = new SurveyCard(surveys.get(i));
            cards.add(card);
        }

        // Add the half-hour survey card if applicable.
        List<SurveyInstance> halfHourSurveys = manager.getPendingSurveys(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);
        if (halfHourSurveys.size() > 0) {
            card = new SurveyCard(halfHourSurveys.get(0));
            cards.add(card);
        }

        // Add the late in day survey card if applicable.
        List<SurveyInstance> lateInDaySurveys = manager.getPendingSurveys(SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY);
        if (lateInDaySurveys.size() > 0) {
            card = new SurveyCard(lateInDaySurveys.get(0));
            cards.add(card);
        }

        StatusCard[] cardArray = new StatusCard[cards.size()];
        cards.toArray(cardArray);

        StatusCardAdapter listAdapter = new StatusCardAdapter(this, this, cardArray);
        cardList.setAdapter(listAdapter);
    }

    @Override
    public void onCardClicked(StatusCard card) {
        // Actions that have no case here do nothing.
        switch (card.getAction()) {
            case OPEN_SURVEY:
                if (card instanceof SurveyCard) {
                    SurveyInstance instance = ((SurveyCard) card).getSurveyInstance();
                    if (instance != null) {
                        // Now show the actual survey
                        Intent intent = new Intent(this, SurveyInstanceActivity.class);
                        // The survey is marked as read once its screen is launched, and only when
                        // the card carries an instance.
                        intent.putExtra("surveyInstanceId", instance.getId());
                        startActivity(intent);
                        instance.markAsRead();
                    }
                }
                break;
            case TUTORIALS:
                // Show the tutorials.
                Intent intent = new Intent(this, TutorialsActivity.class);
                startActivity(intent);
                break;
            case DIARY_SETUP:
                startActivity(new Intent(this, ReminderTimesActivity.class));
                break;
            case SERVER_SYNC:
                // Syncing happens without leaving this screen, and the list is not reloaded here.
                SurveyManager.getInstance().syncWithServer();
                break;
            case SET_SLEEP_WAKE:
                startActivity(new Intent(this, SleepWakeActivity.class));
                break;
            case VIEW_DATA:
                String dashboardLabel = UMSDK.getDashboardLabel();
                // An empty dashboard label falls back to the view_my_data string.
                if (dashboardLabel.length() <= 0) {
                    dashboardLabel = getString(R.string.view_my_data);
                }
                BrowserActivity.Companion.start(this, UMSDK.getDashboardUrl(), dashboardLabel);
                break;
        }
    }
}
