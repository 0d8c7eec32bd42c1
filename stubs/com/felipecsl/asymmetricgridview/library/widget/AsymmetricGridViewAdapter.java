// Stand-in for com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter of the
// old AsymmetricGridView library API (ArrayAdapter-like; Maven Central serves only 2.0.1, whose
// adapter is a final wrapper): only the members FeaturedManagerAdapter calls or overrides.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the items and lays them out in rows for an AsymmetricGridView: each list row is a
 * horizontal LinearLayout whose children are the item views from getActualView, each as wide as
 * its column span. Subclasses make the item views.
 */
public abstract class AsymmetricGridViewAdapter<T extends AsymmetricItem> extends BaseAdapter {

    protected final List<T> items;

    private final Context mContext;
    private final AsymmetricGridView mListView;
    private boolean mNotifyOnChange = true;
    /** First item index of each row, plus the item count at the end. */
    private final List<Integer> mRowStarts = new ArrayList<Integer>();

    public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, List<T> items) {
        mContext = context;
        mListView = listView;
        this.items = new ArrayList<T>(items);
        layoutRows();
    }

    /**
     * The view of the item at position (an item index, not a row).
     */
    public abstract View getActualView(int position, View convertView, ViewGroup parent);

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mRowStarts.size() - 1;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
        }
        int columns = mListView.getNumColumns();
        row.setWeightSum(columns);

        int first = mRowStarts.get(position);
        int end = mRowStarts.get(position + 1);
        for (int i = first; i < end; i++) {
            int child = i - first;
            View old = child < row.getChildCount() ? row.getChildAt(child) : null;
            View view = getActualView(i, old, row);
            if (view != old) {
                if (old != null) {
                    row.removeViewAt(child);
                }
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                row.addView(view, child);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.min(items.get(i).getColumnSpan(), columns));
            view.setLayoutParams(params);
        }
        while (row.getChildCount() > end - first) {
            row.removeViewAt(row.getChildCount() - 1);
        }
        return row;
    }

    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        changed();
    }

    public void remove(T item) {
        items.remove(item);
        changed();
    }

    public void clear() {
        items.clear();
        changed();
    }

    /**
     * Whether setItems, remove and clear redraw the grid; notifyDataSetChanged turns it back on.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    public List<T> copyOfObjects() {
        return new ArrayList<T>(items);
    }

    @Override
    public void notifyDataSetChanged() {
        layoutRows();
        mNotifyOnChange = true;
        super.notifyDataSetChanged();
    }

    private void changed() {
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        } else {
            layoutRows();
        }
    }

    /**
     * Fills rows from the left: an item starts a new row when its span does not fit in what is
     * left of the current one.
     */
    private void layoutRows() {
        int columns = mListView.getNumColumns();
        mRowStarts.clear();
        int used = columns;
        for (int i = 0; i < items.size(); i++) {
            int span = Math.min(Math.max(1, items.get(i).getColumnSpan()), columns);
            if (used + span > columns) {
                mRowStarts.add(i);
                used = 0;
            }
            used += span;
        }
        mRowStarts.add(items.size());
    }
}
