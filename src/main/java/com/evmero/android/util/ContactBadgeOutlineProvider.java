/*
 * Outlines a view as a rounded rectangle with a radius of half its shorter side, capped at 24 dp.
 */
package com.evmero.android.util;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A round outline: a circle for a square badge, round ends for a message bubble.
 */
public class ContactBadgeOutlineProvider extends ViewOutlineProvider {
    @Override
    public void getOutline(View view, Outline outline) {
        float maxRadius = 24 * view.getResources().getDisplayMetrics().density;
        // At density 2 the cap is 48 px. An 80×80 view gets 40, a circle; a 300×200 view gets 48,
        // rounded corners only.
        float radius = Math.min(Math.min(view.getWidth(), view.getHeight()) / 2f, maxRadius);
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
