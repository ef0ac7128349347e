package de.peldatec.pdfviewer.pdf;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a link in a PDF page
 */
public final class PageLink implements Parcelable  {
  
  /**
   * Used when generating a Parcelable
   */
  public static final Parcelable.Creator CREATOR = new PageLinkCreator();
  /**
   * The bounds of the link
   */
  public final RectF bounds;
  /**
   * The invocation target of the link; may point to an URL
   * or may a link with the scheme "page://" followed by the page index to which to navigate
   */
  public final String target;
  /**
   * Optional coordinates which gives information further information about the link target.
   * This may be information like an X and Y coordinate on the target page
   */
  public final float[] coordinates;


  /**
   * Creates a new page link
   * 
   * @param   bounds  bounds of the link
   * @param   target  link target, may be an absolute or relative URL, as well as an invalid URL (but encoded as String)
   */
  public PageLink(final RectF bounds, final String target) {
    this.bounds = bounds;
    this.target = target;
    this.coordinates = null;
  }
  
  /**
   * Creates a new page link which points to another page in the document
   * 
   * @param   bounds        bounds of the link
   * @param   pageIdx       index of the page to which to navigate
   * @param   coordinates   coordinates on the page which should be shown
   */
  public PageLink(final RectF bounds, final int pageIdx, final float[] coordinates) {
    this.bounds = bounds;
    this.target = "page://" + pageIdx;
    this.coordinates = coordinates;
  }

  /**
   * Used when creating objects for the Parcelable/Parcel
   * 
   * @param   parcel  holds the data for the object to create
   */
  PageLink(final Parcel parcel) {
    this.bounds = (RectF)parcel.readParcelable(this.getClass().getClassLoader());
    this.target = parcel.readString();
    
    // A length of 0 stands for both null and an empty array, so an empty array comes back as null.
    final int coordinatesLength = parcel.readInt();
    
    if (coordinatesLength > 0) {
      this.coordinates = new float[coordinatesLength];
      // writeFloatArray stores its own length as well, and readFloatArray checks that length
      // against this array, which is sized from the count written first.
      parcel.readFloatArray(this.coordinates);
    } else {
      this.coordinates = null;
    }
  }


  /**
   * Gets the index of the page which a page link points to
   * 
   * @return  page index
   */
  public final int getPageNumber() {
    return Integer.parseInt(this.target.substring("page://".length()));
  }


  public final int describeContents() {
    return 0;
  }


  public final void writeToParcel(final Parcel parcel, final int flags) {
    // The field order here must match the Parcel constructor, which reads bounds, target, count
    // and then floats.
    parcel.writeParcelable(this.bounds, flags);
    parcel.writeString(this.target);
    if (this.coordinates == null) {
      parcel.writeInt(0);
    } else {
      parcel.writeInt(this.coordinates.length);
      parcel.writeFloatArray(this.coordinates);
    }
  }
}
