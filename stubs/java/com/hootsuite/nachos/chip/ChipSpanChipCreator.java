// Local stand-in for the chip text field library (com.hootsuite.nachos), which no
// package registry serves here; written from the app's calls only.
package com.hootsuite.nachos.chip;

import android.content.Context;

import com.hootsuite.nachos.ChipConfiguration;

/** Makes ChipSpans; subclass it to attach icons or data. */
public class ChipSpanChipCreator {

    public ChipSpan createChip(Context context, CharSequence text, Object data) {
        return new ChipSpan(context, text, null, data);
    }

    /** Configures a new chip; the chip keeps its own colours. */
    public void configureChip(ChipSpan chip, ChipConfiguration configuration) {
    }
}
