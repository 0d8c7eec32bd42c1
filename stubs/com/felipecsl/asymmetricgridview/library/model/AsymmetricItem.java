// Stand-in for com.felipecsl.asymmetricgridview.library.model.AsymmetricItem of the old
// AsymmetricGridView library API (Maven Central serves only 2.0.1, with another API): only the
// members FeaturedItem implements.
package com.felipecsl.asymmetricgridview.library.model;

import android.os.Parcelable;

/**
 * An item of an AsymmetricGridView: how many columns and rows of the grid it takes.
 */
public interface AsymmetricItem extends Parcelable {

    int getColumnSpan();

    int getRowSpan();
}
