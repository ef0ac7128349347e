package de.peldatec.pdfviewer.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.peldatec.common.util.BufferUtil;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Decoder for image streams, decoding them via BitmapFactory into raw pixel data.
 * 
 * @depend - «create» - Bitmap
 * @see PdfDocument
 */
final class ImageDecoder extends StreamDecoder {
	@Override
  public final ByteBuffer decode( ByteBuffer buffer, Map parameters ) {
		// read data from the buffer
		byte[] data = BufferUtil.toByteArray( buffer );
        final Bitmap bitmap = BitmapFactory.decodeByteArray( data, 0, data.length, PdfDocument.bitmapOptions );

        // data that cannot be decoded gives a null bitmap
        if ( bitmap == null ) {
            throw new IllegalStateException( "Cannot decode image data!" );
        }
    
        // copy bitmap contents into byte buffer and return
        final ByteBuffer image = ByteBuffer.allocate( bitmap.getRowBytes() * bitmap.getHeight() );

        // The buffer is returned with its position after the last written byte, not rewound.
        bitmap.copyPixelsToBuffer( image );
        
		return image;
    }
}
