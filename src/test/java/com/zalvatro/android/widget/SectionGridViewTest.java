/*
 * Drives a section grid of two sections holding 3 and 10 items, laid out in three columns with
 * each section capped at two rows, inside a real activity run on the main looper. The adapter
 * gives only counts and labels. The grid turns them into flat positions, header and item view
 * types and span sizes. It routes taps to the header or item listener, or, once choice mode is on,
 * into checked state instead.
 */
package com.zalvatro.android.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The sectioned grid of the galleries: positions of headers and capped items, clicks, and choice mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectionGridViewTest {
    /**
     * Item counts per section, handed to the grid through getChildType.
     */
    private final int[] sizes = {3, 10};
    /**
     * Every header and item click the listeners receive, in the order they arrive.
     */
    private final List<String> clicks = new ArrayList<>();
    private SectionGridView grid;

    private SelectableItem item(ViewGroup parent) {
        // An empty anonymous subclass around a plain TextView; binding does nothing, so every cell
        // is blank.
        return new SelectableItem(parent, new TextView(parent.getContext())) {};
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new SectionGridView(activity, null);
        grid.setAdapter(new GroupedItemAdapter() {
            public int getGroupCount() { return sizes.length; }
            public int getChildType(int group) { return sizes[group]; }
            public Object getGroup(int group) { return "folder" + group; }
            public Object getChild(int group, int child) { return group + "/" + child; }
            public void onBindGroupViewHolder(SelectableItem holder, int group) { }
            public void onBindChildViewHolder(SelectableItem holder, int group, int child) { }
            public SelectableItem onCreateGroupViewHolder(ViewGroup parent) { return item(parent); }
            public SelectableItem onCreateChildViewHolder(ViewGroup parent) { return item(parent); }
        });
        // Three columns with a two-row cap show at most 6 items per section.
        grid.setNumOfColumns(3);
        grid.setNumOfLimitedDisplayRowsForSection(2);
        grid.setOnSectionHeaderClickedListener((item, section) -> clicks.add("header " + section));
        grid.setOnSectionItemClickedListener((item, section, index) -> clicks.add("item " + section + "/" + index));
        activity.setContentView(grid);
        // Runs the pending layout so that view holders exist when cell looks them up by position.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View cell(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void sectionsShowAHeaderRowAndAtMostTheLimitedRowsOfItems() {
        // header 0, items 1-3, header 4, items 5-10 (6 of 10 shown)
        assertEquals(11, grid.getRealAdapter().getItemCount());
        // Position 4 is the second header, and position 10 is the sixth and last shown item of
        // section 1.
        assertEquals(200, grid.getRealAdapter().getItemViewType(4));
        assertEquals(201, grid.getRealAdapter().getItemViewType(10));
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        // A header spans all three columns, while an item takes one.
        assertEquals(3, spans.getSpanSize(4));
        assertEquals(1, spans.getSpanSize(5));

        // Position 4 is the header of section 1, and position 6 is its item at index 1, coming
        // after the header at 4 and index 0 at 5.
        cell(4).performClick();
        cell(6).performClick();
        assertEquals(List.of("header 1", "item 1/1"), clicks);

        // A cap of 0 lifts the limit: 1 + 3 + 1 + 10 = 15 positions.
        grid.setNumOfLimitedDisplayRowsForSection(0);
        assertEquals(15, grid.getRealAdapter().getItemCount());
    }

    @Test
    public void longClickStartsChoiceOfItemsOfThatKindOnly() {
        List<String> changes = new ArrayList<>();
        // Multiple choice with this listener; nothing is checked until a long click starts it.
        grid.setChoiceMode(ChoiceRecyclerView.ChoiceMode.ChoiceModeMultiple, new SectionGridView.ActionModeListener() {
            public void onHeaderCheckedStateChanged(ActionMode mode, int section, long id, boolean checked) { changes.add("header " + section); }
            public void onItemCheckedStateChanged(ActionMode mode, int section, int index, long id, boolean checked) { changes.add("item " + section + "/" + index + " " + checked); }
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        });

        // Position 2 is section 0, index 1; the long click checks it and starts a choice of items.
        cell(2).performLongClick();
        cell(5).performClick();
        // A header tap while items are being chosen is ignored: it makes no change, adds no
        // checked header and sends no click.
        cell(4).performClick();
        // Tapping a checked item again unchecks it, which leaves only 1/0 checked.
        cell(2).performClick();

        assertEquals(List.of("item 0/1 true", "item 1/0 true", "item 0/1 false"), changes);
        assertArrayEquals(new Object[] {"1/0"}, grid.getCheckedSectionItems());
        assertEquals(0, grid.getCheckedSectionHeaderCount());
        // In choice mode, taps toggle checks and never reach the click listeners.
        assertEquals(List.of(), clicks);
    }
}
