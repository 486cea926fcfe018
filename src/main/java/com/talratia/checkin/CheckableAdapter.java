/*
 * ArrayAdapter whose rows each carry a checkbox tied to a selection set owned by the caller.
 * getView sets each row's checked state from that set and gives the row and its checkbox the same
 * click listener, which calls toggleItem to flip membership, update the checkbox and run the
 * optional onChange callback. Subclasses add per-row binding through onBindCheckBox.
 */
package com.talratia.checkin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.List;
import java.util.Set;

/**
 * For use with a list view, adds custom functionality where user can press on an entire row to target
 * a single checkbox in their give position. Fires off an event when checkbox state changes to allow a
 * list to be prepared of selected items,
 */
public class CheckableAdapter<E> extends ArrayAdapter<E> {
    /**
     * Changed in place, so the caller reads the current selection straight from this set.
     */
    protected final Set<E> selectedItems;
    protected final Runnable onChange;

    private final int checkBoxId;

    private class RowClickListener implements View.OnClickListener {
        private final int position;

        public RowClickListener(final int position) {
            this.position = position;
        }

        @Override
        public void onClick(final View view) {
            CheckableAdapter.this.toggleItem(view, position);
        }
    }

    public CheckableAdapter(final Context context,
                            final int layout,
                            final int viewId,
                            final int checkBoxId,
                            final List<E> items,
                            final Set<E> selectedItems,
                            final Runnable onChange) {
        super(context, layout, viewId, items);
        this.selectedItems = selectedItems;
        this.onChange = onChange;

        this.checkBoxId = checkBoxId;
    }

    protected void toggleItem(final View view, final int position) {
        // A click on the checkbox passes the checkbox itself; a click on the row passes the row
        // view, so the checkbox is found by its id.
        final CheckBox checkBox = (CheckBox)((view instanceof CheckBox) ? view : view.findViewById(checkBoxId));

        final E item = getItem(position);
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
            checkBox.setChecked(false);
        } else {
            selectedItems.add(item);
            checkBox.setChecked(true);
            notifyDataSetChanged();
        }

        // onChange may be null, in which case no callback runs.
        if (onChange != null)
            onChange.run();
    }

    protected void onBindCheckBox(final View view, final E item) {
        // noop
    }

    @Override
    public View getView(final int position, final View convert, final ViewGroup parent) {
        final View view = super.getView(position, convert, parent);

        final E item = getItem(position);

        final CheckBox checkBox = (CheckBox)view.findViewById(checkBoxId);
        final RowClickListener listener = new RowClickListener(position);
        checkBox.setOnClickListener(listener);
        // Rows are recycled, so the checked state and the position-bound listener are reset on
        // every bind from the selection set.
        checkBox.setChecked(selectedItems.contains(item));
        view.setOnClickListener(listener);

        onBindCheckBox(view, item);

        return view;
    }
}
