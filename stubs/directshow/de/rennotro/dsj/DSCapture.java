package de.rennotro.dsj;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/*
 * Stand-in for the DirectShow capture graph (graph type 4). There are no capture devices here:
 * the device query lists none. The graph's video device offers an MPEG output only when it is
 * given a transport stream file to put out (see DSFiltergraph).
 */
public class DSCapture extends DSFiltergraph {
	private CaptureDevice videoDevice = (CaptureDevice)add(new CaptureDevice());

	/**
	 * @param mpegFile the transport stream of the device's MPEG encoder; null for a device without one
	 * @param flags out flags (0x800: audio from the video device, 0x200: a sink does not start the graph)
	 */
	public DSCapture(String mpegFile, int flags) throws IOException {
		type = 4;
		outFlags = flags;
		if(mpegFile != null) mpegStream = Files.readAllBytes(new File(mpegFile).toPath());
	}

	/** the video device filter of a capture graph */
	public class CaptureDevice extends DSFilter {
		CaptureDevice() {
			super("capture device");
		}

		public boolean canDoMPEG() {
			return mpegStream != null;
		}
	}

	/** {video devices, audio devices}: none here */
	public static DSFilterInfo[][] queryDevices(int flags) {
		return new DSFilterInfo[][] {new DSFilterInfo[0], new DSFilterInfo[0]};
	}

	public CaptureDevice getActiveVideoDevice() {
		return videoDevice;
	}

	/**
	 * Connects the device's MPEG output: in mode 1 to a dsj_Dump filter, else to an MPEG-2
	 * demultiplexer, whose video and audio outputs are rendered for preview.
	 * @param fileName file to write the stream to; the stand-in writes none
	 */
	public void captureMPEG(String fileName, int mode, boolean preview) {
		if(mpegStream == null) throw new DSJException("No MPEG capabilities on capture device", -13);
		DSFilter.DSPin out = videoDevice.getPin(0, 0);
		out.mediaType = new DSMediaType(2, 125, 0);
		if(mode == 1) {
			videoDevice.connectDownstream(out, add(new DSFilter("dsj_Dump")).getPin(1, 0), true);
		} else {
			DSFilter demux = add(new DSFilter("MPEG-2 Demultiplexer"));
			videoDevice.connectDownstream(out, demux.getPin(1, 0), true);
			demux.getPin(0, 0).mediaType = new DSMediaType(0, 60, 0);
			demux.getPin(0, 1).mediaType = new DSMediaType(1, 80, 0);
			if(preview) {
				demux.renderPin(demux.getPin(0, 0));
				demux.renderPin(demux.getPin(0, 1));
			}
		}
		mpegDevice = videoDevice;
	}
}
