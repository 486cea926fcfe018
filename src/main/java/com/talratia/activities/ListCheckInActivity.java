/*
 * Step screen that shows its items as a checkable list and drives the check-in button from the
 * selection. onCreate gets layout ids from the subclass, sets the content view, loads the items
 * and saved selection, and drops selections no longer among the items. It then binds a
 * CheckableAdapter that refreshes the views on each toggle. The selection is handed back to the
 * subclass through onSelectionChanged on pause and before check-in. A global-layout listener sizes
 * the list to its rows, taking height from a filler view below it.
 */
package com.talratia.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talratia.checkin.CheckableAdapter;
import com.talratia.henryday.R;

import java.util.List;
import java.util.Set;

public abstract class ListCheckInActivity<E> extends CheckInStepActivity {
    protected List<E> items;
    protected ArrayAdapter<E> adapter;
    /**
     * Shared with the adapter, which toggles entries in it; canCheckIn requires it to be
     * non-empty.
     */
    protected Set<E> selectedItems;

    /**
     * With inPlace false the params are replaced by a LinearLayout.LayoutParams copy; with true
     * the existing object is changed in place.
     */
    protected void setViewHeight(View view, int height, boolean inPlace) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!inPlace) {
            params = new LinearLayout.LayoutParams(params);
        }

        params.height = height;
        view.setLayoutParams(params);
    }

    private ListLayoutIds layoutIds;

    protected void onRowBound(View row, E boundItem) {
    }

    protected abstract void onSelectionChanged(Set<E> selection);

    /**
     * Largest filler height seen so far, kept because the filler shrinks once the list takes its
     * space.
     */
    private int lastFillerHeight;

    /**
     * Runs on every global layout. The list wants one cell height plus padding per item, limited
     * by the space the filler had, and the filler keeps the rest. Example: 60 px cells, 5 items
     * and 200 px of filler give a 200 px list and a 0 px filler; 2 items give 120 and 80. Heights
     * are only set when the list height changes, so the next layout pass does not resize again.
     */
    protected void adjustListHeight(ListView list) {
        View filler = findViewById(R.id.checkin_filler);

        int cellHeight = (int) getResources().getDimension(R.dimen.cell_height)
                + (int) getResources().getDimension(R.dimen.cell_padding);
        int minSize = cellHeight * items.size();

        int fillerMax = Math.max(filler.getHeight(), lastFillerHeight);
        int listHeight = Math.min(minSize, fillerMax);

        if (listHeight != list.getHeight()) {
            setViewHeight(list, listHeight, true);
            setViewHeight(filler, fillerMax - listHeight, false);
        }

        lastFillerHeight = fillerMax;
    }

    protected void attachLayoutListener(final ListView listView) {
        ViewTreeObserver observer = listView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustListHeight(listView);
            }
        });
    }

    /**
     * A weight of 0 lets the right header wrapper take only its content width; a weight of 1 lets
     * it share the row's spare width.
     */
    protected void setHeaderWeight(boolean collapseRight) {
        View wrapper = findViewById(R.id.list_header_right);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
        lp.weight = collapseRight ? 0.0F : 1.0F;
        wrapper.setLayoutParams(lp);
    }

    protected abstract ListLayoutIds getLayoutIds();

    protected abstract List<E> loadItems();

    protected abstract Set<E> loadSelectedItems();

    @Override
    protected boolean canCheckIn() {
        return !selectedItems.isEmpty();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListLayoutIds ids = getLayoutIds();
        this.layoutIds = ids;

        setContentView(ids.getLayoutResId());
        setupViews();

        items = loadItems();
        selectedItems = loadSelectedItems();

        // Drop selections that are no longer in the list
        if (selectedItems.retainAll(items)) {
            // Subclasses are told only when retainAll actually removed something.
            onSelectionChanged(selectedItems);
        }


        final ListView listView = (ListView) findViewById(ids.getListViewId());
        attachLayoutListener(listView);

        // The row layout, title and check box ids come from the subclass's ListLayoutIds, and the
        // Runnable refreshes the button after each toggle.
        CheckableAdapter<E> newAdapter = new CheckableAdapter<E>(this, ids.getRowLayoutId(),
                ids.getTitleViewId(), ids.getCheckBoxId(), items, selectedItems, new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                    };
                }) {
            @Override
            protected void onBindCheckBox(View row, E boundItem) {
                CheckBox checkBox = (CheckBox) row.findViewById(layoutIds.getCheckBoxId());
                // Each bound row's check box background is tinted with the accent color before the
                // subclass hook runs.
                checkBox.getBackground().setColorFilter(getBranding().config.accentColor.intValue(),
                        PorterDuff.Mode.MULTIPLY);

                onRowBound(row, boundItem);
            }
        };
        listView.setAdapter(newAdapter);
        this.adapter = newAdapter;

        Button nextButton = getNextButton();
        // The title bar's next button leads to the store info screen through goNext.
        nextButton.setVisibility(View.VISIBLE);
        refreshViews();
    }

    @Override
    protected void onPause() {
        onSelectionChanged(selectedItems);
        super.onPause();
    }

    protected void refreshList() {
        // Keeps the selection a subset of the items after the list has changed.
        selectedItems.retainAll(items);
        adapter.notifyDataSetChanged();
        refreshViews();
    }

    /**
     * Single-select helper; a null item clears the selection.
     */
    protected void selectItem(E item) {
        selectedItems.clear();
        if (item != null) {
            selectedItems.add(item);
        }
        refreshList();
    }

    protected void saveSelection() {
        onSelectionChanged(selectedItems);
    }

    @Override
    protected void performCheckIn() {
        // The selection is saved before the base builds the request from the app's guest form.
        saveSelection();
        super.performCheckIn();
    }

    protected abstract void setupViews();

    protected interface ListLayoutIds {
        int getLayoutResId();

        int getListViewId();

        int getRowLayoutId();

        int getTitleViewId();

        int getCheckBoxId();
    }
}
