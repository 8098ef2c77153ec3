// Local stand-in for the chip text field library (com.hootsuite.nachos), which no
// package registry serves here; written from the app's calls only.
package com.hootsuite.nachos;

/** The settings handed to a chip creator's configuring hook; the app gives none. */
public class ChipConfiguration {
}
