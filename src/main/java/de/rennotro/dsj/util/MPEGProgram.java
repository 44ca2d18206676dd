package de.rennotro.dsj.util;

/**
 * Describes a program of an MPEG transport stream for a <code>TSNetworkSink</code>: the PID of its
 * program map table, the PIDs of its streams and the destinations it is sent to.
 */
public class MPEGProgram {
	private int pmtPID;
	private int[][] streams;
	private String[] ipDestinations;

	/**
	 * @param pmtPID PID of the program's PMT
	 * @param streams the program's streams, streams[0] holding their PIDs (entries of 0 or less are
	 * 		skipped). Null switches splitting off.
	 * @param ipDestinations "ip:port" destinations of the program; null sends it to the base destination
	 */
	public MPEGProgram(int pmtPID, int[][] streams, String[] ipDestinations) {
		// The arrays are kept as passed, not copied, so later changes by the caller show through.
		this.pmtPID = pmtPID;
		this.streams = streams;
		this.ipDestinations = ipDestinations;
	}

	public String[] getIPDestinations() {
		return ipDestinations;
	}

	public int getPMT_PID() {
		return pmtPID;
	}

	public int[][] getStreams() {
		return streams;
	}
}
