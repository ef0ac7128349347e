/*
 * Parcelable.Creator that rebuilds PageResult objects from a Parcel and creates PageResult arrays
 * of the requested size.
 */
package de.peldatec.pdfviewer.pdf;

import android.os.Parcel;
import android.os.Parcelable;

final class PageResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        return new PageResult(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PageResult[size];
    }
}
