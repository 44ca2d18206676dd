package de.rennotro.dsj;

/*
 * Stand-in for the DirectShow capture graph (graph type 4). There are no capture devices here:
 * the device query lists none, and the stand-in's device filter offers no MPEG output.
 */
public class DSCapture extends DSFiltergraph {
	private CaptureDevice videoDevice = (CaptureDevice)add(new CaptureDevice());

	public DSCapture() {
		type = 4;
	}

	/** the video device filter of a capture graph */
	public class CaptureDevice extends DSFilter {
		CaptureDevice() {
			super("capture device");
		}

		public boolean canDoMPEG() {
			return false;
		}
	}

	/** {video devices, audio devices}: none here */
	public static DSFilterInfo[][] queryDevices(int flags) {
		return new DSFilterInfo[][] {new DSFilterInfo[0], new DSFilterInfo[0]};
	}

	public CaptureDevice getActiveVideoDevice() {
		return videoDevice;
	}

	/** the stand-in device has no MPEG output */
	public void captureMPEG(String fileName, int mode, boolean preview) {
		throw new DSJException("No MPEG capabilities on capture device", -13);
	}
}
