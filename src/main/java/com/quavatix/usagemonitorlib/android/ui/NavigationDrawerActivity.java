/*
 * Adds a slide-out navigation drawer to an action-bar activity. A subclass hands its DrawerLayout
 * and ListView to setupNavigationDrawer, which fills drawerItems from UMSDK settings, binds them
 * through DrawerItemAdapter, and wires an ActionBarDrawerToggle that swaps the title while the
 * drawer is open. A tap reads the item's numeric id, closes the drawer and, after a short delay,
 * starts the matching screen. The lifecycle and menu overrides forward to the toggle only once
 * drawerInitialized is set, so subclasses that never call setup keep the plain base behaviour.
 */
package com.quavatix.usagemonitorlib.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.UMLanguage;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.debug.DebugActivity;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerActivity extends BaseActionBarActivity 
{
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Set only at the end of setupNavigationDrawer; every method that touches drawerLayout or
     * drawerToggle checks it first, because those fields stay null until then.
     */
    private boolean drawerInitialized = false;
    
    /**
     * The same list instance is passed to DrawerItemAdapter, so buildDrawerItems refills it in
     * place instead of replacing it, keeping the adapter's rows in step.
     */
    private List<DrawerItem> drawerItems;
    private DrawerItemAdapter adapter;
    /**
     * Title shown before the drawer opened; null until the first open, in which case closing
     * leaves the current title alone.
     */
    private CharSequence savedTitle;


    
    /**
     * Must run after the layout holding both views is inflated, and before onPostCreate if the
     * toggle icon is to be synced there. Items are built while adapter is still null, so
     * buildDrawerItems skips its notify step on this first call. visible picks the initial lock
     * mode; e.g. false locks the drawer closed and hides the home indicator.
     */
    protected void setupNavigationDrawer(DrawerLayout layout, ListView drawerList, boolean visible)
    {
    	drawerLayout = layout;
    	this.drawerList = drawerList;
    	
        // Build the navigation drawer items
        buildDrawerItems();

        // Set up the drawer's list view with items and click listener
        adapter = new DrawerItemAdapter(this, drawerItems);
        this.drawerList.setAdapter(adapter);
        this.drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) 
            {
                // Rebuilds the options menu so it can reflect the closed drawer, then restores the
                // title saved when it opened.
                supportInvalidateOptionsMenu();
                
                if(savedTitle != null)
                {
                    setTitle(savedTitle);    
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) 
            {
                supportInvalidateOptionsMenu();
                // Saves the current title before replacing it with the app name, so onDrawerClosed
                // can put it back.
                savedTitle = getTitle();
                setTitle(ResourceStrings.getString(R.string.app_name));
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
    
        // Set before the call below, which returns early while the flag is false.
        drawerInitialized = true;
    
        setNavigationDrawerVisible(visible);
    }
    
    protected boolean isNavigationDrawerOpen()
    {
    	// Returns false before setup instead of touching a null drawerLayout.
    	return drawerInitialized && drawerLayout.isDrawerOpen(drawerList);    	
    }
    
    protected void setNavigationDrawerVisible(boolean visible)
    {
        if(!drawerInitialized)
        {
        	return;
        }
        
    	UiUtils.logTrace("NavigationDrawerActivity.setNavigationDrawerVisible " + visible);
        
    	// LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks the swipe gesture; the home
    	// button and drawer indicator follow the same flag so no icon offers a drawer that cannot
    	// open.
    	if(visible)
    	{
    		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    	}
    	else
    	{
    		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    	}
 		getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
 		getSupportActionBar().setHomeButtonEnabled(visible);
 		drawerToggle.setDrawerIndicatorEnabled(visible);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        
        // Skipped when the subclass never called setupNavigationDrawer.
        if(drawerInitialized)
        {
        	// Sync the toggle state after onRestoreInstanceState has occurred.
        	drawerToggle.syncState();   	
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if(drawerInitialized)
        {
        	drawerToggle.onConfigurationChanged(newConfig);
        }
    }
     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if(drawerInitialized && drawerToggle.onOptionsItemSelected(item))
        {
        	return true;    	
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Refills drawerItems from the current UMSDK settings and notifies the adapter if one exists,
     * so it can be called again later to refresh the menu. The first argument of each DrawerItem
     * is the id the click listener switches on; ids do not follow list order, so clicks must map
     * by id, not position. Home and About are added on every call; the rest depend on settings.
     */
    protected void buildDrawerItems()
    {
        if(drawerItems == null)
        {
            drawerItems = new ArrayList<>();
        }
        else
        {
            drawerItems.clear();
        }
        
        drawerItems.add(new DrawerItem(0, ResourceStrings.getString(R.string.nav_drawer_item_home), R.drawable.ic_dashboard));
        
        if(!TextUtils.isEmpty(UMSDK.getDashboardUrl()))
        {
            String label = UMSDK.getDashboardLabel();

            // An empty dashboard label falls back to the generic view-my-data text;
            // openDashboardBrowser applies the same rule so the drawer entry and browser title
            // match.
            if(label.length() <= 0)
            {
                label = ResourceStrings.getString(R.string.view_my_data);
            }

            drawerItems.add(new DrawerItem(6, label, R.drawable.data));
        }
        
        if(!TextUtils.isEmpty(UMSDK.getFaqUrl()))
        {
            drawerItems.add(new DrawerItem(2, ResourceStrings.getString(R.string.nav_drawer_item_faqs), R.drawable.ic_faq));
        }

        ArrayList<UMLanguage> languages = UMSDK.getUserSelectableLanguages();

        // Settings appears when surveys and touchpoints are both enabled, or when privacy mode,
        // re-registration or at least one user-selectable language is available; a null language
        // list counts as none.
        if((UMSDK.isSurveysEnabled() && TouchpointsManager.getInstance().isTouchpointsEnabled()) ||
                (UMSDK.isPrivacyModeEnabled() || UMSDK.isReRegistrationEnabled() || (languages != null && languages.size() > 0)))
        {
            drawerItems.add(new DrawerItem(3, ResourceStrings.getString(R.string.nav_drawer_item_settings), R.drawable.ic_settings));
        }
        
        if(UMSDK.helpEnabled())
        {
            drawerItems.add(new DrawerItem(1, ResourceStrings.getString(R.string.nav_drawer_item_help), R.drawable.ic_help));
        }
        
        drawerItems.add(new DrawerItem(4, ResourceStrings.getString(R.string.nav_drawer_item_about), R.drawable.ic_about));
        
        if(UsageMonitorApplication.isDevPresent())
        {
            drawerItems.add(new DrawerItem(5, "Debug", R.drawable.nav_drawer_debug));
        }
        
        // Null on the first call from setupNavigationDrawer, where the adapter is then created
        // from the already filled list.
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();    
        }
    }
    
    private class DrawerItemClickListener implements ListView.OnItemClickListener 
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) 
        {
            // Read at tap time; the delayed runnable uses only this copied id, not the position or
            // the list.
            final int itemId = drawerItems.get(position).id;
            
            drawerLayout.closeDrawer(drawerList);
            
            // The handler is created on the thread delivering the click, and the 250 ms delay lets
            // the drawer begin closing before the next screen starts.
            Handler handler = new Handler();
            
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Ids match those given in buildDrawerItems; an id with no case does nothing.
                    switch(itemId)
                    {
                        case 0:
                            launchActivity(MainActivity.class);
                            break;
                        case 6:
                            openDashboardBrowser();
                            break;
                        case 2:
                            openFaqBrowser();
                            break;
                        case 3:
                            launchActivity(SettingsActivity.class);
                            break;
                        case 1:
                            launchActivity(MainHelpActivity.class);
                            break;
                        case 4:
                            launchActivity(AboutActivity.class);
                            break;
                        case 5:
                            launchActivity(DebugActivity.class);
                            break;
                    }
                }
            }, 250);
        }
    }
    
    private void openFaqBrowser()
    {
        Intent intent = new Intent(this, FaqBrowserActivity.class);

        // CLEAR_TOP without SINGLE_TOP: if a browser activity is already in the task, it and
        // everything above it are closed and a fresh one receives the new title and url.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        String title = ResourceStrings.getString(R.string.title_faqs);
        
        intent.putExtra("title", title);
        intent.putExtra("url", UMSDK.getFaqUrl());
        
        startActivity(intent);
    }
    
    /**
     * Opens the same browser activity as the FAQ entry, given the dashboard url and a title chosen
     * by the same empty-label fallback used in buildDrawerItems.
     */
    private void openDashboardBrowser()
    {
        Intent intent = new Intent(this, FaqBrowserActivity.class);

        String label = UMSDK.getDashboardLabel();
        
        if(label.length() <= 0)
        {
            label = ResourceStrings.getString(R.string.view_my_data);
        }
        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("title", label);
        intent.putExtra("url", UMSDK.getDashboardUrl());

        startActivity(intent);
    }

    private void launchActivity(Class<?> activityClass)
    {
        Intent intent = new Intent(this, activityClass);

        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target, clearing activities
        // above it and delivering the intent to it instead of recreating it; e.g. choosing Home
        // from deeper screens returns to the running MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        startActivity(intent);
    }

    /**
     * One drawer row: a fixed action id, display text and a drawable resource for the row icon.
     */
    private class DrawerItem
    {
        int id;
        String label;
        int iconRes;
        
        DrawerItem(int id, String label, int iconRes)
        {
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
        }
    }
    
    /**
     * Binds DrawerItem rows to navigation_drawer_list_item views, setting only the text and which
     * side the icon sits on.
     */
    private static class DrawerItemAdapter extends ArrayAdapter<DrawerItem> 
    {    
        private List<DrawerItem> items;
        private final Context context;
        
        DrawerItemAdapter(Context context, List<DrawerItem> items)
        {
            super(context, R.layout.navigation_drawer_list_item, items);
            
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder viewHolder;
            
            // Recycled rows carry their ViewHolder as a tag, so findViewById runs only for newly
            // inflated rows.
            if(convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.navigation_drawer_list_item, parent, false);
                
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView)convertView.findViewById(R.id.drawerTextView);
                
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
    
            viewHolder.titleView.setText(items.get(position).label);
    
            Configuration config = context.getResources().getConfiguration();
            
            // getLayoutDirection exists only from API 17, so older devices are treated as
            // left-to-right. In RTL the icon goes in the right-hand compound slot, otherwise the
            // left; 0 clears the other slot, which matters when a recycled row changes direction.
            boolean rtl = (Build.VERSION.SDK_INT >= 17) &&
                          (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
            
            viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(rtl ? 0 : items.get(position).iconRes, 0, rtl ? items.get(position).iconRes : 0, 0);
                                    
            return convertView;
        }
        
        static class ViewHolder
        {
            TextView titleView;
        }    
    }
}
