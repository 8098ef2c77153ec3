// Local stand-in for the chip text field library (com.hootsuite.nachos), which no
// package registry serves here; written from the app's calls only.
package com.hootsuite.nachos.tokenizer;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipSpan;
import com.hootsuite.nachos.chip.ChipSpanChipCreator;

/** Makes chip text and splits the field's text into tokens: the runs between chips. */
public class SpanChipTokenizer<C extends Chip> implements MultiAutoCompleteTextView.Tokenizer {

    private final Context context;
    private final ChipSpanChipCreator creator;
    private final Class<C> chipClass;

    public SpanChipTokenizer(Context context, ChipSpanChipCreator creator, Class<C> chipClass) {
        this.context = context;
        this.creator = creator;
        this.chipClass = chipClass;
    }

    /** Returns {@code text} with one chip span carrying {@code data} over it ("" if no text). */
    public CharSequence terminateToken(CharSequence text, Object data) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        ChipSpan chip = creator.createChip(context, text, data);
        // Nachos' own tokenizer surrounds the chip text with separator characters before spanning
        // it. This stub spans the bare text, so a chip covers exactly the characters passed in.
        SpannableString s = new SpannableString(text);
        s.setSpan(chip, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int start = 0;
        if (text instanceof Spanned sp) {
            for (C chip : sp.getSpans(0, cursor, chipClass)) {
                int end = sp.getSpanEnd(chip);
                if (end <= cursor) {
                    start = Math.max(start, end);
                }
            }
        }
        while (start < cursor && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        return start;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int end = text.length();
        if (text instanceof Spanned sp) {
            for (C chip : sp.getSpans(cursor, end, chipClass)) {
                int start = sp.getSpanStart(chip);
                if (start >= cursor) {
                    end = Math.min(end, start);
                }
            }
        }
        return end;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text;
    }
}
