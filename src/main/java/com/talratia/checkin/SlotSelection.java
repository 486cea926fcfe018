package com.talratia.checkin;

import com.a.a.a.e.b.m;

/**
 * Pairs a store's map marker with what it shows.
 */
public class SlotSelection {
    public final m marker;
    public final ServiceOption info;

    public SlotSelection(final m marker, final ServiceOption info) {
        this.marker = marker;
        this.info = info;
    }
}
