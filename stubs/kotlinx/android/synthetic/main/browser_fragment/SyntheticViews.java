// Part of the stand-in for the kotlin-android-extensions synthetic properties (see
// BrowserFragmentViews.kt): written in Java so the properties keep the plugin's platform types.
package kotlinx.android.synthetic.main.browser_fragment;

import android.support.v4.app.Fragment;
import android.view.View;

class SyntheticViews
{
    static <T extends View> T find(Fragment fragment, int id)
    {
        View view = fragment.getView();
        return view == null ? null : (T) view.findViewById(id);
    }
}
