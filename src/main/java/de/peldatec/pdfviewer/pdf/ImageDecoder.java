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
        // Data that cannot be decoded gives a null bitmap, and the next statement then throws
        // NullPointerException.
        final Bitmap bitmap = BitmapFactory.decodeByteArray( data, 0, data.length, PdfDocument.options );
    
        // copy the bitmap's colours into a byte buffer as RGB samples, three bytes per pixel, and return
        final int[] pixels = new int[ bitmap.getWidth() * bitmap.getHeight() ];
        final ByteBuffer image = ByteBuffer.allocate( pixels.length * 3 );

        bitmap.getPixels( pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight() );
        // The buffer is returned with its position after the last written byte, not rewound.
        for ( final int pixel : pixels ) {
            image.put( (byte) ( pixel >> 16 ) ).put( (byte) ( pixel >> 8 ) ).put( (byte) pixel );
        }
        
		return image;
    }
}
