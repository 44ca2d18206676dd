package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Vector;

/**
 * JSink subclass for MPEG transport streams. This sink can be used to transmit MPEG transport 
 * streams over a network via UDP. If a transport stream outputs more than one program, 
 * the streams can be split off to different IP addresses (and/or ports).
 */

public class TSNetworkSink extends JSink {
	private Vector pendingDestinations = new Vector();
	private Destination[] destinations;
	private Destination baseDestination;
	private byte[] sampleData;
	private BitstreamParser parser;
	private MPEGProgram[] programs;
	
	/**
	 * Creates a TSNetworkSink on the given filtergraph.
	 * 
	 * <p>baseIP can be null, but then programs must specify IPDestinations for streams. If both 
	 * baseIP and programs passed are null an exception is thrown.
	 * 
	 * @param dsfg DSFiltergraph of this object
	 * @param baseIP destination to send to when stream(s) are not configured to be split off. MAY BE NULL.
	 * @param prgs structs describing programs, that are to be send to destinations other than baseIP. If baseIP 
	 * 		is set, prgs may be null.
	 * @param flags passed on to JSink
	 * 
	 * @throws UnknownHostException thrown if a destination host cannot be resolved
	 */
	public TSNetworkSink(DSFiltergraph dsfg, String baseIP, MPEGProgram[] prgs, int flags) throws UnknownHostException {
		super(TSNET, dsfg, flags);
		setup(baseIP, prgs);		
	}	
	
	/**
	 * Creates a TSNetworkSink on top of the given DSFilterInfos. All streams are sent to baseIP.
	 * 
	 * @param dsfg DSFiltergraph of this object
	 * @param baseIP destination to send to
	 * @param flags passed on to JSink
	 * 
	 * @throws Exception thrown if baseIP is null or its host cannot be resolved
	 */
	public TSNetworkSink(DSFiltergraph dsfg, String baseIP, DSFilterInfo videoInfo, DSFilterInfo audioInfo, DSFilterInfo muxerInfo, int flags) throws Exception {
		super(TSNET, dsfg, videoInfo, audioInfo, muxerInfo, flags);
		// programs is not yet assigned at this point, so setup gets null programs and baseIP must
		// be non-null.
		setup(baseIP, programs);
	}

	/**
	 * Creates a TSNetworkSink on top of the given DSFilterInfo. All streams are sent to baseIP.
	 * 
	 * @param dsfg DSFiltergraph of this object
	 * @param baseIP destination to send to
	 * @param flags passed on to JSink
	 * 
	 * @throws Exception thrown if baseIP is null or its host cannot be resolved
	 */
	public TSNetworkSink(DSFiltergraph dsfg, String baseIP, DSFilterInfo muxerInfo, int flags) throws Exception {
		super(TSNET, dsfg, muxerInfo, flags);
		setup(baseIP, null);
	}

	/**
	 * Reconfigures this sink's network output.
	 * @param baseIP fallback/base destination. Null to remove fallback.
	 * @param newPrograms splitting rules
	 * @param flags not used
	 */
	public synchronized void reconfigure(String baseIP, MPEGProgram[] newPrograms, int flags) throws UnknownHostException {
		// Pid lists are emptied first, so kept destinations are refilled by setup from newPrograms
		// only.
		for(int i = 0; i<destinations.length; i++) {
			if(destinations[i] != null)  destinations[i].clearPids();
		} 
		if(newPrograms != null) {	
			for(int i = 0; i<newPrograms.length; i++) {
				if(newPrograms[i].getIPDestinations()==null) continue;
				// Only the first IP destination of each program is matched for reuse. Matching
				// destinations move to pendingDestinations so setup adds to them instead of
				// opening new sockets.
				String ip = newPrograms[i].getIPDestinations()[0];				
				InetAddress addr = InetAddress.getByName(DSJUtils.parseURL(ip, 1, "127.0.0.1"));
				int p = Integer.valueOf(DSJUtils.parseURL(ip, 2, "1234"));
				for(int j = 0; j<destinations.length; j++) {
					if(destinations[j]==null) continue;
					if(destinations[j].getAddress().equals(addr) && destinations[j].getPort()==p) {
						pendingDestinations.add(destinations[j]);
						destinations[j]=null;
					}
				}
			}
			// Index 0 is left open here; the base destination is handled below.
			for(int i = 1; i<destinations.length; i++) {
				if(destinations[i] != null)  destinations[i].close(true);
			}			
		} 
		// If the base address and port are unchanged, baseIP is nulled so setup keeps the existing
		// socket instead of creating a second one.
		if(baseIP != null && baseDestination != null) {
			InetAddress addr = InetAddress.getByName(DSJUtils.parseURL(baseIP, 1, "127.0.0.1"));
			if(addr.equals(baseDestination.getAddress()) && Integer.valueOf(DSJUtils.parseURL(baseIP, 2, "1234")).intValue() == baseDestination.getPort()) {
				baseIP = null;
				pendingDestinations.add(baseDestination);
			} else {
				baseDestination.close(true);
			}
		}
		setup(baseIP, newPrograms);
	}	
	
