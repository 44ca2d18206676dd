/*
 * Forwards audio written to this sink to a remote input server found through the RMI registry, so
 * that another JVM receives it. The constructor looks up the server by host, port and bound name
 * and opens the connection, and every later method goes through that stub. Format and content-type
 * calls go across the wire; failures in the format calls are printed and yield null or are
 * dropped. Failures while writing are stored as a pending exception rather than thrown at once.
 */
package com.cloudgarden.audio;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.sound.sampled.AudioFormat;

/**
 * Use this class to send audio 
 * to another JVM via RMI. 
 * <p>
 * To receive audio from another 
 * JVM via RMI, use AudioClientSource.
 */
public class AudioClientSink extends DefaultAudioSink
{
	/**
	 * Set by connect in the constructor, so it is non-null for any instance that was constructed
	 * successfully.
	 */
	AudioInputServerI server;
	public AudioClientSink(String name, String host, int port) throws NotBoundException, MalformedURLException, RemoteException
	{
		connect(host,port,name);
	}
	private void connect(String host, int port, String name) throws NotBoundException, MalformedURLException, RemoteException
	{
		// The lookup URL has the form //host:port/name, for example //localhost:1099/audio; a name
		// with no binding raises NotBoundException.
		server = 
			(AudioInputServerI)
			Naming.lookup("//"
						+host
						+":"
						+port
						+"/"
						+name);
		server.openConnection();
		// The sink is marked active only after the remote connection opened; a failure above
		// propagates to the caller.
		active = true;
	}
	public void closeConnection() throws RemoteException
	{
		server.closeConnection();
	}
	public void openConnection() throws RemoteException
	{
		server.openConnection();
	}
	public AudioFormat getAudioFormat() 
	{
		AudioFormat format = null;
		try
		{
			int channels = server.getChannels();
			// Zero channels is how the server reports that no format is set, matching the all-zero
			// values setAudioFormat sends for null.
			if ( channels == 0) return null;
			int sampleRate = server.getSampleRate();
			int sampleSizeInBits = server.getSampleSizeInBits();
			format = 
			new AudioFormat(
				sampleRate,
				sampleSizeInBits,
				channels,
				server.isSigned(),
				server.isBigEndian()	);
		}
		catch (RemoteException ex)
		{
			ex.printStackTrace();
		}
		return format;
	}
	public void setAudioFormat(AudioFormat format)
	{
		try
		{
			// A null format is sent as zeros so that getAudioFormat returns null. Otherwise the
			// sample rate is truncated to an int, so 22050.5 Hz becomes 22050, and only PCM_SIGNED
			// encoding is reported as signed.
			if ( format == null) 
				server.setAudioFormat(0,0,0,true,true);
			else
				server.setAudioFormat(
					(int)format.getSampleRate(),
					format.getSampleSizeInBits(),
					format.getChannels(),
					AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()),
					format.isBigEndian());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public void setContentType(String contentTypeToSet) throws IOException 
	{
		// The local content type is set first; if the remote call then fails, an IOException is
		// thrown while the local value stays changed.
		super.setContentType(contentTypeToSet);
		try
		{
			server.setContentType(contentTypeToSet);
		}
		catch (Exception e)
		{
			throw new IOException(e.toString());
		}
	}
	public String getContentType()
	{
		try
		{
			return server.getContentType();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	public synchronized int write(byte[] input, int pos,  int length) throws IOException 
	{
		// Called before the transfer so that an IOException stored by an earlier failed call, as
		// in the catch below, is dealt with first.
		checkPendingException();
		try
		{
			int count = server.acceptBytes(input,pos,length);
			// A count of -1 from the server means it accepts no more data; the sink goes inactive
			// and passes -1 on to the caller.
			if(count != -1)
				return count;
			else
			{
				active = false;
				return -1;
			}
		}
		catch (Exception e)
		{
			active = false;
			// The failure is not thrown here: write returns -1 and keeps the IOException for
			// checkPendingException on the next call.
			pendingException = new IOException(e.toString());
			return -1;
		}
	}
	public int write(byte[] input, int length) throws IOException
	{
		return write(input,0,length);
	}
}
