/*
 * Tests that SAPListener, bound to a local UDP port, passes over a deletion and an encrypted
 * announcement and gives the session description of a plain one. Each datagram gets an eight byte
 * SAP header in front of its payload, and the test polls getSDP until it returns a value.
 */
package de.rennotro.dsj.src;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class SAPListenerTest {

	static void send(DatagramSocket out, int port, int flags, String payload) throws Exception {
		// SAP header: version 1 and flags, no authentication data, message id hash, IPv4 origin
		byte[] p = ("xxxxxxxx" + payload).getBytes("UTF-8");
		// The header overwrites the eight placeholder characters; 0x20 puts version 1 in the top
		// three bits, so flags 0x04 gives first byte 0x24.
		System.arraycopy(new byte[] {(byte)(0x20 | flags), 0, 0x12, 0x34, 127, 0, 0, 1}, 0, p, 0, 8);
		out.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), port));
	}

	@Test
	public void announcementGivesTheSessionDescription() throws Exception {
		DatagramSocket out = new DatagramSocket();
		int port = out.getLocalPort() + 1;
		SAPListener sap = new SAPListener("sap://127.0.0.1:" + port);
		sap.listen();
		String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Test\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video 5004 RTP/AVP 26\r\n";
		// a deletion (T) and an encrypted announcement (E) are passed over
		send(out, port, 0x04, "application/sdp\0v=0 deleted");
		send(out, port, 0x02, "v=0 encrypted");
		send(out, port, 0, "application/sdp\0" + sdp);
		// Up to 100 polls 20 ms apart, about two seconds.
		for (int i = 0; i < 100 && sap.getSDP() == null; i++) Thread.sleep(20);
		assertEquals(sdp, sap.getSDP());
		sap.close();
		out.close();
	}
}
