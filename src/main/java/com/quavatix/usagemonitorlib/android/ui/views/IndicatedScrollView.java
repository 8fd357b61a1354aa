/*
 * A ScrollView that shows an indicator view while content remains below the visible area and hides
 * it once the bottom is in view. Visibility is recomputed after the first layout, whenever the
 * indicator is set, and on every scroll change.
 */
package com.quavatix.usagemonitorlib.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class IndicatedScrollView extends ScrollView {

    private View iconView = null;

    public IndicatedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateIconVisibility();
                // The listener removes itself after its first call, so it checks visibility once,
                // when sizes are first known.
                IndicatedScrollView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }


    public void setIconView(View iconView) {
        this.iconView = iconView;

        updateIconVisibility();
    }

    private void updateIconVisibility() {
        if (getChildCount() > 0 && iconView != null) {
            View child = getChildAt(getChildCount() - 1);

            // Gives the pixels of the last child still hidden below the viewport's bottom edge.
            // For example, child bottom 1200, height 800 and scrollY 300 give 100, so the icon
            // stays visible.
            int diff = (child.getBottom() - (this.getHeight() + this.getScrollY()));

            if (diff <= 0) {
                iconView.setVisibility(INVISIBLE);
            } else {
                iconView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy)
    {
        updateIconVisibility();

        super.onScrollChanged(x, y, oldx, oldy);
    }
}
