package de.rennotro.dsj.src;

import de.rennotro.dsj.DSJUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * A small RTSP server for the tests, on a free local port: OPTIONS, DESCRIBE (a=control:trackID=N
 * after each media description), SETUP over UDP or interleaved TCP, PLAY from the Range asked
 * for, TEARDOWN. With a scheme set, requests other than OPTIONS without the right credentials get
 * a 401 (Basic, or Digest MD5); a DESCRIBE of .../old is redirected to the stream. PLAY sends the
 * RTP packets of the tracks (see stream). Without udp no UDP packet goes out, as behind a firewall.
 */
class RTSPTestServer extends Thread {
	final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	final String url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/stream";
	final String[] media;
	final List<byte[]>[] packets;
	final int[] clock;
	String scheme, user, password;
	boolean udp = true;
	/** a live session: range "now-" in the description and the PLAY answer, as a camera gives */
	boolean live;
	float speed = 1;
	/** the requests received (header lines joined by "|"); the RTCP packets received */
	final List<String> requests = new Vector<String>();
	final List<byte[]> rtcp = new Vector<byte[]>();

	/** where stream sends a packet: RTP, or RTCP when rtcp is set, of the track */
	interface Out {
		void send(int track, byte[] p, boolean rtcp) throws Exception;
	}

