package de.rennotro.dsj.src;

import de.rennotro.dsj.DSJUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Listens for session announcements (SAP, RFC 2974) and keeps the session description of the
 * first that arrives. The url gives the group and port, as in "sap://224.2.127.254:9875"; what
 * it leaves out is taken from the well known SAP group and port.
 */
final class SAPListener implements Runnable {
	private MulticastSocket socket;
	private InetAddress group;
	private volatile String sdp;

	SAPListener(String url) throws IOException {
		group = InetAddress.getByName(DSJUtils.parseURL(url, 1, "224.2.127.254"));
		socket = new MulticastSocket(Integer.parseInt(DSJUtils.parseURL(url, 2, "9875")));
	}

	/**
	 * Joins the group (on the interface that NetworkSource.setNetworkInterface chose, if any) and
	 * receives announcements until one with a session description came.
	 */
	void listen() throws IOException {
		// A unicast address is only listened on; no group is joined.
		if (group.isMulticastAddress()) {
			if (NetworkSource.theInterface != null) {
				socket.setNetworkInterface(NetworkSource.theInterface);
			}
			socket.joinGroup(group);
		}
		Thread t = new Thread(this, "SAPListener");
		// As a daemon the listener does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * @return the session description, null until an announcement arrived
	 */
	String getSDP() {
		return sdp;
	}

	void close() {
		// Closing makes the pending receive in run throw, which ends the listener thread.
		socket.close();
	}

	public void run() {
		// 65536 bytes hold the largest UDP datagram, so no announcement is cut short.
		byte[] b = new byte[65536];
		DatagramPacket packet = new DatagramPacket(b, b.length);
		try {
			// sdp is volatile so getSDP on another thread sees it. The loop stops at the first
			// description.
			while (sdp == null) {
				socket.receive(packet);
				// version 1; not a deletion (T, 0x04), not encrypted (E, 0x02) or compressed (C, 0x01)
				if ((b[0] & 0xe7) != 0x20) {
					continue;
				}
				// behind the header the originating source (IPv6 with A, 0x10) and the authentication data
				int p = 4 + ((b[0] & 0x10) != 0 ? 16 : 4) + (b[1] & 0xff) * 4;
				String s = new String(b, p, packet.getLength() - p, "UTF-8");
				// an optional payload type, ended by a null byte, goes ahead of the description
				if (s.startsWith("application/sdp\0")) {
					// 16 is the length of "application/sdp" plus its null byte.
					s = s.substring(16);
				}
				if (s.startsWith("v=")) {
					sdp = s;
				}
			}
		} catch (IOException e) {
			// closed
		}
	}
}
