package com.talratia.checkin;

import com.a.a.a.e.b.m;

/**
 * Pairs a time slot with the service option it was picked for.
 */
public class SlotSelection {
    public final m slot;
    public final ServiceOption selection;

    public SlotSelection(final m slot, final ServiceOption selection) {
        this.slot = slot;
        this.selection = selection;
    }
}