	/**
	 * The base destination is added first. Destinations are shared by address and port, and
	 * programs without IP destinations go to the base. If there is no base, those programs are
	 * dropped.
	 */
	private void setup(String baseIP, MPEGProgram[] prgs) throws UnknownHostException {
		parser = BitstreamParser.createForType(2);
		this.programs = prgs;
		if(baseIP != null) {
			baseDestination = new Destination(0, InetAddress.getByName(DSJUtils.parseURL(baseIP, 1, "127.0.0.1")), Integer.valueOf(DSJUtils.parseURL(baseIP, 2, "1234")).intValue());
			pendingDestinations.add(baseDestination);
		} else if(prgs == null && pendingDestinations.isEmpty()) {  // a base kept by reconfigure counts
			throw new DSJException("baseIP and prgs can not both be null", -39);
		}	
		if(prgs != null) {	
			for(int i = 0; i<prgs.length; i++) {
				if(prgs[i].getIPDestinations()!=null) {
					for(int j = 0; j<prgs[i].getIPDestinations().length; j++) {
						String ip = prgs[i].getIPDestinations()[j];
						InetAddress addr = InetAddress.getByName(DSJUtils.parseURL(ip, 1, "127.0.0.1"));
						int p = Integer.valueOf(DSJUtils.parseURL(ip, 2, "1234"));	
						boolean isNew = true;
						for(int k = 0; k<pendingDestinations.size(); k++) {
							if(((Destination)pendingDestinations.get(k)).getAddress().equals(addr) && ((Destination)pendingDestinations.get(k)).getPort()==p) {
								Destination dd = (Destination)pendingDestinations.get(k);
								dd.addProgram(prgs[i]);
								isNew = false;
								break;
							}
						}
						if(isNew) {
							Destination dd = new Destination(pendingDestinations.size(), addr, p);
							dd.addProgram(prgs[i]);	
							pendingDestinations.add(dd);
						}
					}
				} else if(baseDestination != null) {
					baseDestination.addProgram(prgs[i]);
				}
			}
		}	
		// The pending list is emptied after the snapshot so a later reconfigure starts from
		// scratch.
		destinations = new Destination[pendingDestinations.size()];
		pendingDestinations.copyInto(destinations);
		pendingDestinations.removeAllElements();
		for(int i = 0; i<destinations.length; i++) DSJUtils.logln(2, destinations[i].toString());		
		graph.addPropertyChangeListener(this);			
		fireState(CONNECTED);
		// The graph starts playing unless bit 0x200 of its out flags is set.
		if((graph.getOutFlags() & 0x200) == 0) {	
			graph.play();
		}
	}
	
	private MPEGProgram[] clearPrograms(MPEGProgram[] prgs) {
		// Always clears programs, which switches processSample to unsplit sending.
		programs = null;
		return null;
	}
	
	/**
	 * @param force also closes the sockets
	 */
	public void stop(boolean force) {
		for(int i = 0; i<destinations.length; i++) {
			destinations[i].close(force);
		} 
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		// Event type 22 force-closes all sockets.
		if (DSJUtils.getEventType(evt)==22) {
			stop(true);
		}
	}
	
	public void sampleReceived(SampleBuffer sampleBuffer) {
		processSample(sampleBuffer);
	}
	
