// Local stand-in for the chip text field library (com.hootsuite.nachos), which no
// package registry serves here; written from the app's calls only.
package com.hootsuite.nachos;

/** Colours given to new chips. */
public class ChipConfiguration {

    public final int backgroundColor;
    public final int textColor;

    public ChipConfiguration() {
        this(0xFFE0E0E0, 0xDE000000);
    }

    public ChipConfiguration(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }
}
