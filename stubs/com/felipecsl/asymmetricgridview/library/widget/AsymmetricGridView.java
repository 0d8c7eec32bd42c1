// Stand-in for com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView of the old
// AsymmetricGridView library API (Maven Central serves only 2.0.1, with another API): a ListView
// whose rows an AsymmetricGridViewAdapter fills with items side by side.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A grid built on a ListView, so header views and scrolling work as in a list. Each list row holds
 * as many items as their column spans fit into the requested column count.
 */
public class AsymmetricGridView extends ListView {

    private int mRequestedColumnCount = 1;

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestedColumnCount(int columnCount) {
        mRequestedColumnCount = Math.max(1, columnCount);
    }

    public int getNumColumns() {
        return mRequestedColumnCount;
    }
}