	/**
	 * Synchronized because the destinations share their write buffers and positions across
	 * samples.
	 */
	private synchronized void processSample(SampleBuffer sampleBuffer) {
		// Samples arriving before setup has built the destinations are dropped.
		if(destinations==null) return;
		try {
			sampleData = sampleBuffer.getSample();
			if(programs==null) {
				// Without splitting rules the whole sample goes out in chunks that fill the
				// 1316-byte datagram buffer, seven 188-byte packets; a last shorter chunk waits
				// there for the next sample. setup puts the base destination first, so index 0
				// is it after construction.
				int datagramSize = 1316;
				int offset = 0;
				while(offset < sampleBuffer.getSampleLength()) {	
					int chunk = Math.min(datagramSize - destinations[0].writePos, sampleBuffer.getSampleLength() - offset);
					destinations[0].send(sampleData, offset, chunk, -1);
					offset += chunk;
				}
			} else {
				// With splitting rules, each 188-byte transport packet is routed on its own. The
				// packet id is the low 5 bits of byte 1 and all of byte 2.
				int packetSize = 188;
				int offset = 0;
				while(offset < sampleBuffer.getSampleLength()) {	
					int pid = ((sampleData[offset+1] & 0x1f) << 8 )|(sampleData[offset+2]&0xff);
						for(int i = 0; i<destinations.length; i++) {
							// A packet can go to several destinations, and to none if no
							// destination lists its id.
							if(destinations[i].containsPid(pid)) {
								destinations[i].send(sampleData, offset, packetSize, pid);
							}
						}
						offset += packetSize;	
					} 
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private final class Destination {
		/**
		 * Zero marks the end of each list. A destination holds at most 64 pids and 8 programs.
		 */
		private int[] pids = new int[64];	
		private int[] pmtPids = new int[8];
		private int[] programNumbers = new int[8];
		private boolean packetReady, pmtFound;
		private DatagramSocket sock;
		private DatagramPacket packet;
		/**
		 * The datagram always carries the full 1316 bytes and is sent only once the buffer is
		 * full.
		 */
		private byte[] buf = new byte[1316];
		private byte[]  patPacket = new byte[188];
		private InetAddress addr;
		private int port, writePos;
		
		private Destination(int num, InetAddress addr, int port) {
			this.addr = addr;
			this.port = port;	
			packet = new DatagramPacket(buf, buf.length, addr, port);
			openSocket();	
		}
		
		private void openSocket() {
			try {
				// If the socket cannot be created, sock stays null and send drops everything
				// quietly.
				sock = new DatagramSocket();
				sock.setReuseAddress(true);
			} catch (Exception e) {
				DSJUtils.logln(e.toString() + " " + addr + ":" + port);
			}
		}
		
		private InetAddress getAddress() {
			return addr;
		}
		
		private int getPort() {
			return port;
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public final String toString() {
			StringBuffer rBuf = new StringBuffer();
			rBuf.append("IPDestination: ");
			rBuf.append(addr);
			rBuf.append(":");
			rBuf.append(port);
			rBuf.append("\nPIDs: \n");
			for(int i = 0; pids[i]>0; i++)
			rBuf.append("   ").append(pids[i]).append("\n");
			return rBuf.toString();
		}
		
		private void clearPids() {
			// i runs from 0 to length-1.
			for(int i = -1; i++<pids.length-1;)
				pids[i] = 0;
			for(int i = -1; i++<pmtPids.length-1;)
				pmtPids[i] = 0;	
			// the table and its program numbers are rebuilt for the new programs
			packetReady = pmtFound = false;
		}
		
		private void addProgram(MPEGProgram prg) {
			int i = 0;
			int j = 0;
			while(pids[i] > 0) i++;
			while(pmtPids[j] > 0) j++;
			// The PMT PID is forwarded too. Only positive stream pids from the first stream row
			// are added.
			pids[i++] = prg.getPMT_PID();
			pmtPids[j] = prg.getPMT_PID();
			if (prg.getStreams()==null) {
				DSJUtils.logln(1, "error: stream info is null");
				// Null stream info turns splitting off for the whole sink, not just this program.
				programs = clearPrograms(null);
				return;
			}  
			for(int k = 0; k<prg.getStreams()[0].length; k++)
				if(prg.getStreams()[0][k] > 0) pids[i++] = prg.getStreams()[0][k];
		}
		
		private  boolean containsPid(int pid) {
			// Packet id 0 goes to every destination that holds at least one program. Its send
			// replaces that packet with a rebuilt one.
			if(pid==0 && pids[0]>0) return true;
			// The pid list ends at the first zero entry.
			for(int i = 0; pids[i]>0; i++)
				if(pids[i]==pid) return true;
			return false;
		}
		
		private void send(byte[] data, int offset, int length, int pid) {
			if(sock==null) return;
			byte[] src;
			int off;
			try {
				if(pid==0) {  // PAT: replaced by one that lists only this destination's programs
					// Once built, the rewritten table is reused for every later id 0 packet until
					// close or a reconfigure clears packetReady.
					if (packetReady) {
						src = patPacket;
						off = 0;	
					} else {
						src = data;
						off = offset;
						// The program numbers are read once, from the first incoming table that
						// yields both lists. They are matched to this destination's PMT PIDs by
						// value.
						if(!pmtFound) {  // program numbers of the PMT PIDs are taken from the incoming PAT
							int[] pids = parser.getIntValues(51, data, offset, offset+188, 511);
							int[] prg = parser.getIntValues(51, data, offset, offset+188, 512);
							pmtFound = pids != null && prg != null;	
							if(pmtFound) {   
								for(int i = 0; i<pmtPids.length; i++)
									for(int j = 0; j<pids.length; j++) 	
										if(pids[j]==pmtPids[i]) programNumbers[i] = prg[j];
							}
						}
						// Bytes not overwritten below stay 0xff as padding.
						Arrays.fill(patPacket, (byte)0xff);
						int pos = 0;
						// A 0x47 sync byte means a 4-byte header is skipped. When the adaptation
						// control value is 2 or 3, the adaptation field and its length byte are
						// skipped too, so pos ends on the pointer byte.
						if ((data[offset] & 0xff) == 0x47) {
							pos += 4;
							int adaptation = (data[offset + 3] & 0x30) >> 4;
							if (adaptation > 0x01) {
								pos += 1 + (data[offset + 4] & 0xff);
							}
						}				
						int count = 0;
						while(count < pmtPids.length && pmtPids[count]>0) count++;
						int pointerField = pos < patPacket.length ? (data[off+pos] & 0xff) : patPacket.length;
						pos ++;
						// sectionStart is where the section starts. The first 8 section bytes up to p
						// are copied from the incoming packet unchanged.
						int sectionStart = pos + pointerField;
						int p = sectionStart + 8;
						// The table is rewritten only if 4 bytes per program plus a 4-byte CRC fit
						// in 188 bytes. Otherwise the incoming packet is forwarded unchanged.
						if(p + (count << 2) + 4 <= patPacket.length && off + p <= data.length) {
							System.arraycopy(data, off, patPacket, 0, p);
							int i = 0;
							
							while(i < count) {
								// Each entry is a 16-bit program number, then 3 bits set plus the
								// 13-bit PMT PID.
								patPacket[p++] = (byte)(programNumbers[i] >> 8);
								patPacket[p++] = (byte)(programNumbers[i]);
								patPacket[p++] = (byte)(0xe0 | pmtPids[i] >> 8);
								patPacket[p++] = (byte)(pmtPids[i]);
								i++;
							}
							// The new section length is (count+1)*4+5: 5 header bytes, 4 per
							// program and 4 for the CRC. For example, 2 programs give 17.
							i++;
							i <<= 2;
							i += 5;
							 patPacket[sectionStart+1] = (byte)(0x80 | ((i >> 8) & 0x03));
							 patPacket[sectionStart+2] = (byte)i;
							 // The CRC is written big-endian right after the last entry.
							 long CRC = parser.parseInt(51, patPacket, 0, 188, 505);
							 i = 3;
							 while(i>= 0) {
								 patPacket[p++] = (byte)((CRC >> (i<<3)) & 0xffL);
								 i--;
							 }
							 packetReady = true;
							 src = patPacket;
							 off = 0;
						}
					}	
				} else {
					src = data;
					off = offset;
				}
				System.arraycopy(src, off, buf, writePos, length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// writePos advances even when the copy above failed.
			writePos += length;
			if(writePos >= buf.length) {
				try {
					sock.send(packet);
				} catch (IOException e) {
					// Only a closed socket is reopened. The datagram in the buffer is dropped
					// either way.
					if(e.toString().indexOf("closed") != -1) {
						openSocket();
					} else {
						e.printStackTrace();
					}
				}
				writePos = 0;
			}			
		}
		
		private void close(boolean force) {
			// With force false the socket stays open; only the rewritten table is discarded so it
			// gets rebuilt.
			packetReady = false;
			if(force) {
				DSJUtils.logln(3, "TSSink, closing " + addr);
				try {
					sock.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
