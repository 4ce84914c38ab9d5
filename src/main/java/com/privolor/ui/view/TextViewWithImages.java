/*
 * Intercepts every setText call, turns image markers into ImageSpans over the marker text, and
 * hands the result on as a Spannable.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view that shows each "[img src=NAME/]" in its text as the drawable NAME, sized to the text.
 * The marker text stays in place under the image, so offsets into the text keep their meaning,
 * and getText() is a Spannable that callers can style further.
 */
public class TextViewWithImages extends AppCompatTextView {

    /**
     * Names may hold only ASCII letters, digits and underscores; group 1 is the drawable name.
     */
    private static final Pattern IMAGE_TAG = Pattern.compile("\\[img src=([a-zA-Z0-9_]+)/\\]");

    public TextViewWithImages(Context context) {
        super(context);
    }

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null text becomes an empty Spannable, so the view never receives null text.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
        Matcher matcher = IMAGE_TAG.matcher(spannable);
        // Each image is a square whose side is the text size in pixels.
        int size = (int) getTextSize();
        while (matcher.find()) {
            // getIdentifier returns 0 for a name with no drawable in this package.
            int id = getResources().getIdentifier(matcher.group(1), "drawable", getContext().getPackageName());
            Drawable drawable = id == 0 ? null : ContextCompat.getDrawable(getContext(), id);
            // Unknown names are left as their plain marker text; the loop moves on to the next
            // marker.
            if (drawable == null) continue;
            drawable.setBounds(0, 0, size, size);
            // The span covers the whole marker; exclusive ends keep text typed at either edge out
            // of the span.
            spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Always passed as SPANNABLE, whatever buffer type the caller asked for.
        super.setText(spannable, BufferType.SPANNABLE);
    }
}
