// Local stand-in for the chip text field library (com.hootsuite.nachos), which no
// package registry serves here; written from the app's calls only.
package com.hootsuite.nachos;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipSpan;
import com.hootsuite.nachos.tokenizer.SpanChipTokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Auto-complete field whose typed (terminated) or picked entries become chips. */
public class NachoTextView extends MultiAutoCompleteTextView {

    private final StringBuilder terminators = new StringBuilder();
    private SpanChipTokenizer<?> chipTokenizer;
    private Object picked;
    private boolean editing;

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                chipTerminatedTokens(s);
            }
        });
    }

    /** Adds a character that ends a token and turns it into a chip. */
    public void addChipTerminator(char terminator) {
        // This takes no behaviour argument, unlike Nachos, whose addChipTerminator(char, int) also
        // chooses how much text a terminator chips. Here a terminator always chips just the token
        // before it.
        terminators.append(terminator);
    }

    public void setChipTokenizer(SpanChipTokenizer<?> tokenizer) {
        chipTokenizer = tokenizer;
        setTokenizer(tokenizer);
        chipTerminatedTokens(getText());
    }

    public SpanChipTokenizer<?> getChipTokenizer() {
        return chipTokenizer;
    }

    /** Turns all unfinished (non-chip) text into chips. */
    public void chipifyAllUnterminatedTokens() {
        Editable e = getText();
        if (chipTokenizer == null) {
            return;
        }
        List<int[]> gaps = gaps(e);
        editing = true;
        try {
            for (int i = gaps.size() - 1; i >= 0; i--) {
                int[] g = gaps.get(i);
                String token = e.subSequence(g[0], g[1]).toString().trim();
                if (!token.isEmpty()) {
                    e.replace(g[0], g[1], chipTokenizer.terminateToken(token, null));
                }
            }
        } finally {
            editing = false;
        }
    }

    /** Returns the unfinished (non-chip) texts, trimmed, in order. */
    public List<String> getTokenValues() {
        List<String> values = new ArrayList<>();
        Editable e = getText();
        for (int[] g : gaps(e)) {
            String token = e.subSequence(g[0], g[1]).toString().trim();
            if (!token.isEmpty()) {
                values.add(token);
            }
        }
        return values;
    }

    /** Returns the chips in the text, in order. */
    public List<Chip> getAllChips() {
        return sortedChips(getText());
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        picked = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    protected void replaceText(CharSequence text) {
        Object data = picked;
        picked = null;
        if (chipTokenizer == null) {
            super.replaceText(text);
            return;
        }
        clearComposingText();
        Editable e = getText();
        int end = getSelectionEnd();
        int start = chipTokenizer.findTokenStart(e, end);
        e.replace(start, end, chipTokenizer.terminateToken(text, data));
    }

    private void chipTerminatedTokens(Editable s) {
        if (editing || chipTokenizer == null || s == null) {
            return;
        }
        editing = true;
        try {
            // a chip whose text was edited is removed whole
            for (ChipSpan chip : s.getSpans(0, s.length(), ChipSpan.class)) {
                int start = s.getSpanStart(chip);
                int end = s.getSpanEnd(chip);
                if (end - start != chip.getText().length()) {
                    s.removeSpan(chip);
                    s.delete(start, end);
                }
            }
            for (int i = 0; i < s.length(); i++) {
                if (terminators.indexOf(String.valueOf(s.charAt(i))) < 0 || inChip(s, i)) {
                    continue;
                }
                int start = chipTokenizer.findTokenStart(s, i);
                String token = s.subSequence(start, i).toString().trim();
                CharSequence chip = token.isEmpty() ? "" : chipTokenizer.terminateToken(token, null);
                s.replace(start, i + 1, chip);
                i = start + chip.length() - 1;
            }
        } finally {
            editing = false;
        }
    }

    private static boolean inChip(Spanned s, int index) {
        for (Chip chip : s.getSpans(index, index + 1, Chip.class)) {
            if (s.getSpanStart(chip) <= index && index < s.getSpanEnd(chip)) {
                return true;
            }
        }
        return false;
    }

    private static List<Chip> sortedChips(Spanned s) {
        Chip[] chips = s.getSpans(0, s.length(), Chip.class);
        Arrays.sort(chips, Comparator.comparingInt(s::getSpanStart));
        return new ArrayList<>(Arrays.asList(chips));
    }

    /** The [start, end) ranges of text not covered by chips, in order. */
    private static List<int[]> gaps(Spanned s) {
        List<int[]> gaps = new ArrayList<>();
        int pos = 0;
        for (Chip chip : sortedChips(s)) {
            int start = s.getSpanStart(chip);
            if (start > pos) {
                gaps.add(new int[] {pos, start});
            }
            pos = Math.max(pos, s.getSpanEnd(chip));
        }
        if (pos < s.length()) {
            gaps.add(new int[] {pos, s.length()});
        }
        return gaps;
    }
}
