/*
 * Walks the user through one survey instance, one question at a time. The instance is looked up by
 * the id in the starting intent, and each question is shown by swapping in a fragment tagged
 * "answersFragment", chosen from the question's question type and presentation type. Next and
 * Previous copy that fragment's answers onto the current question instance before moving. Moving
 * past the last question marks the survey complete and closes the screen. clickInProgress blocks
 * further navigation from the moment a click or a new fragment starts until that fragment reports
 * ready through onFragmentReady.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes.PresentationType;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes.QuestionType;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.MainHelpActivity;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.UiUtils;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

import java.util.ArrayList;

public class SurveyInstanceActivity extends BaseActionBarActivity implements SurveyQuestionFragment.AnswersFragmentListener {
    private ProgressBar progressBar;
    private SurveyInstance survey;
    /**
     * Holds at most one error dialog. showErrorDialog builds a dialog only while this is null, and
     * the dialog's OK button clears it before finishing the activity.
     */
    private Dialog dialog = null;

    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * True while the search action view is expanded; onBackPressed uses it to collapse the search
     * instead of leaving the screen.
     */
    private boolean searchExpanded = false;
    /**
     * Set by a navigation click and when a new question fragment is committed, and cleared only in
     * onFragmentReady. A second tap on Next or Previous before the new fragment is ready is
     * therefore ignored.
     */
    private boolean clickInProgress;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.survey_question);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent intent = getIntent();

        if (intent != null){
            // Without this extra, or when the manager has no instance for the id, survey stays
            // null and the not-found dialog below is shown.
            if (intent.hasExtra("surveyInstanceId")){
                String surveyId = intent.getStringExtra("surveyInstanceId");
                 survey = SurveyManager.getInstance().getSurveyInstance(surveyId);
            }
        }

        if (survey != null){
            setTitle(survey.getTitle());
            ((TextView)findViewById(R.id.subtitleTextView)).setText(survey.getSubtitle());

            if (survey.getSubtitle().length() == 0){
                findViewById(R.id.titleBar).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
            }

            progressBar = (ProgressBar)findViewById(R.id.surveyProgressBar);
            // The bar's maximum is the index of the last question, and displayCurrentQuestion sets
            // its progress to the current index. With a last index of 10 and a current index of 5,
            // the bar is half full.
            progressBar.setMax(survey.getIndexOfLastQuestion());
            // An instance with no current question yet is advanced once to reach its first
            // question; one that already has a position keeps it.
            if (survey.getCurrentQuestionId() == null){
                 survey.moveToNextQuestion();
            }
            displayCurrentQuestion();
        }
        else {
            String title = ResourceStrings.getString(R.string.survey_not_found_dialog_title);
            String message = ResourceStrings.getString(R.string.survey_not_found_dialog_message);
            showErrorDialog(title, message);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        if (survey != null){
            refreshNavigationButtons();
            // An error dialog of this survey, dismissed by onPause, is shown again.
            if (dialog != null){
                dialog.show();
            }
        }
        else {
            String title = ResourceStrings.getString(R.string.survey_expired_dialog_title);
            String message = ResourceStrings.getString(R.string.survey_expired_dialog_message);
            showErrorDialog(title, message);
        }

    }

    @Override
    public void onPause(){
        super.onPause();

        // Without a survey, clearing the field lets showErrorDialog create a fresh dialog after the
        // pause. With one, the field is kept for onResume to show the same dialog again.
        if (dialog != null){
            dialog.dismiss();
            if (survey == null){
                dialog = null;
            }
        }
    }

    @Override
    public void onSurveyNotFound() {
        String title = ResourceStrings.getString(R.string.survey_expired_dialog_title);
        String message = ResourceStrings.getString(R.string.survey_expired_dialog_message);
        showErrorDialog(title, message);
    }

    public void showErrorDialog(String title, String message){
        // A call while a dialog is held is ignored, so the first title and message stay in place.
        if (dialog == null){
            // The dialog cannot be cancelled, so the only way out is OK, which ends the activity.
            dialog = new AlertDialog.Builder(SurveyInstanceActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(ResourceStrings.getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The field is cleared before finishing, so a later onPause finds no
                            // dialog to dismiss.
                            dialog.dismiss();
                            dialog = null;

                            SurveyInstanceActivity.this.finish();
                        }
                    })
                    .setCancelable(false)
                    .create();

            dialog.show();
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        // searchMenuItem is set in onCreateOptionsMenu, which runs before this.
        // supportInvalidateOptionsMenu in displayCurrentQuestion runs this again, so the search
        // icon follows each question.
        if (isSearchAvailable()){
            searchMenuItem.setVisible(true);
        }else{
            searchMenuItem.setVisible(false);
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);

        //Search is shown for list questions with at least 15 possible answers (see isSearchAvailable)
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The fragment is looked up by tag on every event because a new one replaces it
                // for each question.
                SurveyQuestionFragment fragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");
                fragment.onAnswerTextChanged(query);

                // After a submit the keyboard is hidden and focus leaves the field. Returning
                // false leaves the SearchView's default submit handling in place.
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                SurveyQuestionFragment fragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");
                fragment.onAnswerTextChanged(query);
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchExpanded = false;

                // Clear the filter when the search view closes
                SurveyQuestionFragment fragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");
                fragment.onAnswerTextChanged("");
                return true;
            }
        });

        // When help is enabled, the item opens MainHelpActivity through onOptionsItemSelected.
        if (!UMSDK.helpEnabled()){
            MenuItem helpItem = menu.findItem(R.id.action_help);
            helpItem.setVisible(false);
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        if (searchView != null){
            searchView.clearFocus();
        }

        // With a question fragment showing and search expanded, back clears the query and
        // collapses the search. The collapse listener then resets searchExpanded and the filter.
        // In every other case back behaves normally.
        if (getSupportFragmentManager().findFragmentByTag("answersFragment") != null && searchExpanded) {
            if (searchMenuItem != null) {
                searchView.setQuery("", false);
                MenuItemCompat.collapseActionView(searchMenuItem);
            }
        }
        else {
            super.onBackPressed();
        }
    }


    private boolean isSearchAvailable() {
        if (survey != null) {

            // The manager-wide switch turns search off whatever the question is.
            if (SurveyManager.getInstance().disableSurveyAnswerSearch()) {
                return false;
            }
            //When #answers is reasonably long

            SurveyQuestionDefinition question = survey.getCurrentQuestion();
            // A missing question, presentation type or answer list each counts as no search.
            if (question != null) {
                PresentationType presentation = question.getPresentationType();
                if (presentation != null) {
                    if (presentation.equals(PresentationType.LIST)) {
                        ArrayList<SurveyAnswerDefinition> answers = question.getAnswers();
                        if (answers != null && answers.size() >= 15) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the activity directly; submitAnswers is not called on this path.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        if (item.getItemId() == R.id.action_help){
            Intent intent = new Intent(this, MainHelpActivity.class);
            intent.putExtra("displayHomeAsUp", true);
            intent.putExtra("hideSupportInfo", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onNextClicked(View v){
        if (clickInProgress){
            UiUtils.logInfo("SurveyInstanceActivity ignoring unexpected button click");
            return;
        }
        clickInProgress = true;

        // The buttons stay disabled until onFragmentReady refreshes them for the question shown
        // next.
        disableNavigationButtons();
        UiUtils.logTrace("SurveyInstanceActivity onNextClicked");
        // Answers are stored before the move because submitAnswers writes to whichever question is
        // current.
        submitAnswers();
        survey.moveToNextQuestion();

        String nextQuestion = survey.getCurrentQuestionId();
        if (nextQuestion != null){
            displayCurrentQuestion();
        }
        else {
            survey.setComplete();
            finish();
        }
    }

    public void onPreviousClicked(View v){
        if (clickInProgress){
            UiUtils.logInfo("SurveyInstanceActivity ignoring unexpected button click");
            return;
        }
        clickInProgress = true;

        disableNavigationButtons();

        UiUtils.logTrace("SurveyInstanceActivity onPreviousClicked");
        // As with Next, the fragment's answers are stored on the current question before any move.
        submitAnswers();

        if (survey.previousQuestionExists()){
            survey.moveToPreviousQuestion();
            displayCurrentQuestion();
        }
    }

    /*
        method displays the current question defined in the Survey instance
        create the fragment that can display the question contents via a call to createFragmentForQuestion
 */
    private void displayCurrentQuestion(){
        SurveyQuestionDefinition question = survey.getCurrentQuestion();
        if (question != null){
            Fragment newFragment = createFragmentForQuestion(question);

            // Set here too because onCreate also calls this; the new fragment clears it in
            // onFragmentReady.
            clickInProgress = true;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The fixed tag lets the search listeners, back handling, button updates and
            // submitAnswers all find the active fragment.
            ft.replace(R.id.QuestionContainer, newFragment, "answersFragment");
            ft.commit();

            progressBar.setProgress(survey.getIndexOfCurrentQuestion());

            // An open search is emptied and collapsed so one question's filter does not carry over
            // to the next.
            if (this.searchMenuItem != null) {
                searchView.setQuery("", false);
                MenuItemCompat.collapseActionView(searchMenuItem);
            }

            supportInvalidateOptionsMenu(); // Cater for menu/search availability changes
        }
        else {
            UiUtils.logWarning("SurveyInstanceActivity.displayQuestion - finishing activity because question is null!");

            String title = ResourceStrings.getString(R.string.survey_not_found_dialog_title);
            String message = ResourceStrings.getString(R.string.survey_instance_error_message);
            showErrorDialog(title, message);
        }
    }

    /**
     * Previous is shown only when a previous question exists. INVISIBLE, rather than GONE, keeps
     * its layout space, so Next does not shift.
     */
    private void updateNavigationButtons(SurveyQuestionDefinition question) {
        Button previousButton = (Button) findViewById(R.id.previousButton);
        Button nextButton = (Button) findViewById(R.id.nextButton);

        previousButton.setVisibility(survey.previousQuestionExists() ? View.VISIBLE : View.INVISIBLE);
        previousButton.setEnabled(true); // May have been previously disabled
        previousButton.setText(ResourceStrings.getString(R.string.survey_question_previous_button));

        SurveyQuestionFragment fragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");

        // Next is enabled only when the fragment reports an answer. Otherwise its text colours are
        // dimmed to alpha 80 of 255, about 31%.
        if (fragment.hasAnswer()){
            nextButton.setEnabled(true);

            TextView tv = (TextView)nextButton;
            ColorStateList colourList = tv.getTextColors();
            tv.setTextColor(colourList.withAlpha(255));
        }else{
            nextButton.setEnabled(false);

            TextView tv = (TextView)nextButton;
            ColorStateList colourList = tv.getTextColors();
            tv.setTextColor(colourList.withAlpha(80));

        }

        PresentationType questionType = question.getPresentationType();
        // An END presentation only relabels Next. Clicking it still goes through onNextClicked,
        // which finishes once no question follows.
        if (questionType != null && questionType == PresentationType.END){
            nextButton.setText(ResourceStrings.getString(R.string.survey_end_button));
        }
        else{
            nextButton.setText(ResourceStrings.getString(R.string.survey_question_next_button));
        }
    }

    /**
     * updateNavigationButtons later re-enables Previous and sets Next from the answer state.
     */
    private void disableNavigationButtons(){
        View previousButton = findViewById(R.id.previousButton);
        View nextButton = findViewById(R.id.nextButton);

        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
    }

    /*
        method stores the answers given in the current fragment on the instance of the current question.
     */
    private void submitAnswers(){
        // This runs before any move, so the current question is still the one the fragment shows.
        String questionId = survey.getCurrentQuestionId();
        SurveyQuestionInstance questionInstance = survey.getQuestionInstance(questionId);

        // Existing answers are cleared first, so the fragment's list replaces them rather than
        // adding to them. An empty list leaves the question with no answers.
        questionInstance.resetAnswers();

        UiUtils.logTrace("submit results: question " + questionId);

        SurveyQuestionFragment qaFragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");

        java.util.List<SurveyAnswerInstance> answers = qaFragment.getAnswers();

        for(SurveyAnswerInstance answer: answers){
            UiUtils.logTrace("submit results: adding answer " + answer.getAnswerId());
            questionInstance.addAnswerInstance(answer);
        }

        // The survey is notified once, after every answer has been added.
        survey.onAnswersChanged();
    }

    //
//Callbacks that update the navigation buttons (enabled/disabled etc)
//
    @Override
    public void onFragmentReady(SurveyQuestionFragment surveyQuestionFragment) {
        // A ready fragment ends the click lock started by a navigation click or by
        // displayCurrentQuestion.
        refreshNavigationButtons();
        clickInProgress = false;
    }

    @Override
    public void onAnswerChanged(SurveyQuestionDefinition questionDefinition, SurveyAnswerInstance surveyAnswer) {
        // Focus leaves the search field once an answer changes. The buttons are refreshed so Next
        // shows at once whether an answer now exists.
        if (searchView != null){
            searchView.clearFocus();
        }

        refreshNavigationButtons();
    }

    private void refreshNavigationButtons() {
        SurveyQuestionDefinition question = survey.getCurrentQuestion();

        if (question != null){
            updateNavigationButtons(question);
        }
    }


    /**
     * Chooses the fragment class from the pair of question type and presentation type; every
     * fragment receives only the survey id.
     */
    private Fragment createFragmentForQuestion(SurveyQuestionDefinition questionDefinition) {

        QuestionType qType = questionDefinition.getQuestionType();
        PresentationType pType = questionDefinition.getPresentationType();

        // An unmatched presentation type falls through to the following cases
        switch (qType) {
            // INFO ignores the presentation type.
            case INFO: {
                return InfoFragment.newInstance(survey.getId());
            }
            case SINGLE: {
                if (pType == PresentationType.LIST){
                    return ListAnswersFragment.newInstance(survey.getId());
                }
                else if (pType == PresentationType.GRID){
                    return GridAnswersFragment.newInstance(survey.getId());
                }
                else if (pType == PresentationType.YES_NO){
                    return ListAnswersFragment.newInstance(survey.getId());
                }
            }
            case MULTI: {
                if (pType == PresentationType.LIST){
                    return ListAnswersFragment.newInstance(survey.getId());
                }
                else if (pType == PresentationType.GRID){
                    return GridAnswersFragment.newInstance(survey.getId());
                }
            }
            // For example, SINGLE with SCALE matches nothing in SINGLE or MULTI and reaches this
            // case, returning ScaleAnswersFragment.
            case NUMERIC: {
                if (pType == PresentationType.SCALE) {
                    return ScaleAnswersFragment.newInstance(survey.getId());
                }
            }
            case DATE: {
                if (pType == PresentationType.DATE) {
                    return DateQuestionFragment.newInstance(survey.getId());
                }
            }
            case TEXT: {
                if (pType == PresentationType.TEXT) {
                    return OpenTextQuestionFragment.newInstance(survey.getId());
                }
            }
            // TIME ends the chain. A pair matched nowhere, such as MULTI with YES_NO, breaks out
            // here and reaches the exception.
            case TIME: {
                if (pType == PresentationType.TIME) {
                    return TimeAnswerFragment.newInstance(survey.getId());
                }
                break;
            }
            default:
                break;
        }
        // displayCurrentQuestion does not catch this exception.
        throw new IllegalArgumentException("Invalid Question/Presentation Type");
    }
}