	RTSPTestServer(String[] media, List<byte[]>[] packets, int[] clock) throws Exception {
		this.media = media;
		this.packets = packets;
		this.clock = clock;
		// Daemon, so the accept loop, which never ends, does not keep the JVM alive.
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			while (true) {
				final Socket s = server.accept();
				new Thread() {
					public void run() {
						try { serve(s); } catch (Exception e) {}
					}
				}.start();
			}
		} catch (Exception e) {}
	}

	static String md5(String s) throws Exception {
		// BigInteger drops leading zeros, so the hex is padded back to 32 digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
	}

	boolean authorized(String method, String a) throws Exception {
		// OPTIONS always passes, so a session can start before credentials are asked for.
		if (scheme == null || method.equals("OPTIONS")) return true;
		if (a == null) return false;
		if (scheme.equals("Basic")) return a.equals("Basic " + new String(DSJUtils.base64encode((user + ":" + password).getBytes())));
		String uri = a.replaceAll(".*uri=\"([^\"]*)\".*", "$1");
		// The realm "dsj" and nonce "4711" must match what the 401 answers give.
		return a.contains("response=\"" + md5(md5(user + ":dsj:" + password) + ":4711:" + md5(method + ":" + uri)) + "\"");
	}

	static String header(String request, String name) {
		// Case-insensitive, as clients send e.g. "TRANSPORT:". With no such header, the whole
		// request comes back unchanged.
		return request.replaceAll("(?is).*\\|" + name + ": *([^|]*).*", "$1");
	}

	void serve(final Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		final OutputStream out = s.getOutputStream();
		// RTP socket at 2t and RTCP socket at 2t+1. Under TCP both stay null.
		final DatagramSocket[] sockets = new DatagramSocket[2 * media.length];
		final int[] ports = new int[media.length];
		Thread sender = null;
		for (String line, r; (line = in.readLine()) != null; ) {
			// The request line and its header lines up to the blank line, joined by "|". Request
			// bodies are not read.
			for (r = line; !line.isEmpty(); r += "|" + line) line = in.readLine();
			if (r.isEmpty()) continue;
			requests.add(r);
			String method = r.split(" ")[0], uri = r.split(" ")[1], status = "200 OK", head = "", body = "";
			if (!authorized(method, r.contains("|Authorization") ? header(r, "Authorization") : null)) {
				status = "401 Unauthorized";
				head = "WWW-Authenticate: " + scheme + " realm=\"dsj\"" + (scheme.equals("Digest") ? ", nonce=\"4711\"" : "") + "\r\n";
			} else if (uri.endsWith("/old")) {
				// Checked after the credentials, so a DESCRIBE of .../old also needs them.
				status = "302 Found";
				head = "Location: " + url + "\r\n";
			} else if (method.equals("DESCRIBE")) {
				// Content-Length counts chars, which is the byte count in ISO-8859-1.
				body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=test\r\nt=0 0\r\na=range:npt=" + (live ? "now-" : "0-8") + "\r\n";
				for (int i = 0; i < media.length; i++) body += media[i] + "a=control:trackID=" + (i + 1) + "\r\n";
				head = "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n";
			} else if (method.equals("SETUP")) {
				// trackID is 1-based. 8 is the length of "trackID=".
				int t = Integer.parseInt(uri.substring(uri.indexOf("trackID=") + 8)) - 1;
				String tr = header(r, "Transport");
				// The first number of client_port=a-b or interleaved=a-b.
				ports[t] = Integer.parseInt(tr.replaceAll(".*(client_port|interleaved)=(\\d+).*", "$2"));
				if (tr.contains("TCP")) head = "Transport: RTP/AVP/TCP;unicast;interleaved=" + ports[t] + "-" + (ports[t] + 1);
				else {
					sockets[2 * t] = new DatagramSocket();
					sockets[2 * t + 1] = receiveRtcp(new DatagramSocket());
					head = "Transport: RTP/AVP;unicast;client_port=" + ports[t] + "-" + (ports[t] + 1) + ";server_port=" + sockets[2 * t].getLocalPort() + "-" + sockets[2 * t + 1].getLocalPort() + ";source=127.0.0.1";
				}
				head += "\r\nSession: 4711\r\n";
			} else if (method.equals("PLAY")) {
				// A PLAY during playing (a seek) stops the running sender first.
				if (sender != null) sender.interrupt();
				final float from = Float.parseFloat(header(r, "Range").replaceAll("npt=([0-9.]*)-.*", "$1"));
				sender = new Thread() {
					public void run() {
						try {
							stream(packets, clock, from, speed, new Out() {
								public void send(int t, byte[] p, boolean rtcp) throws Exception {
									if (sockets[2 * t] != null) {
										// With udp off, packets are dropped silently. The sockets
										// exist, so they never go over TCP either.
										if (udp) sockets[2 * t + (rtcp ? 1 : 0)].send(new DatagramPacket(p, p.length, s.getInetAddress(), ports[t] + (rtcp ? 1 : 0)));
									} else synchronized (out) {
										// An interleaved frame is '$', the channel, a 16-bit
										// length, then the packet. It is locked on out so it never
										// splits an RTSP answer.
										out.write(new byte[] {'$', (byte)(ports[t] + (rtcp ? 1 : 0)), (byte)(p.length >> 8), (byte)p.length});
										out.write(p);
									}
								}
							});
							// Under TCP, closing the connection after the last packet is what ends
							// the stream for the client.
							if (sockets[0] == null) s.close();
						} catch (Exception e) {}
					}
				};
				head = "Session: 4711\r\nRange: npt=" + (live ? "now" : from) + "-\r\n";
			} else if (method.equals("TEARDOWN") && sender != null) sender.interrupt();
			synchronized (out) {
				out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + header(r, "CSeq") + "\r\n" + head + "\r\n" + body).getBytes("ISO-8859-1"));
			}
			// Started only after the PLAY answer is written, so on TCP no packet comes before it.
			if (method.equals("PLAY")) sender.start();
		}
	}

	DatagramSocket receiveRtcp(final DatagramSocket d) {
		new Thread() {
			public void run() {
				byte[] b = new byte[1500];
				DatagramPacket p = new DatagramPacket(b, b.length);
				try {
					while (true) {
						d.receive(p);
						rtcp.add(Arrays.copyOf(b, p.getLength()));
					}
				} catch (Exception e) {}
			}
		}.start();
		return d;
	}

	/**
	 * Sends the packets of the tracks from npt seconds on, the earliest first, when their time
	 * (from the timestamps) has come, speed times as fast; before every 50th packet a sender
	 * report with a source description (CNAME "server"), at the end a BYE for each track.
	 */
	static void stream(List<byte[]>[] packets, int[] clock, float npt, float speed, Out out) throws Exception {
		int[] next = new int[packets.length];
		long start = System.currentTimeMillis();
		for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
			int t = -1;
			// Each track skips packets before npt, and the track whose next packet is earliest is
			// chosen, the lower track on a tie.
			for (int i = 0; i < packets.length; i++) {
				while (next[i] < packets[i].size() && seconds(packets[i], clock[i], next[i]) < npt) next[i]++;
				if (next[i] < packets[i].size() && (t < 0 || seconds(packets[i], clock[i], next[i]) < seconds(packets[t], clock[t], next[t]))) t = i;
			}
			// Every track is done: an 8-byte BYE each (length 1), with the SSRC from the track's
			// first packet.
			if (t < 0) {
				for (int i = 0; i < packets.length; i++) {
					byte[] bye = {(byte)0x81, (byte)203, 0, 1, 0, 0, 0, 0};
					System.arraycopy(packets[i].get(0), 8, bye, 4, 4);
					out.send(i, bye, true);
				}
				return;
			}
			// E.g. a packet at 7 s after npt 6 at speed 2 is due 500 ms after start.
			long due = start + (long)((seconds(packets[t], clock[t], next[t]) - npt) * 1000 / speed) - System.currentTimeMillis();
			if (due > 0) Thread.sleep(due);
			byte[] p = packets[t].get(next[t]++);
			// n counts packets over all tracks, so the report goes to whichever track owns every
			// 50th packet, starting with the first.
			if (n % 50 == 0) {
				// SSRC, NTP time, RTP time, counts; then SSRC and CNAME
				byte[] sr = new byte[48];
				// A 28-byte SR (length 6) with the NTP time and counts left 0, then a 20-byte SDES
				// (length 4). The 4 zero bytes at 44 end its item list.
				System.arraycopy(new byte[] {(byte)0x80, (byte)200, 0, 6}, 0, sr, 0, 4);
				System.arraycopy(p, 8, sr, 4, 4);
				System.arraycopy(p, 4, sr, 16, 4);
				System.arraycopy(new byte[] {(byte)0x81, (byte)202, 0, 4}, 0, sr, 28, 4);
				System.arraycopy(p, 8, sr, 32, 4);
				System.arraycopy(new byte[] {1, 6, 's', 'e', 'r', 'v', 'e', 'r'}, 0, sr, 36, 8);
				out.send(t, sr, true);
			}
			out.send(t, p, false);
		}
	}

	static double seconds(List<byte[]> packets, int clock, int i) {
		// Masked to unsigned 32 bits, so a wrapped timestamp still counts forward, e.g. 0xFFFFFF00
		// to 0x00000100 is 512 ticks, 5.7 ms at 90000.
		return (DSJUtils.readInt(packets.get(i), 4) - DSJUtils.readInt(packets.get(0), 4) & 0xffffffffL) / (double)clock;
	}
}
