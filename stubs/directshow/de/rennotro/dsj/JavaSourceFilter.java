package de.rennotro.dsj;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/*
 * Stand-in for the DirectShow source filter that takes frames drawn in Java. A frame is drawn
 * on the filter's image; submitted, it goes to the stand-in graph as a bottom-up BGR (24 bit) or
 * BGR with a fourth byte 0 (32 bit) sample, the layout of DirectShow RGB samples, posted as
 * DSFiltergraph posts samples that reach its renderer.
 */
public class JavaSourceFilter extends DSFilter {
	private BufferedImage image;

	private int width, height, bpp, frameCount;

	private float fps;

	JavaSourceFilter(int width, int height, float fps, int bitsPerPixel) {
		super("JavaSourceFilter");
		this.width = width;
		this.height = height;
		this.fps = fps;
		bpp = bitsPerPixel;
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		DSMediaType mt = new DSMediaType(0, 0, 0);
		mt.configureVideoType(width, height, bpp, fps);
		getPin(0, 0).mediaType = mt;
	}

	/** a surface to draw the next frame on */
	public Graphics2D getDrawingSurface() {
		return image.createGraphics();
	}

	/**
	 * Hands the frame drawn to the graph.
	 * @return 0, or -1 when the graph is not playing and the frame is not taken
	 */
	public int setJavaImage() {
		if(!graph.getActive()) return -1;
		int bytes = bpp / 8, stride = width * bytes;
		byte[] data = new byte[stride * height];
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				int argb = image.getRGB(x, y), p = (height - 1 - y) * stride + x * bytes;
				data[p] = (byte)argb;
				data[p+1] = (byte)(argb >> 8);
				data[p+2] = (byte)(argb >> 16);
			}
		}
		graph.deliver(new DSSampleBuffer(this, data, data.length, (int)(frameCount++ * 1000 / fps), 0, getPin(0, 0).mediaType));
		return 0;
	}

	/** draws the image as the next frame; null clears the frame */
	public void setJavaImage(Image img) {
		Graphics2D g = image.createGraphics();
		g.setComposite(java.awt.AlphaComposite.Clear);
		g.fillRect(0, 0, width, height);
		g.dispose();
		if(img != null) image.getGraphics().drawImage(img, 0, 0, null);
	}

	/**
	 * Sets the frame's first pixels (ARGB, row by row) and hands the frame to the graph.
	 */
	public int drawJavaImage(int[] pixels) {
		int rows = Math.min(height, pixels.length / width);
		image.setRGB(0, 0, width, rows, pixels, 0, width);
		return setJavaImage();
	}
}
