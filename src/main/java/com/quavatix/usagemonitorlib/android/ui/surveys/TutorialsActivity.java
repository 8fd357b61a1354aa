/*
 * Lists the tutorials available to the user and opens the one tapped. The list is rebuilt on each
 * start from the touchpoints and survey managers: a how-to video, a shipping video for loan
 * devices, and practice versions of the half-hour and late-in-the-day surveys. Each entry appears
 * only when its video URL or survey definition exists. Each entry's type code tells the click
 * listener what to do: play a video in VideoActivity, or generate a practice survey and open it in
 * SurveyInstanceActivity.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.NavigationDrawerActivity;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

public class TutorialsActivity extends NavigationDrawerActivity {

    /**
     * The adapter receives this same list object in onCreate, so the list is refilled in place
     * rather than replaced.
     */
    private List<TutorialItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorials_activity);
        setTitle(ResourceStrings.getString(R.string.tutorials_title));
        setupNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), (ListView) findViewById(R.id.left_drawer), true);

        ListView list = (ListView)findViewById(R.id.TutorialsNavList);
        list.setAdapter(new TutorialItemAdapter(this, items));
        list.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onStart(){
        super.onStart();


        // Rebuilt in onStart rather than onCreate, so the entries follow changes in video URLs and
        // survey definitions when the user returns. The list is told, so it shows the new rows.
        loadTutorialItems();
        ((ArrayAdapter<?>) ((ListView) findViewById(R.id.TutorialsNavList)).getAdapter()).notifyDataSetChanged();
    }


    // Item types: 0 = tutorial video, 1 = shipping video, 2 = practice half hour survey, 3 = practice late in the day survey
    private void loadTutorialItems() {
        if (items == null){
            items = new ArrayList<>();
        }
        else {
            // Clearing keeps the adapter's list as the one filled below; the order of the checks
            // below sets the order of the rows.
            items.clear();
        }
        TouchpointsManager tpmanager = TouchpointsManager.getInstance();

        String title;

        // A null or empty URL leaves out the how-to entry; its title includes the app name.
        if (!TextUtils.isEmpty(tpmanager.getTouchPointsTutorialVideoUrl())) {
            title = ResourceStrings.getString(R.string.tutorials_how_to_item, ResourceStrings.getString(R.string.app_name));
            items.add(new TutorialItem(title, 0));
        }

        // The shipping video is listed only for a loan device that also has a shipping URL.
        if (tpmanager.isTouchpointsLoanDevice()){
            if (!TextUtils.isEmpty(tpmanager.getTouchPointsShippingVideoUrl())) {
                title = ResourceStrings.getString(R.string.tutorials_shipping_item);
                items.add(new TutorialItem(title, 1));
            }
        }

        SurveyManager surveyManager = SurveyManager.getInstance();

        // Each practice entry appears only when the manager holds the matching survey definition.
        if (surveyManager.hasSurveyDefinition(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR)){
            title = ResourceStrings.getString(R.string.tutorials_practice_half_hour_item);
            items.add(new TutorialItem(title, 2));
        }

        if (surveyManager.hasSurveyDefinition(SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY)){
            title = ResourceStrings.getString(R.string.tutorials_practice_lid_questions_item);
            items.add(new TutorialItem(title, 3));
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            TouchpointsManager mgr = TouchpointsManager.getInstance();

            // position indexes items directly, so the rows and the list must match. The type code
            // stored in loadTutorialItems picks the action.
            switch(items.get(position).type) {
                case 0: {

                    Intent intent = new Intent(TutorialsActivity.this, VideoActivity.class);
                    String intentFilePath = mgr.getTouchPointsTutorialVideoUrl();
                    // With a null URL, VideoActivity starts without data, shows its missing-video
                    // toast and finishes.
                    if (intentFilePath != null) {
                        intent.setDataAndType(Uri.parse(intentFilePath), "video/mp4");
                    }
                    startActivity(intent);
                    break;
                }
                case 1: {
                    Intent intent = new Intent(TutorialsActivity.this, VideoActivity.class);
                    String intentFilePath = mgr.getTouchPointsShippingVideoUrl();
                    if (intentFilePath != null) {
                        intent.setDataAndType(Uri.parse(intentFilePath), "video/mp4");
                    }
                    startActivity(intent);
                    break;
                }
                case 2: {
                    String surveyTitle = ResourceStrings.getString(R.string.practice_half_hour_title);
                    String surveySubtitle = ResourceStrings.getString(R.string.practice_subtitle);
                    // Each tap generates a new practice instance. Its id is passed under the
                    // "surveyInstanceId" extra, which SurveyInstanceActivity reads in onCreate.
                    String surveyId = TouchpointsManager.getInstance().generatePracticeHalfHourSurvey(surveyTitle, surveySubtitle);
                    Intent intent = new Intent(TutorialsActivity.this, SurveyInstanceActivity.class);
                    intent.putExtra("surveyInstanceId", surveyId);
                    startActivity(intent);
                    break;
                }
                case 3: {
                    String surveyTitle = ResourceStrings.getString(R.string.practice_lid_questions_title);
                    String surveySubtitle = ResourceStrings.getString(R.string.practice_subtitle);
                    String surveyId = TouchpointsManager.getInstance().generatePracticeLateInTheDaySurvey(surveyTitle, surveySubtitle);
                    Intent intent = new Intent(TutorialsActivity.this, SurveyInstanceActivity.class);
                    intent.putExtra("surveyInstanceId", surveyId);
                    startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        }

    };


    /**
     * One row: the text shown and the type code used on click.
     */
    private static class TutorialItem {
        String title;
        int type;

        public TutorialItem (String title, int type){
            this.title = title;
            this.type = type;
        }
    }

    private static class TutorialItemAdapter extends ArrayAdapter<TutorialItem> {

        private List<TutorialItem> items;
        private final Context context;

        public TutorialItemAdapter(Context context, List<TutorialItem> items) {
            super(context, R.layout.nav_list_item, items);
            this.context = context;
            this.items = items;
        }

        /**
         * Row views are reused through a holder kept in the view's tag, so the label is looked up
         * only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.nav_list_item, parent, false);
                holder = new ItemViewHolder();
                holder.label =(TextView) convertView.findViewById(R.id.NavTextView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.label.setText(items.get(position).title);
            return convertView;
        }

        private static  class ItemViewHolder {
            TextView label;
        }
    }
}
