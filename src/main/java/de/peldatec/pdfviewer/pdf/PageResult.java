package de.peldatec.pdfviewer.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the generated page image and additional information about a PDF page
 */
public final class PageResult implements Parcelable {

  /**
   * Used when generating a Parcelable
   */
  public static final Parcelable.Creator CREATOR = new PageResultCreator();
  /**
   * the page image; may be null if only text output was requested
   */
  public final Bitmap bitmap;
  /**
   * the bounds of the bitmap
   */
  public final Rect bounds;
  /**
   * the links of the page, as PageLink objects; may be null
   */
  public final List links;
  /**
   * additional page attributes
   */
  public final Map attributes = new HashMap();


  /**
   * Creates a new result object
   * 
   * @param   bitmap  the result image; may be null if no image was requested for this page
   * @param   bounds  the bounds of the bitmap
   * @param   links   a List with the page's links; may be null
   */
  public PageResult(final Bitmap bitmap, final Rect bounds, final List links) {
    this.bitmap = bitmap;
    this.bounds = bounds;
    this.links = links;
  }
  
  /**
   * The rendered bitmap must not be null here, because the zoom below divides by its size.
   */
  public PageResult(final PdfPage page) throws IOException {
    this.bitmap = page.renderToBitmap();
    this.links = page.getLinks();

    final RectF bounds = page.getCropBox();
    // The smaller scale factor fits the whole page into the bitmap and keeps the aspect ratio. For
    // example, a 600x800 page in a 300x300 bitmap gives zoom min(0.5, 0.375) = 0.375 and bounds of
    // 225x300.
    final float width = bounds.width(), height = bounds.height(), zoom = Math.min(this.bitmap.getWidth() / width, this.bitmap.getHeight() / height);
    
    this.bounds = new Rect(0, 0, (int)(width * zoom), (int)(height * zoom));

    this.setAttribute("UsesEmbeddedFonts", page.usesEmbeddedFonts);
    this.setAttribute("ContainsInternalLinks", page.hasInternalLinks);
    this.setAttribute("ContainsExternalLinks", page.hasExternalLinks);
    
    if (!page.warnings.isEmpty()) {
      // group all errors to a single attribute
      
      final StringBuilder hadErrors = new StringBuilder();
      // At most five warnings are joined, each followed by a blank line. For example, seven
      // warnings give five texts plus "2 more errors have occurred."
      final int count = 5;
      
      // the first 5 errors will be shown, if more errors have occurred, we will add some "... more errors have occurred hint"
      
      for (int i = 0; i < count && i < page.warnings.size(); i++) {
        hadErrors.append((String)page.warnings.get(i));
        hadErrors.append("\n\n");
      }
      
      if (page.warnings.size() > count) {
        final int numMore = page.warnings.size() - count;
        
        hadErrors.append("\n\n");
        hadErrors.append(numMore);
        hadErrors.append(numMore == 1 ? " more error has occurred." : " more errors have occurred.");
      }
      
      this.setAttribute("HadErrors", hadErrors.toString());
    }
  }
  
  /**
   * This is a text-only result with no bitmap, bounds or links; the HTML is only reachable
   * through the "TextHTML" attribute.
   */
  public PageResult(final String textHtml) {
    this.bitmap = null;
    this.bounds = null;
    this.links = null;
    
    this.setAttribute("TextHTML", textHtml);
  }

  /**
   * Used when creating the object from the Parcelable representation
   * 
   * @param   parcel  holds the data used to create the object
   */
  PageResult(final Parcel parcel) {
    // The read order must mirror writeToParcel: flag, PNG bytes, width, height; then flag and
    // list; then the attribute map.
    if (parcel.readByte() > 0) {
      // Decoded pixels are copied row by row into this bitmap, so it must be at least as large as
      // the decoded image, or setPixels throws.
      this.bitmap = PdfDocument.getSharedBitmap();
      this.decodeBitmap(parcel.createByteArray());
      this.bounds = new Rect(0, 0, parcel.readInt(), parcel.readInt());
    } else {
      this.bitmap = null;
      this.bounds = null;
    }
    if (parcel.readByte() > 0) {
      // The class loader lets list entries of this package, such as PageLink, be recreated.
      this.links = parcel.readArrayList(this.getClass().getClassLoader());
    } else {
      this.links = null;
    }
    parcel.readMap(this.attributes, this.getClass().getClassLoader());
  }


  /**
   * See if an attribute is present
   * 
   * @param   name  the name of the attribute
   * @return  true if the attribute is present
   */
  public final boolean hasAttribute(final String name) {
    return this.attributes.containsKey(name);
  }


  /**
   * Returns a page attribute.
   * Attributes may be set for a page like additional data which is needed for the application
   * 
   * @param   name  the name of the attribute
   * @return  the attribute object; may be null, if the attribute has not ben set
   */
  public final Object getAttribute(final String name) {
    return this.attributes.get(name);
  }


  /**
   * Set a new attribute for the page
   * 
   * @param   name  the name of the attribute to set
   * @param   value the new value for the attribute; may be null to reset the attribute
   */
  public final void setAttribute(final String name, final Object value) {
    this.attributes.put(name, value);
  }

  /**
   * Decodes a bitmap from a byte array
   * 
   * @param   data    encoded bitmap
   */
  private void decodeBitmap(final byte[] data) {
    // free up as much memory as possible before decoding the cached bitmap
    
    System.gc();

    // Any Throwable, including OutOfMemoryError, is reported as the same RuntimeException, and the
    // original cause is not kept.
    try {
      final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
      final int width = decodedBitmap.getWidth(), height = decodedBitmap.getHeight();
      // A single-row buffer keeps the extra memory at one row of ints instead of a second full
      // image.
      final int[] buffer = new int[width];

      // copy the pixels of the image to the buffered bitmap
      
      synchronized (this.bitmap) {
        // Both this copy and encodePng lock on the bitmap, so a half-copied image is never
        // compressed.
        for (int y = 0; y < height; ++y) {
          decodedBitmap.getPixels(buffer, 0, width, 0, y, width, 1);
          this.bitmap.setPixels(buffer, 0, width, 0, y, width, 1);
        }
      }
      
      // free up used memory
      
      decodedBitmap.recycle();
    } catch (final Throwable t) {
      System.gc();
      throw new RuntimeException("Not enough memory to decode cached bitmap!");
    }
  }


  /**
   * Encode the stored bitmap as PNG
   *
   * @return  encoded PNG
   */
  private byte[] encodePng() {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    // encode and compress the bitmap

    synchronized (this.bitmap) {
      // PNG is lossless, so the quality value of 90 has no effect on the output.
      this.bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
    }

    return out.toByteArray();
  }


  public final int describeContents() {
    return 0;
  }


  public final void writeToParcel(final Parcel parcel, final int flags) {
    // Bounds must be non-null whenever a bitmap is present, since its width and height are written
    // with it.
    if (this.bitmap != null) {
      parcel.writeByte((byte)1);
      parcel.writeByteArray(this.encodePng());
      parcel.writeInt(this.bounds.width());
      parcel.writeInt(this.bounds.height());
    } else {
      parcel.writeByte((byte)0);
    }
    if (this.links != null) {
      parcel.writeByte((byte)1);
      parcel.writeList(this.links);
    } else {
      parcel.writeByte((byte)0);
    }
    
    // Every attribute value must be a type Parcel.writeMap can write, otherwise writing fails at
    // runtime.
    parcel.writeMap(this.attributes);
  }
}
