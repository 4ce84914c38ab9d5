/*
 * A variant of the update card that reacts only to events with the keyboard label and closes with
 * a fade alone, without the slide. It also registers on the bus each time it is attached to a
 * window, matching the unregister on detach.
 */
package com.privolor.update;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.privolor.config.InKeyboardKeys;
import com.privolor.utils.BusUtils;

import com.squareup.otto.Subscribe;

public class UpdateCardViewKeyboard extends UpdateCardView {

    public UpdateCardViewKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpdateCardViewKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getLabel() {
        return InKeyboardKeys.inKeyboard;
    }

    @Override
    protected View.OnClickListener getHideClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // animate false makes hideCard play only the alpha fade.
                hideCard(cardContainer, false);
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            BusUtils.getBus().register(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            BusUtils.getBus().unregister(this);
        } catch (Exception e) {

        }
    }

    @Override
    @Subscribe
    public void onUpdateAvailable(UpdateEvent event) {
        // Same routing as the parent, keyed on the keyboard label that getLabel returns.
        if (getLabel().equals(event.label)) {
            callback = event.callback;
            showCard(cardContainer, true);
        }
    }
}
