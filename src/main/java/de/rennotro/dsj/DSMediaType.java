package de.rennotro.dsj;

/**
 * Describes a media stream: major type (0 video, 1 audio, 2 and 3 multiplexed streams), subtype
 * (mostly a little-endian FourCC, see <code>DSJUtils.subTypeFromFCC</code>), format type, the
 * video or audio values and the codec's format block. Values not known are 0 or -1.
 */
public class DSMediaType implements Cloneable {
	private int majorType, subType, formatType, width, height, bitDepth, frameTime,
				sampleRate, numChannels, bitRate, dataSize, flags;
	private float frameRate;
	private byte[] formatBlock;

	public DSMediaType(int majorType, int subType, int formatType) {
		this.majorType = majorType;
		this.subType = subType;
		this.formatType = formatType;
	}

	/**
	 * Sets the video values; a frame rate above 0 also sets the frame time.
	 */
	public void configureVideoType(int width, int height, int bitDepth, float frameRate) {
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		this.frameRate = frameRate;
		// Frame time is 1000 / frameRate, rounded: 30 fps gives 33 ms, 25 fps gives 40 ms. A rate
		// of 0 or below leaves the frame time as it was.
		if(frameRate > 0) frameTime = Math.round(1000 / frameRate);
	}

	/**
	 * Sets the audio values.
	 * @param blockSize bytes per sample block (not kept)
	 */
	public void configureAudioType(int sampleRate, int bitDepth, int numChannels, int blockSize) {
		this.sampleRate = sampleRate;
		this.bitDepth = bitDepth;
		this.numChannels = numChannels;
	}

	public int getMajorType() { return majorType; }
	public int getSubType() { return subType; }
	public int getFormatType() { return formatType; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	/** frame duration in ms */
	public int getFrameTime() { return frameTime; }
	public float getFrameRate() { return frameRate; }
	public int getSampleRate() { return sampleRate; }
	public int getNumChannels() { return numChannels; }
	/** bits per second */
	public int getBitRate() { return bitRate; }
	/**
	 * This returns the array itself, so changes to it reach this media type.
	 */
	public byte[] getFormatBlock() { return formatBlock; }
	/**
	 * A missing format block counts as size 0.
	 */
	public int getFormatBlockSize() { return formatBlock == null ? 0 : formatBlock.length; }

	public void setSubType(int subType) { this.subType = subType; }
	public void setFormatType(int formatType) { this.formatType = formatType; }
	public void setWidth(int width) { this.width = width; }
	public void setHeight(int height) { this.height = height; }
	public void setFrameTime(int frameTime) { this.frameTime = frameTime; }
	public void setFrameRate(float frameRate) { this.frameRate = frameRate; }
	public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
	public void setNumChannels(int numChannels) { this.numChannels = numChannels; }
	public void setBitRate(int bitRate) { this.bitRate = bitRate; }
	public void setBitDepth(int bitDepth) { this.bitDepth = bitDepth; }
	/** the codec's format block, kept as given */
	public void setFormatBlock(byte[] formatBlock) { this.formatBlock = formatBlock; }
	/** largest sample size in bytes */
	public void setDataSize(int dataSize) { this.dataSize = dataSize; }
	public void setFlags(int flags) { this.flags = flags; }

	/**
	 * A deep copy, format block included.
	 */
	public DSMediaType copy() {
		try {
			// clone copies every field, but the copy still shares this format block until the next
			// line.
			DSMediaType mt = (DSMediaType)clone();
			// The copy gets its own array, so changing one block leaves the other as it is.
			if(formatBlock != null) mt.formatBlock = formatBlock.clone();
			return mt;
		} catch(CloneNotSupportedException e) { throw new DSJException(e.toString(), -1); }
	}

	/** the subtype as FourCC when it is one, else as number */
	private String subTypeName() {
		String fcc = DSJUtils.toFCC(subType);
		// Any character outside printable ASCII shows this is no FourCC, and the decimal number is
		// used instead. All four characters of toFCC's result are read.
		for(int i = 0; i < 4; i++) if(fcc.charAt(i) < 32 || fcc.charAt(i) > 126) return String.valueOf(subType);
		// trim drops the blanks that pad a shorter code.
		return fcc.trim();
	}

	/**
	 * Short text for device dialogs, e.g. "YUY2 640x480 16 bit 30.0 fps" or "PCM 44100 Hz 16 bit 2 ch".
	 */
	public String getDisplayString() {
		// Only major type 1 (audio) is shown with rate and channels; every other type is shown
		// with the video values.
		if(majorType == 1) return subTypeName() + " " + sampleRate + " Hz " + bitDepth + " bit " + numChannels + " ch";
		return subTypeName() + " " + width + "x" + height + " " + bitDepth + " bit " + frameRate + " fps";
	}

	public String toString() {
		return "DSMediaType major: " + majorType + " sub: " + subTypeName() + " format: " + formatType
			+ (majorType == 1 ? " rate: " + sampleRate + " channels: " + numChannels + " bitrate: " + bitRate
							  : " size: " + width + "x" + height + " fps: " + frameRate + " frametime: " + frameTime)
			+ " depth: " + bitDepth + " datasize: " + dataSize + " flags: " + flags + " formatblock: " + getFormatBlockSize();
	}
}
