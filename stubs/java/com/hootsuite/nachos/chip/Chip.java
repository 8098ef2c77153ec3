// Local stand-in for the chip text field library (com.hootsuite.nachos), which no
// package registry serves here; written from the app's calls only.
package com.hootsuite.nachos.chip;

/** A chip in a NachoTextView. */
public interface Chip {

    /** Returns the data object attached to this chip (may be null). */
    Object getData();
}
