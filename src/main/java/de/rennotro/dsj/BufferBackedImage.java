/*
 * Keeps a BufferedImage's pixel bytes in step with raw frame bytes held either in a direct
 * ByteBuffer it allocates itself or in a read-only memory-mapped file region. Each constructor
 * derives the row stride and frame size from width and bits per pixel. At 24 bpp or more, pixels
 * aliases the raster's own byte array, so a copy updates the image directly; below that it is a
 * separate array. refreshPixels copies from whichever source sourceMode selects, and closeFiles
 * releases the file channel for the mapped sources.
 */
package de.rennotro.dsj;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Image whose pixel data is copied from a direct or a memory-mapped buffer 
 * each time <code>refreshPixels</code> is called.
 */
final class BufferBackedImage extends BufferedImage {
	ByteBuffer buffer;
	MappedByteBuffer mappedBuffer; 
	private RandomAccessFile file;
	private FileChannel channel;
	private WritableRaster raster;
	byte[] pixels;
	/**
	 * scanlineStride is bytes per row and dataSize bytes per frame; for example, 640x480 at 24 bpp
	 * gives 1920 and 921600.
	 */
	private int scanlineStride, dataSize, bpp, sourceMode;
	boolean rowByRow;
	
	BufferBackedImage(int width, int height, int bitsPerPixel) {
		super(width, height, bitsPerPixel > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		buffer = ByteBuffer.allocateDirect(width*height*bitsPerPixel/8);
		scanlineStride = width*bitsPerPixel/8;
		bpp = bitsPerPixel;
		dataSize = width*height*bpp/8;
		// When true, refreshPixels copies rows bottom-up, which flips the source frame vertically
		// into the raster.
		rowByRow = (bpp >= 24);
		if(bpp >= 24) {
			raster = getWritableTile(width, height);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else pixels = new byte[dataSize];
		sourceMode = 0;
	}

	BufferBackedImage(DSFiltergraph sourceGraph, RandomAccessFile file, int width, int height, int bitsPerPixel) throws IOException {
		super((int)sourceGraph.getMediaDimension().getWidth(), height, bitsPerPixel > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		// With flag bit 0x40000 set, the row width follows the media width, matching the width
		// given to super.
		if((sourceGraph.getOutFlags() & 0x40000) != 0) width = (int)sourceGraph.getMediaDimension().getWidth();
		this.file = file;
		channel = this.file.getChannel();
		int bufferSize = 1;

		// For graph type 4 with width below 1024, six frames are mapped; 640x480 at 24 bpp maps
		// 5529600 bytes.
		if(sourceGraph.type == 4 && width < 1024) bufferSize = 6;
		mappedBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, width*height*bitsPerPixel/8*bufferSize);
		scanlineStride = width*bitsPerPixel/8;
		bpp = bitsPerPixel;
		dataSize = width*height*bpp/8;
		rowByRow = (bpp >= 24);
		if(bpp >= 24) {
			raster = getWritableTile(width, height);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else pixels = new byte[dataSize];
		sourceMode = 1;
	}

	BufferBackedImage(MappedByteBuffer buffer, int width, int height, int bitsPerPixel) {
		super(width, height, bitsPerPixel > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		mappedBuffer = buffer;
		scanlineStride = width*bitsPerPixel/8;
		bpp = bitsPerPixel;
		dataSize = width*height*bpp/8;
		rowByRow = (bpp >= 24);
		if(bpp >= 24) {
			raster = getWritableTile(width, height);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else pixels = new byte[dataSize];
		sourceMode = 1;
	}

	public final int refreshPixels() {
		if(sourceMode == 0) {
			try {
				if(!rowByRow) {
					buffer.position(0);
					if(bpp >= 24) buffer.get(pixels);
					else buffer.get(pixels, 0, dataSize);
				} else {
					//copy the rows bottom-up
					for(int i = dataSize-scanlineStride, j = 0; i >= 0; i-=scanlineStride, j+=scanlineStride) { 
						// The source offset walks down from the last row while j walks up; with
						// two rows of 1920 bytes, offset 1920 fills j=0, then offset 0 fills
						// j=1920.
						buffer.position(i);
						buffer.get(pixels, j, scanlineStride);
					}
				}
				if(bpp == 32)swapChannelOrder();
			} catch(Exception e) { e.printStackTrace();}

		} else if(sourceMode == 1) {
			int i = 0;
			try {
				if(!rowByRow) {
					mappedBuffer.position(0);
					if(bpp >= 24) mappedBuffer.get(pixels);
					else mappedBuffer.get(pixels, 0, dataSize);
				} else {
					//copy the rows bottom-up
					for(int row = dataSize-scanlineStride, j = 0; row >= 0; row-=scanlineStride, j+=scanlineStride) { 
						// Keeps the current row offset so the catch can print where the copy
						// stopped.
						i = row;
						mappedBuffer.position(row);
						mappedBuffer.get(pixels, j, scanlineStride);
					}
				}
				if(bpp == 32)swapChannelOrder();
			} catch(Exception e) { 
				System.out.println(i+"  "+dataSize+" "+scanlineStride);
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Rotates each 4-byte group right by one and puts the complement of its fourth byte first:
	 * a,b,c,d becomes 255-d,a,b,c.
	 */
	private void swapChannelOrder() {
		byte b = 0;
		for(int i = 0; i<dataSize; i+=4) { 
			b= (byte)(255-pixels[i+3]);		
			pixels[i+3] = pixels[i+2];
			pixels[i+2] = pixels[i+1];
			pixels[i+1] = pixels[i];
			pixels[i] = b;	
		}
	}

	final void closeFiles() {
		// Only a mapped source (mode 1) is expected to hold a channel and file to close.
		if(sourceMode != 1) return;
		try {
			channel.close();
		} catch(Exception e) {}
		try {
			file.close();
		} catch(Exception e2) {}
	}
}
