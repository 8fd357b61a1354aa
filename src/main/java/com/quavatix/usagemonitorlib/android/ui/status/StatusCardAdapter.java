/*
 * Adapts an array of StatusCard objects to list rows. Each call inflates a single or stacked
 * layout and fills title, subtitle, body, button, icon and poster. Empty text and -1 images are
 * hidden. A row is clickable only when its card has an action and a non-empty button label, and a
 * tap passes the card to the listener.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatix.usagemonitor.androidui.R;

public class StatusCardAdapter extends ArrayAdapter<StatusCard> {

    private final Context context;
    private final OnCardClickListener listener;
    /**
     * Kept alongside the superclass copy so getView can index cards by position directly.
     */
    private final StatusCard[] cards;

    public StatusCardAdapter(Context context, OnCardClickListener listener, StatusCard[] cards) {
        super(context, R.layout.card_single_item, cards);
        this.context = context;
        this.listener = listener;
        this.cards = cards;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call, so the convertView argument is not reused.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        StatusCard card = cards[position];

        View rowView;
        if (card.getLayout() == StatusCard.Layout.SINGLE_CARD) {
            rowView = inflater.inflate(R.layout.card_single_item, parent, false);
        } else {
            rowView = inflater.inflate(R.layout.card_stacked_item, parent, false);
        }

        setTextOrHide((TextView)rowView.findViewById(R.id.Title), card.getTitle());
        setTextOrHide((TextView)rowView.findViewById(R.id.Subtitle), card.getSubtitle());
        setTextOrHide((TextView)rowView.findViewById(R.id.BodyText), card.getBodyText());

        TextView buttonLabel = (TextView)rowView.findViewById(R.id.MainButton);
        StatusCard.Action action = card.getAction();
        String label = card.getButtonLabel();
        // A card with NO_ACTION or an empty or null label gets no button and a disabled row. For
        // example, ViewDataStatus without a dashboard URL has a null label and is therefore not
        // clickable.
        if ((action == StatusCard.Action.NO_ACTION) || TextUtils.isEmpty(label) ){
            buttonLabel.setVisibility(View.GONE);
            rowView.setOnClickListener(null);
            rowView.setEnabled(false);
        } else {
            setTextOrHide(buttonLabel, card.getButtonLabel());
            // The card is stored as the row tag so the click handler can read it back from the
            // clicked view.
            rowView.setTag(card);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatusCard card = (StatusCard)v.getTag();
                    listener.onCardClicked(card);
                }
            });
        }

        ImageView iconView = (ImageView)rowView.findViewById(R.id.StatusIcon);
        int iconRes = card.getIconRes();
        if (iconRes == -1 ) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        }

        ImageView posterView = (ImageView)rowView.findViewById(R.id.StudyPoster);
        int posterRes = card.getPosterRes();
        if (posterRes == -1 ) {
            posterView.setVisibility(View.GONE);
        } else {
            posterView.setImageResource(posterRes);
            posterView.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    private void setTextOrHide(TextView tv, String text) {
        if (TextUtils.isEmpty(text)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            // Html.fromHtml treats raw newlines as whitespace, so they become <br/> first to keep
            // multi-line bodies, such as the upload body, on separate lines.
            text = text.replace("\n", "<br/>");
            tv.setText(Html.fromHtml(text));
        }
    }
}
