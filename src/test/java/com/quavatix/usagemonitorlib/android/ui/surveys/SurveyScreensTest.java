/*
 * Each test runs against a study served by the test server. Setup copies the server data, adds
 * demo1.json to it and starts the server, registers with a provisioning id, waits until the survey
 * images and the end-of-day definition are present, then accepts legals and terms. The long test
 * walks from the home screen's study card through the survey, diary setup, the end-of-day
 * questions, sleep and wake times and the tutorials. The shorter tests move a survey instance
 * straight to a question with moveTo and open it there. The helpers build each started screen and
 * call idle after each action, so fragment transactions and posted work have run before views are
 * read.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import static com.quavatix.usagemonitor.android.TestSupport.idle;
import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.clickCard;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.files.SurveyImageFileStore;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.MainActivity;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.status.StatusCard;
import com.quavatix.usagemonitorlib.android.ui.status.SurveyCard;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

/**
 * A panel member registered with the server stand-in, whose study serves the demo survey (with an
 * info, a grid and a date question added: src/test/resources/surveys/demo1.json) and the diary.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyScreensTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void registerWithTheStudy() throws Exception {
        // null adds nothing, so the copy holds the default data.
        File data = server.copyData(null);
        // REPLACE_EXISTING overwrites any definition of the same name already in the copy.
        Files.copy(new File("src/test/resources/surveys/demo1.json").toPath(),
                new File(data, "definitions/demo1.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        server.start(data);

        TestSupport.register(() -> UMSDK.registerWithProvId("PRV-ANNA-0001"));
        // The images and the definition arrive after registration, so the test waits until the
        // three images and the TOUCHPOINTS_LATE_IN_DAY definition all exist.
        final SurveyImageFileStore images = new SurveyImageFileStore();
        waitFor(() -> images.imageExists("tv") && images.imageExists("web") && images.imageExists("tv_icon")
                && SurveyManager.getInstance().hasSurveyDefinition(SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY));
        UMSDK.recordLegalsAccepted();
        UMSDK.acceptedTerms();
    }

    @Test
    public void studyCardLeadsToSurveyDiarySetupSleepWakeAndTutorials() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the home screen finish building its cards before they are searched.
        idle();
        clickCard((ListView) home.findViewById(R.id.MainScreenCardView), c -> c.getAction() == StatusCard.Action.OPEN_STUDY);
        ActivityController<StudyCardsActivity> studyScreen =
                Robolectric.buildActivity(StudyCardsActivity.class, nextStarted(home, StudyCardsActivity.class)).setup();
        StudyCardsActivity study = studyScreen.get();
        ListView studyCards = (ListView) study.findViewById(R.id.StudyCardsView);

        // The demo survey, one question of each kind.
        final SurveyInstance demo = SurveyManager.getInstance().getSurveyInstance("demo1");
        // == compares identity, so only the card for this very instance matches.
        clickCard(studyCards, c -> c instanceof SurveyCard && ((SurveyCard) c).getSurveyInstance() == demo);
        SurveyInstanceActivity survey = start(study, SurveyInstanceActivity.class);
        assertTrue(question(survey) instanceof InfoFragment);
        next(survey);

        // The options menu is inflated into a MenuBuilder, which gives the test the search view
        // the menu holds.
        MenuBuilder menu = new MenuBuilder(survey);
        survey.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        final AbsListView devices = (AbsListView) question(survey).getView().findViewById(R.id.answersList);
        // The query filters the answer list; filtering does not finish within the call, so the
        // test waits for the count to settle at one row.
        search.setQuery("tv", false);
        waitFor(() -> devices.getAdapter().getCount() == 1);
        select(devices, "TV");
        // Clearing the query brings back all 4 answers, so PHONE can be picked; the final check of
        // two answers on Q1 shows the TV choice was kept through the filtering.
        search.setQuery("", false);
        waitFor(() -> devices.getAdapter().getCount() == 4);
        select(devices, "PHONE");
        next(survey);

        // Each pass answers the shown question through its scale bar and moves on.
        for (int device = 0; device < 2; device++) {
            SeekBar hours = (SeekBar) question(survey).getView().findViewById(R.id.scaleBar);
            // A down and an up touch on the bar set it the way a user would, so listeners see the
            // change as coming from the user, which setProgress would not.
            hours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            hours.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
            next(survey);
        }
        ((EditText) question(survey).getView().findViewById(R.id.edittext)).setText("News at Ten");
        next(survey);
        assertTrue(question(survey) instanceof GridAnswersFragment);
        select((AbsListView) question(survey).getView().findViewById(R.id.answersList), "HOME");
        next(survey);
        ((DatePicker) question(survey).getView().findViewById(R.id.datePicker)).updateDate(2024, 0, 31);
        next(survey);
        answerTime(survey);
        // The survey closes with another info screen, and passing it completes the survey.
        assertTrue(question(survey) instanceof InfoFragment);
        next(survey);

        assertTrue(survey.isFinishing());
        assertNull(SurveyManager.getInstance().getSurveyInstance("demo1"));
        // Q1 holds both devices picked, TV and PHONE.
        assertEquals(2, demo.getQuestionInstance("Q1").getAnswers().size());
        assertEquals("News at Ten", demo.getQuestionInstance("Q3").getAnswers().get(0).getTextValue());
        assertEquals("HOME", demo.getQuestionInstance("Q5").getAnswers().get(0).getAnswerId());
        assertEquals("2024/01/31", demo.getQuestionInstance("Q6").getAnswers().get(0).getTextValue());
        // answerTime set 07:00, so the stored time begins with "07:", and the wake time entered
        // reads hour 7.
        assertTrue(demo.getQuestionInstance("Q4").getAnswers().get(0).getTextValue().startsWith("07:"));
        assertEquals(7, demo.getEnteredWakeTime().get(Calendar.HOUR_OF_DAY));

        // Diary setup: wake-up time as offered, the end-of-day reminder at midnight, so today's
        // end-of-day questions are due at once.
        studyScreen.pause().resume();
        clickCard(studyCards, c -> c.getAction() == StatusCard.Action.DIARY_SETUP);
        ReminderTimesActivity reminders = start(study, ReminderTimesActivity.class);
        View positive = reminders.findViewById(R.id.positiveButton);
        // Only with the UK customisations is the positive button pressed once before the wake-time
        // button.
        if (UMSDK.useTouchPointsUKCustomisations()) {
            positive.performClick();
            idle();
        }
        reminders.findViewById(R.id.timeButton).performClick();
        idle();
        // Hour -1 accepts the time the dialog offers.
        pickTime(reminders, "WAKE_TIME_PICKER_DIALOG_FRAGMENT", -1, 0);
        positive.performClick();
        idle();
        reminders.findViewById(R.id.timeButton).performClick();
        idle();
        // 0:00, so the end-of-day reminder time is midnight.
        pickTime(reminders, "LATE_TIME_PICKER_DIALOG_FRAGMENT", 0, 0);
        positive.performClick();
        assertTrue(reminders.isFinishing());
        TouchpointsManager diary = TouchpointsManager.getInstance();
        assertFalse(diary.isDiarySetupRequired());
        // The stored reminder hour must be 0, the time just picked.
        assertEquals(0, diary.getTouchpointsLateInDayReminderTime().get(Calendar.HOUR_OF_DAY));

        studyScreen.pause().resume();
        clickCard(studyCards, c -> c instanceof SurveyCard
                && ((SurveyCard) c).getSurveyInstance().getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY);
        SurveyInstanceActivity endOfDay = start(study, SurveyInstanceActivity.class);
        // The end-of-day questions open with a time question, which answerTime answers and moves
        // past.
        answerTime(endOfDay);
        next(endOfDay);
        assertTrue(endOfDay.isFinishing());

        // Sleep and wake times: woke up just now, so no half-hour diary is owed yet.
        studyScreen.pause().resume();
        clickCard(studyCards, c -> c.getAction() == StatusCard.Action.SET_SLEEP_WAKE);
        SleepWakeActivity sleepWake = start(study, SleepWakeActivity.class);
        // The sleep time is asked only when its container is shown.
        if (sleepWake.findViewById(R.id.sleepContainer).getVisibility() == View.VISIBLE) {
            sleepWake.findViewById(R.id.sleepButton).performClick();
            idle();
            pickTime(sleepWake, "SLEEP_TIME_PICKER_DIALOG_FRAGMENT", -1, 0);
        }
        sleepWake.findViewById(R.id.wakeButton).performClick();
        idle();
        // The current hour and minute are read just before picking, so the wake time entered is
        // the present time.
        Calendar now = Calendar.getInstance();
        pickTime(sleepWake, "WAKE_TIME_PICKER_DIALOG_FRAGMENT", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        sleepWake.findViewById(R.id.submitButton).performClick();
        assertTrue(sleepWake.isFinishing());
        // With sleep and wake times given, no wake or sleep time is required any more.
        assertFalse(diary.isWakeOrSleepTimeRequired());

        // Nothing is owed any more: the study card offers the tutorials, the first is a video.
        studyScreen.pause().resume();
        clickCard(studyCards, c -> c.getAction() == StatusCard.Action.TUTORIALS);
        TutorialsActivity tutorials = start(study, TutorialsActivity.class);
        ListView items = (ListView) tutorials.findViewById(R.id.TutorialsNavList);
        // Taps the first row, whose row view is built from the adapter.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        VideoActivity video = start(tutorials, VideoActivity.class);
        assertFalse(video.isFinishing());
        // The video view must be playing the diary's tutorial video URL.
        assertEquals(diary.getTouchPointsTutorialVideoUrl(),
                shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void expiryNotificationTappedAfterTheSurveyExpiredSaysSoAtOnce() throws Exception {
        // The expiry is set one minute in the past before main is built, so the survey has already
        // expired when the notification's intent arrives.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        SurveyManager.getInstance().getSurveyInstance("demo1").setExpiryDate(past);

        // The "source" extra marks the intent as coming from the expiry notification; the dialog
        // is shown during setup, so no idle is needed before reading it.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(UMSDK.getApplicationContext(), MainActivity.class).putExtra("source", "surveyExpiry")).setup();
        assertEquals(ResourceStrings.getString(R.string.surveys_expired_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void wakeTimeQuestionOpensOneIntervalAfterTheDiaryStart() throws Exception {
        SurveyInstance demo = SurveyManager.getInstance().getSurveyInstance("demo1");
        // The diary starts at 09:00 today; the seconds field is not changed.
        Calendar diaryStart = Calendar.getInstance();
        diaryStart.set(Calendar.HOUR_OF_DAY, 9);
        diaryStart.set(Calendar.MINUTE, 0);
        demo.setTouchpointsSurveyStartDate(diaryStart);
        moveTo(demo, "Q4");

        SurveyInstanceActivity survey = open(demo);
        IntervalTimePicker picker = (IntervalTimePicker) question(survey).getView().findViewById(R.id.timePicker);
        // One 15-minute interval after 09:00 gives 09:15.
        assertEquals(9, (int) picker.getCurrentHour());
        assertEquals(15, (int) picker.getCurrentMinute());
    }

    @Test
    public void multiLineAnswerIsNotRestoredIntoSingleLineField() throws Exception {
        SurveyInstance demo = SurveyManager.getInstance().getSurveyInstance("demo1");
        moveTo(demo, "Q1");
        // A TV answer is added to Q1 before moving on to Q3.
        SurveyAnswerInstance tv = new SurveyAnswerInstance(demo.getCurrentQuestion());
        tv.setAnswerId("TV", demo.getCurrentQuestion().getDisplayIndex("TV"));
        demo.getQuestionInstance("Q1").addAnswerInstance(tv);
        moveTo(demo, "Q3");
        SurveyAnswerInstance stored = new SurveyAnswerInstance(demo.getCurrentQuestion());
        // The stored answer contains a newline, so it spans two lines.
        stored.setTextValue("The news\nand a film");
        demo.getQuestionInstance("Q3").addAnswerInstance(stored);

        SurveyInstanceActivity survey = open(demo);
        // The single-line field stays empty rather than showing the stored text, and with no
        // answer entered, next is disabled.
        assertEquals("", ((EditText) question(survey).getView().findViewById(R.id.edittext)).getText().toString());
        assertFalse(survey.findViewById(R.id.nextButton).isEnabled());
    }

    @Test
    public void tutorialsShownAgainListWhatIsOfferedNow() {
        ActivityController<TutorialsActivity> tutorials = Robolectric.buildActivity(TutorialsActivity.class).setup();
        idle();
        ListView items = (ListView) tutorials.get().findViewById(R.id.TutorialsNavList);
        // getChildCount counts the rows laid out, so with idle done this is the 3 tutorials
        // offered without a loan device.
        assertEquals(3, items.getChildCount());
        // The screen is paused and stopped, so the settings change lands while it is in the
        // background.
        tutorials.pause().stop();

        // Now a loan device: its shipping video is offered too.
        SettingsBatchEditor editor = SurveySettings.getInstance().getEditor();
        editor.setBoolean("touchpointsLoanDevice", true);
        editor.commitChanges();
        // Restart and resume must rebuild the list from current settings, now 4 rows.
        tutorials.restart().resume();
        idle();
        assertEquals(4, items.getChildCount());
    }

    private static void moveTo(SurveyInstance survey, String questionId) {
        // Advances one question at a time until the id matches; the null check fails the test
        // instead of looping forever if the id is never reached.
        while (!questionId.equals(survey.getCurrentQuestionId())) {
            survey.moveToNextQuestion();
            assertNotNull(survey.getCurrentQuestionId());
        }
    }

    private static SurveyInstanceActivity open(SurveyInstance survey) {
        // The surveyInstanceId extra tells the screen which instance to show.
        Intent intent = new Intent(UMSDK.getApplicationContext(), SurveyInstanceActivity.class)
                .putExtra("surveyInstanceId", survey.getId());
        SurveyInstanceActivity activity = Robolectric.buildActivity(SurveyInstanceActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static SurveyQuestionFragment question(SurveyInstanceActivity survey) {
        // The question shown is the fragment under the "answersFragment" tag.
        return (SurveyQuestionFragment) survey.getSupportFragmentManager().findFragmentByTag("answersFragment");
    }

    private static void next(SurveyInstanceActivity survey) {
        View next = survey.findViewById(R.id.nextButton);
        // The check makes a disabled button fail the test with a message, instead of letting a
        // click on it go unnoticed.
        assertTrue("next enabled", next.isEnabled());
        next.performClick();
        idle();
    }

    private static void select(AbsListView list, String answerId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The answer is matched by its answer id, not by its display text or position.
            if (((SurveyAnswerDefinition) adapter.getItem(i)).getAnswerId().equals(answerId)) {
                // Clicks the checked text view inside the row built for that position.
                adapter.getView(i, null, list).findViewById(R.id.answerCheckedTextView).performClick();
                return;
            }
        }
        fail("no answer " + answerId);
    }

    /**
     * Sets 07:00 on the time question shown; each change of the picker is an answer.
     */
    private static void answerTime(SurveyInstanceActivity survey) {
        IntervalTimePicker picker = (IntervalTimePicker) question(survey).getView().findViewById(R.id.timePicker);
        // Setting the hour to 6 and then to 7 makes sure there is a change to 7, even if the
        // picker already showed 7.
        picker.setCurrentMinute(0);
        picker.setCurrentHour(6);
        picker.setCurrentHour(7);
        next(survey);
    }

    /**
     * Confirms the time picker dialog at the given time (its minutes step by 15) or, for hour -1,
     * at the time it offers.
     */
    private static void pickTime(Activity activity, String tag, int hour, int minute) {
        // The dialog is found by its fragment tag in the support fragment manager.
        DialogFragment fragment = (DialogFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(tag);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        if (hour >= 0) {
            // The picker is searched for anywhere in the dialog's window, since its place in the
            // layout is not fixed here.
            IntervalTimePicker picker = (IntervalTimePicker) find(dialog.getWindow().getDecorView(), IntervalTimePicker.class::isInstance);
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
        }
        // The positive button confirms the time, and idle then lets its handling run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        // This consumes the intent, so each call sees the next screen started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T start(Activity from, Class<T> expected) {
        // Builds the expected screen from the intent just started and idles, so its fragments are
        // in place before use.
        T activity = Robolectric.buildActivity(expected, nextStarted(from, expected)).setup().get();
        idle();
        return activity;
    }
}
