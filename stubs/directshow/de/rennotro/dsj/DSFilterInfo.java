package de.rennotro.dsj;

/*
 * Stand-in for the DirectShow filter and device descriptions: name, path (device path or class
 * id), device type and, for capture devices, the output pins with the formats they offer and the
 * format and frame rate chosen for each. There is no DirectShow registry to read them from; the
 * data is what the creator gives.
 */
public class DSFilterInfo {
	/** device type */
	public int type;

	private String name, path;

	private int preferredFormat;

	private DSPinInfo[] downstreamPins;

	public DSFilterInfo(String name, String path) {
		this(name, path, null);
	}

	/**
	 * @param downstreamPins the output pins of a capture device
	 */
	public DSFilterInfo(String name, String path, DSPinInfo[] downstreamPins) {
		this.name = name;
		this.path = path;
		this.downstreamPins = downstreamPins;
	}

	/** the info for a filter known by its name */
	public static DSFilterInfo filterInfoForName(String name) {
		return new DSFilterInfo(name, "");
	}

	/** the null info: render nothing (name "none", no path) */
	public static DSFilterInfo doNotRender() {
		return new DSFilterInfo("none", null);
	}

	public boolean isNullInfo() {
		return path == null;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int getPreferredFormat() {
		return preferredFormat;
	}

	public void setPreferredFormat(int index) {
		preferredFormat = index;
	}

	public DSPinInfo[] getDownstreamPins() {
		return downstreamPins;
	}

	/** no crossbars here */
	public DSCrossBarInfo getCrossBarInfo() {
		return null;
	}

	/** a crossbar's routing */
	public static class DSCrossBarInfo {
		private String[] outputs;

		public String[] getCrossBarOutputs() {
			return outputs;
		}
	}

	/** an output pin with its formats and the format and frame rate chosen */
	public static class DSPinInfo {
		private String name;

		private DSMediaType[] formats;

		private int preferredFormat;

		private float preferredFrameRate = -1;

		public DSPinInfo(String name, DSMediaType[] formats) {
			this.name = name;
			this.formats = formats;
		}

		public String getName() {
			return name;
		}

		public DSMediaType[] getFormats() {
			return formats;
		}

		public int getPreferredFormat() {
			return preferredFormat;
		}

		public void setPreferredFormat(int index) {
			preferredFormat = index;
		}

		/** whole frames per second, -1 for the format's own rate */
		public int getPreferredFrameRate() {
			return (int)preferredFrameRate;
		}

		public void setPreferredFrameRate(float fps) {
			preferredFrameRate = fps;
		}
	}

	/** a format a pin offers, with the frame rates it allows */
	public static class DSMediaFormat extends DSMediaType {
		private float[] frameRateRange;

		public DSMediaFormat(int majorType, int subType, int formatType, float minFrameRate, float maxFrameRate) {
			super(majorType, subType, formatType);
			frameRateRange = new float[] {minFrameRate, maxFrameRate};
		}

		/** {min, max} */
		public float[] getFrameRateRange() {
			return frameRateRange;
		}
	}
}
