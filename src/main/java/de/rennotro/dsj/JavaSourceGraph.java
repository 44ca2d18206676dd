package de.rennotro.dsj;

import java.awt.Graphics2D;
import java.beans.PropertyChangeListener;

/**
 * Encapsulates a DSGraph with a Java source filter. Images are drawn on the surface
 * returned by <code>getDrawingSurface()</code> and handed to the graph via 
 * <code>submitFrame()</code>. Output is either rendered or written to a file.
 */
public class JavaSourceGraph extends DSGraph {
	private JavaSourceFilter sourceFilter;

	/**
	 * Creates a Java source graph.
	 * @param intent render intent passed to DSGraph
	 * @param mode sample format, only the low 8 bits are used
	 * @param width sample width
	 * @param height sample height
	 * @param fps sample frame rate
	 * @param fileName a filename for encoded output or <code>null</code> to render the source pin
	 * @param fileRenderer filter info for the given file or <code>null</code> for the default encoder
	 * @param encode passed on when setting up the file output
	 * @param listener a PropertyChangeListener for graph events
	 */
	JavaSourceGraph(int intent, int mode, int width, int height, float fps, 
					String fileName, DSFilterInfo fileRenderer, boolean encode, 
					PropertyChangeListener listener) {
		super("empty", intent, listener);
		customSource = true;


		// get graph-sample bit-depth preference
		int bitDepth = 24;
		try {
			// A preference missing or not a number leaves the depth at 24. Any value other than 24
			// adds flag 256 to the mode.
			bitDepth = Integer.valueOf(DSEnvironment.getJavaPreference("JSource_bitdepth"));
		} catch(Exception e) {}
		
		// Only the low 8 bits of mode are kept, so flag 256 can come only from the bit-depth
		// preference.
		mode &= 0xff;
		sourceFilter = insertJavaSourceFilter(width, height, fps, bitDepth == 24 ? mode : mode | 256);
		
		// with or without file writing
		int err = 0;
		if(fileName != null) {
			if (DSJUtils.isDirectRenderFile(fileName)) 
				err = setSourceGraphRenderFile(graphPointer, fileName, fileRenderer, encode);

			else if (DSJUtils.isEncodeFile(fileName)) { 
				int suggest = fileRenderer == null ? 0 : fileRenderer.getPreferredFormat();
				DSFilterInfo encoder = null;
				
				// use the default encoder unless a usable one was supplied
				if(fileRenderer == null || fileRenderer.getName().indexOf("none") != -1) encoder = defaultEncoder();
				else encoder = resolveEncoder(fileRenderer);
				encoder.setPreferredFormat(suggest);
				
				err = setSourceGraphRenderFile(graphPointer, fileName, encoder, encode);
			}  else throw new DSJException("JavaSourceGraph, invalid target file format", -40);
			
		} else err = sourceFilter.renderPin(sourceFilter.getPin(0, 0)) ? 0 : -1;

		if(err < 0) throw new DSJException("JavaSourceGraph setup failed: "+err, err);
		
		// When the XML graph setup fails, the graph is marked with noXMLGraph instead of the
		// constructor failing.
		noXMLGraph = !initXMLGraph(graphPointer);
		finishInit();
	}
	
	/**
	 * Returns a Graphics2D drawing surface for the next frame.
	 * @return drawing surface on which to render the next sample
	 */
	public Graphics2D getDrawingSurface() {
		return sourceFilter.getDrawingSurface();
	}
	
	/**
	 * Submits the surface obtained through <code>getDrawingSurface</code>.
	 * @return the source filter's result
	 */
	public int submitFrame() {
		return sourceFilter.setJavaImage();
	}
	
	/**
	 * Hands the given int array to the source filter.
	 * @return the source filter's result
	 */
	public int submitPartialFrame(int[] samples) {
		return sourceFilter.drawJavaImage(samples);
	}

	final void flushJavaImage(boolean all) {
		// The all argument is ignored. The source image is always cleared.
		sourceFilter.setJavaImage(null);
	}
}
