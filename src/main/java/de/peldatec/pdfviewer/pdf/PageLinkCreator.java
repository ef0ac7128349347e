/*
 * Parcelable.Creator for PageLink: createFromParcel rebuilds a PageLink through its Parcel
 * constructor, and newArray creates typed arrays.
 */
package de.peldatec.pdfviewer.pdf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for PageLink instances, written as required by Android.
 * 
 * @depend - «create» - PageLink
 */
final class PageLinkCreator implements Parcelable.Creator {

  /**
   * Rebuilds a PageLink through its Parcel constructor.
   */
  public final Object createFromParcel(Parcel parcel) {
    return new PageLink(parcel);
  }

  public final Object[] newArray(int size) {
    // A PageLink[] is created, so callers can cast the result to that type.
    return new PageLink[size];
  }
}
