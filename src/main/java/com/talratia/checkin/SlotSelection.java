package com.talratia.checkin;

import com.remote.client.api.data.model.TimeSlot;

/**
 * Pairs a time slot with the service option it was picked for.
 */
public class SlotSelection {
    public final TimeSlot slot;
    public final ServiceOption selection;

    public SlotSelection(final TimeSlot slot, final ServiceOption selection) {
        this.slot = slot;
        this.selection = selection;
    }
}
