/*
 * Callback the adapter invokes with the card whose row was tapped.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

public interface OnCardClickListener {
    void onCardClicked(StatusCard card);
}
