/*
 * Backs a list of survey answer choices with checkable rows. It tracks which answers are selected
 * and what text is typed into follow-up fields, and it can narrow the rows shown by matching their
 * labels. The constructor clones the full answer list and caches each label for the filter, while
 * visibleAnswers holds the rows on screen, and every row position indexes into it. A row click
 * maps its position through toAnswerIndex and toggles selection through setAnswerSelected, which
 * applies the single-choice and exclusive-answer rules; the list is then redrawn and the
 * AnswerSelectionListener is told. Follow-up text reaches answerTexts through each row's
 * TextWatcher, keyed by answer id.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import com.quavatix.usagemonitor.android.files.SurveyImageFileStore;
import com.quavatix.usagemonitor.android.surveys.FollowUpQuestionDefinition;
import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.PresentationParams;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes;
import com.quavatix.usagemonitor.androidui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AnswerListAdapter extends ArrayAdapter<SurveyAnswerDefinition>
    implements Filterable
{
    private AnswerSelectionListener selectionListener;
    /**
     * The same set object is returned by getSelectedAnswers, so a caller holding it sees every
     * later toggle.
     */
    private HashSet<SurveyAnswerDefinition> selectedAnswers;
    private SurveyQuestionDefinition question;

    /**
     * Rows currently shown. Positions passed to getView, toggleAnswer and the text watcher index
     * into this list, not into answers.
     */
    private ArrayList<SurveyAnswerDefinition> visibleAnswers;
    /**
     * Full answer list in its original order, not changed after construction; answers.get(i) pairs
     * with answerLabels.get(i).
     */
    private final ArrayList<SurveyAnswerDefinition> answers;
    private final ArrayList<String> answerLabels;

    /**
     * Follow-up text per answer id. Nothing here removes an entry, so text stays stored after its
     * answer is deselected.
     */
    private HashMap<String, String> answerTexts;

    private final LayoutInflater  inflater;
    private final Context         context;
    private final String          surveyId;
    private SurveyInstance surveyInstance;

    public AnswerListAdapter(Context context,
                             SurveyInstance surveyInstance,
                             int textViewResourceId,
                             ArrayList<SurveyAnswerDefinition> objects,
                             SurveyQuestionDefinition question,
                             AnswerSelectionListener selectionListener)
    {
        super(context, textViewResourceId, objects);

        this.selectedAnswers = new HashSet<SurveyAnswerDefinition>();
        this.answerTexts = new HashMap<String, String>();

        this.context            = context;
        this.surveyInstance     = surveyInstance;
        this.surveyId           = surveyInstance.getId();
        // Cloned because ArrayAdapter keeps objects as its own backing list, and publishResults
        // empties that list with clear(); the clone keeps every answer available for filtering and
        // index lookups.
        this.answers            = (ArrayList<SurveyAnswerDefinition>)objects.clone();
        this.answerLabels       = new ArrayList();

        // Labels are resolved once here, so performFiltering always matches against the text each
        // label had at construction.
        for(SurveyAnswerDefinition answer : this.answers)
        {
            answerLabels.add(answer.getLabel().getText(surveyId));
        }

        // Before any filtering, the visible rows are the very list handed to the adapter.
        this.visibleAnswers     = objects;
        this.question           = question;

        this.inflater           = LayoutInflater.from(context);
        this.selectionListener  = selectionListener;
    }

    /**
     * Converts a visible row position into the answer's place in the full list. For example, with
     * answers A, B, C filtered down to B, C, position 1 holds C and the method returns 2.
     */
    public int toAnswerIndex(int positionInList)
    {
        SurveyAnswerDefinition answerInstance = visibleAnswers.get(positionInList);
        return  answers.indexOf(answerInstance);
    }

    public HashSet<SurveyAnswerDefinition> getSelectedAnswers()
    {
        return selectedAnswers;
    }

    public HashMap<String, String> getAnswerTexts()
    {
        return answerTexts;
    }

    public void setAnswerText(String answerId, String answerText)
    {
        answerTexts.put(answerId, answerText);
    }

    /**
     * Flips the selection of the answer at visible row index, under the same exclusivity rules as
     * setAnswerSelected.
     */
    public void toggleAnswer(int index, String answerText)
    {
        SurveyAnswerDefinition answer = visibleAnswers.get(index);
        setAnswerSelected(answer, !selectedAnswers.contains(answer));

    }

    /**
     * Adds or removes the answer, then drops any other selections the new state rules out. In a
     * SINGLE question, selecting B while A is selected leaves only B, and deselecting clears every
     * selection. Elsewhere, selecting an exclusive X while A and B are selected leaves only X;
     * selecting a plain C while X is selected removes X and keeps C; deselecting touches only the
     * given answer.
     */
    public void setAnswerSelected(SurveyAnswerDefinition answer, boolean selected)
    {
        if (selected)
            selectedAnswers.add(answer);
        else
            selectedAnswers.remove(answer);

        // Removals are gathered first and applied after the loops, because removing from
        // selectedAnswers while iterating it would throw ConcurrentModificationException.
        ArrayList<SurveyAnswerDefinition> answersToDeselect = new ArrayList();

        // see if we now have selected items that shouldn't be
        if (question.getQuestionType().equals(SurveyTypes.QuestionType.SINGLE) || (selected && answer.isExclusive()))
        {
            // deselect any other selected items
            for(SurveyAnswerDefinition selectedAnswer : selectedAnswers)
            {
                if(!selectedAnswer.equals(answer))
                    answersToDeselect.add(selectedAnswer);
            }
        }
        else if(selected)
        {
            // deselect any other exclusive items
            for(SurveyAnswerDefinition selectedAnswer : selectedAnswers)
            {
                if(question.getQuestionType().equals(SurveyTypes.QuestionType.SINGLE) || (!selectedAnswer.equals(answer) && selectedAnswer.isExclusive()))
                    answersToDeselect.add(selectedAnswer);
            }
        }

        for(SurveyAnswerDefinition toDeselect : answersToDeselect)
        {
            selectedAnswers.remove(toDeselect);
        }
    }

    /**
     * The clicked view's tag holds the visible position that getView stored.
     */
    private View.OnClickListener answerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            Integer whatItem = (Integer) v.getTag();

            // Mapped to the full list so that the listener is given the answer taken from answers.
            int index = toAnswerIndex(whatItem);

            toggleAnswer(whatItem, null);

            // A redraw is needed because other rows may just have been unchecked, and the clicked
            // answer may now show or hide its follow-up field.
            notifyDataSetChanged();

            selectionListener.onAnswerSelected(question, answers.get(index));
        }
    };

    // child views for holding single list item
    private class AnswerViewHolder
    {
        private CheckedTextView answerView;
        private EditText followUpEditText;

        /**
         * One watcher per holder, added once when the row is inflated, so recycled rows never pile
         * up watchers. It stores whatever the field shows under the answer named by the field's
         * tag.
         */
        TextWatcher followUpWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // tag for this view holds the index of the model item this represents
                int where = (Integer) followUpEditText.getTag();
                String newText = followUpEditText.getText().toString();
                // The tag is the visible position that bindFollowUpText sets just before its
                // setText call, so restored text is written back under the same answer id.
                SurveyAnswerDefinition whatItem = visibleAnswers.get(where);

                answerTexts.put(whatItem.getAnswerId(), newText);
            }
        };

        /**
         * A disabled row is drawn at half opacity and stops being clickable. The row's text view
         * stays unfocusable in both states.
         */
        public void setItemEnabled(boolean enabled)
        {
            answerView.setClickable(enabled);
            answerView.setFocusable(false);

            followUpEditText.setEnabled(enabled);
            answerView.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AnswerViewHolder viewholder;
        View rowview = convertView;

        // New rows are inflated once and wired with the click listener and watcher. Recycled rows
        // reuse the holder kept in their tag, so every field below must be reset on each bind.
        if (rowview == null) {
            rowview = inflater.inflate(R.layout.answers_list_item, null);
            // Configure view holder
            viewholder = new AnswerViewHolder();
            viewholder.answerView = (CheckedTextView) rowview.findViewById(R.id.answerCheckedTextView);
            viewholder.answerView.setOnClickListener(answerClickListener);

            viewholder.followUpEditText = (EditText) rowview.findViewById(R.id.edittext);
            viewholder.followUpEditText.setMinLines(1);
            viewholder.followUpEditText.setSingleLine(false);
            viewholder.followUpEditText.addTextChangedListener(viewholder.followUpWatcher);


            rowview.setTag(viewholder);
        }
        else
        {
            viewholder = (AnswerViewHolder) rowview.getTag();
        }

        final SurveyAnswerDefinition answerInst = visibleAnswers.get(position);
        // A new file store is created for each bind and used to check for the answer image and
        // locate it.
        final SurveyImageFileStore fileStore = new SurveyImageFileStore();

        // Fill data
        viewholder.answerView.setText((answerInst.getLabel().getText(surveyId)));

        String imageId = answerInst.getImageId();
        Configuration config = context.getResources().getConfiguration();
        boolean rtl = false;
        // getLayoutDirection exists only from API 17, so older devices always use the
        // left-to-right placement.
        if (Build.VERSION.SDK_INT >= 17) {
            int mask = config.getLayoutDirection();
            if (mask == View.LAYOUT_DIRECTION_RTL)
            {
                rtl = true;
            }
        }
        // The image goes on the start side: left in left-to-right layouts, right in right-to-left
        // ones. If the file exists but cannot be decoded, or is listed but absent, a transparent
        // drawable holds the space so the labels stay aligned. Every branch sets all four sides,
        // so a recycled row never keeps another answer's image.
        if (imageId != null && fileStore.imageExists(imageId))
        {
            Drawable icon = loadAnswerImage(context, fileStore, imageId);

            /***
             * If the image is broken then add an image that leaves a 'spacer' in its place based on text direction
             * If the image is all good then swap left and right based on text direction
             */
            if (icon != null) {
                viewholder.answerView.setCompoundDrawablesWithIntrinsicBounds(
                        (rtl ? null : icon), null, (rtl ? icon : null), null);
            } else {
                viewholder.answerView.setCompoundDrawablesWithIntrinsicBounds(
                        (rtl ? 0 : R.drawable.transparent96), 0, (rtl ? R.drawable.transparent96 : 0), 0);
            }
        }
        else if (imageId != null)
        {
            /***
             * If an image is supposed to be shown but is missing for some reason then add an image that leaves a 'spacer' in its place based on text direction
             */
            viewholder.answerView.setCompoundDrawablesWithIntrinsicBounds(
                    (rtl ? 0 : R.drawable.transparent96), 0, (rtl ? R.drawable.transparent96 : 0), 0);
        }
        else
        {
            // No image to load, clear any drawables
            viewholder.answerView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }


        // Check state and tag are reset on every bind because a recycled row may have shown
        // another answer.
        viewholder.answerView.setChecked(selectedAnswers.contains(answerInst));
        viewholder.answerView.setTag(position);

        bindFollowUpText(viewholder, answerInst, position);

        PresentationParams answerPresentationParams = answerInst.getPresentationParams();
        // Disabled state and font colour are looked up against the survey instance each time the
        // row is bound.
        Boolean disabled = answerPresentationParams.getDisabled(surveyInstance);
        viewholder.setItemEnabled(!disabled);

        Integer fontColor = answerPresentationParams.getFontColor(surveyInstance);
        // With no configured colour, the row falls back to copy_text, replacing any colour a
        // recycled row carried.
        if(fontColor != null)
            viewholder.answerView.setTextColor(fontColor);
        else
            viewholder.answerView.setTextColor(context.getResources().getColor(R.color.copy_text));

        return rowview;
    }

    /**
     * True only when the answer is selected and its follow-up is a TEXT question presented as
     * TEXT; this is the only case in which the follow-up field is shown.
     */
    private boolean hasSelectedTextFollowUp(SurveyAnswerDefinition answerInst)
    {
        FollowUpQuestionDefinition followUpQuestion = answerInst.getFollowUpQuestion();
        if (followUpQuestion != null)
        {
            SurveyTypes.QuestionType questionType = followUpQuestion.getQuestionType();
            SurveyTypes.PresentationType presentationType = followUpQuestion.getPresentationType();

            if(questionType != null && questionType == SurveyTypes.QuestionType.TEXT &&
               presentationType != null && presentationType == SurveyTypes.PresentationType.TEXT &&
               selectedAnswers.contains(answerInst))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows and configures the row's follow-up field, or hides it. The filters, hint and line mode
     * are all set on every bind, so a recycled row never keeps the limits of a previous answer.
     */
    private void bindFollowUpText(AnswerViewHolder viewholder, SurveyAnswerDefinition answerInst, int position)
    {
        if (hasSelectedTextFollowUp(answerInst))
        {
            // The tag must be set before setText, because setText fires the watcher, and the
            // watcher reads the tag to choose which answer id to store.
            viewholder.followUpEditText.setTag(position);
            viewholder.followUpEditText.setGravity(Gravity.TOP);
            viewholder.followUpEditText.setVisibility(View.VISIBLE);
            viewholder.followUpEditText.setEnabled(true);
            // Restores the stored text. With no stored entry the field is emptied, and the watcher
            // then stores an empty string for this answer.
            viewholder.followUpEditText.setText(answerTexts.get(answerInst.getAnswerId()));

            // These defaults apply when the follow-up has no presentation params: no length limit,
            // a single line and an empty hint.
            int maxFieldLength = PresentationParams.NO_MAX_LENGTH;
            boolean multiline;
            LocalisedString openTextInstruction = null;

            PresentationParams presentationParams = answerInst.getFollowUpQuestion().getPresentationParams();
            if(presentationParams != null)
            {
                maxFieldLength = presentationParams.getMaxFieldLength(surveyInstance);
            }

            multiline = presentationParams != null ? presentationParams.multiline(surveyInstance) : false;

            if(presentationParams != null)
                openTextInstruction = presentationParams.getOpenTextInstruction(surveyInstance);

            // An empty filter array removes a limit left by an earlier bind. A maximum of 50, for
            // example, installs a LengthFilter that keeps at most 50 characters.
            if (maxFieldLength != PresentationParams.NO_MAX_LENGTH) {
                viewholder.followUpEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxFieldLength) });
            } else {
                viewholder.followUpEditText.setFilters(new InputFilter[] {});
            }

            if(openTextInstruction != null)
                viewholder.followUpEditText.setHint(openTextInstruction.getText(surveyId));
            else
                viewholder.followUpEditText.setHint("");

            if (multiline) {
                // Multiline fields start three lines tall and wrap; all other fields are a single
                // line.
                viewholder.followUpEditText.setMinLines(3);
                viewholder.followUpEditText.setSingleLine(false);
            } else {
                viewholder.followUpEditText.setMinLines(1);
                viewholder.followUpEditText.setSingleLine(true);
            }
        }
        else
        {
            viewholder.followUpEditText.setVisibility(View.GONE);
        }
    }

    @Override
    public Filter getFilter()
    {
        return answerFilter;
    }

    /**
     * Filters rows by label. performFiltering runs off the UI thread and builds the matching list;
     * publishResults runs on the UI thread and swaps that list in.
     */
    private Filter answerFilter = new Filter() {

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // visibleAnswers is replaced before the adapter's own list is rebuilt, so the
            // positions used by getView and by click tags refer to the new rows.
            visibleAnswers = (ArrayList<SurveyAnswerDefinition>) results.values;
            clear();

            for (SurveyAnswerDefinition answerDefinition : visibleAnswers)
            {
                add(answerDefinition);
            }
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<SurveyAnswerDefinition> filteredArrList = new ArrayList<SurveyAnswerDefinition>();

            // Case-insensitive substring match over the cached labels, so an empty constraint
            // matches every answer. For example, "APP" matches both "Apple" and "Pineapple".
            constraint = constraint.toString().toLowerCase();

            // Walks the full list rather than the visible one, so widening the text brings back
            // rows hidden by an earlier filter, in their original order.
            for (int i = 0; i < answers.size(); i++)
            {
                String dataNames = answerLabels.get(i);
                if (dataNames.toLowerCase().contains(constraint.toString()))
                {
                    filteredArrList.add(answers.get(i));
                }
            }

            filterResults.count = filteredArrList.size();
            filterResults.values = filteredArrList;

            return filterResults;
        }
    };

    /**
     * Decodes an answer image, subsampled toward 48 by 48 pixels, and returns null when the file
     * cannot be decoded.
     */
    private static Drawable loadAnswerImage(Context context, SurveyImageFileStore fileStore, String imageId) {
        String imagePath = fileStore.getImagePath(imageId);

        // Read the image bounds first so the image can be subsampled to the display size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

        int widthScale = 48;
        int heightScale = 48;
        options.inSampleSize = calculateInSampleSize(options, widthScale, heightScale);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null)
            return null;

        // Treat the image as xhdpi
        bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        // BitmapDrawable scales from the xhdpi density just set to the screen's density, so a
        // bitmap 48 pixels wide is drawn 24 dp wide.
        Drawable result = new BitmapDrawable(context.getResources(), bitmap);
        return result;
    }

    /**
     * Uses the larger of the rounded height and width ratios against the requested size. For a
     * 200x100 image and 48x48: 200/48 rounds to 4 and 100/48 rounds to 2, so the result is 4.
     * BitmapFactory rounds a result such as 3 down to 2, and treats 0 (from images under 24 pixels
     * on both sides) as 1, a full-size decode.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        int heightScale = Math.round((float) height / (float) reqHeight);
        int widthScale = Math.round((float) width / (float) reqWidth);

        if (heightScale > widthScale)
            inSampleSize = heightScale;
        else
            inSampleSize = widthScale;

        return inSampleSize;
    }

    /**
     * Called after each row click, once selection has been updated, with the clicked answer taken
     * from the full list.
     */
    public interface AnswerSelectionListener
    {
        void onAnswerSelected(SurveyQuestionDefinition question, SurveyAnswerDefinition answer);
    }
}
