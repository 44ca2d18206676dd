/*
 * Pulls audio from a remote output server found through the RMI registry and hands it out through
 * read, so audio produced in another JVM can feed a local chain. The constructor looks up the stub
 * and opens the connection; format, content-type and byte requests all go through it. Each read
 * asks the server for up to the requested number of bytes, copies them into the caller's buffer
 * and reports the transfer. A null reply or a RemoteException ends the stream with -1, and the
 * latter also notifies every registered ServerListener.
 */
package com.cloudgarden.audio;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;

/**
 * Use this class to receive audio 
 * from another JVM via RMI. 
 * <p>
 * To send audio to another 
 * JVM via RMI, use AudioClientSink.
 */
public class AudioClientSource extends DefaultAudioSource
{
	/**
	 * Remote stub set by connect in the constructor and used by every delegating method.
	 */
	AudioOutputServerI outputServer;
	/**
	 * Registered ServerListeners in registration order, kept free of duplicates by
	 * addServerListener.
	 */
	Vector serverListeners = new Vector();
	public AudioClientSource(String name, String host, int port) throws NotBoundException, MalformedURLException, RemoteException
	{
		connect(host,port,name);
	}
	private void connect(String host, int port, String name) throws NotBoundException, MalformedURLException, RemoteException
	{
		outputServer = 
			(AudioOutputServerI)
			Naming.lookup("//"
						+host
						+":"
						+port
						+"/"
						+name);
		outputServer.openConnection();
		active = true;
	}
	public void closeConnection() throws RemoteException
	{
		outputServer.closeConnection();
	}
	public void openConnection() throws RemoteException
	{
		outputServer.openConnection();
	}
	public AudioFormat getAudioFormat() 
	{
		AudioFormat format = null;
		try
		{
			int channels = outputServer.getChannels();
			// Zero channels means the server has no format set; setAudioFormat sends all zeros for
			// a null format.
			if ( channels == 0) return null;
			int sampleRate = outputServer.getSampleRate();
			int sampleSizeInBits = outputServer.getSampleSizeInBits();
			format = 
			new AudioFormat(
				sampleRate,
				sampleSizeInBits,
				channels,
				outputServer.isSigned(),
				outputServer.isBigEndian()	);
		}
		catch (RemoteException ex)
		{
			ex.printStackTrace();
		}
		return format;
	}
	public void setAudioFormat(AudioFormat format) throws IOException
	{
		// The local format is stored before the remote call, and a remote failure is only printed,
		// so the two sides can then hold different formats.
		super.setAudioFormat(format);
		try
		{
			if ( format == null) 
				outputServer.setAudioFormat(0,0,0,true,true);
			else
				outputServer.setAudioFormat(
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
		super.setContentType(contentTypeToSet);
		try
		{
			outputServer.setContentType(contentTypeToSet);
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
			return outputServer.getContentType();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	public synchronized int read(byte[] output, int pos,  int length) throws IOException 
	{
		try
		{
			// The server decides how many bytes to return; output must have room for the whole
			// reply from pos onward, or arraycopy throws IndexOutOfBoundsException.
			byte[] bytes = outputServer.getBytes(length);
			// Cleared as soon as the server has answered, whether with data or with end of stream.
			waiting = false;
			// A null reply is end of stream: transfer listeners get a READ event with count -1,
			// but ServerListeners are not told, unlike in the RemoteException path.
			if( bytes == null)
			{
				notifyTransfer(output,pos,-1,TransferEvent.READ);
				return -1;
			}
			int count = bytes.length; 
			System.arraycopy(bytes,0,output,pos,count);
			// Reports the count actually received, for example 512 when the server returned 512 of
			// 1024 requested bytes.
			notifyTransfer(output,pos,count,TransferEvent.READ); 
			return count;
		}
		catch (RemoteException ex)
		{
			// A remote failure is treated as the server closing: transfer listeners see end of
			// stream, each ServerListener is notified, and the caller gets -1 rather than an
			// exception.
			notifyTransfer(output,pos,-1,TransferEvent.READ); 
			notifyServerClosed();
			return -1;
		}
	}
	/**
	* Add a listener that will be notified when the server closes.
	*/
	public void addServerListener(ServerListener listener)
	{
		// Adding the same listener twice has no effect, so it is notified once per close.
		if ( !serverListeners.contains(listener)) 
			serverListeners.addElement(listener);
	}
	/**
	* Remove the specified  listener.
	* Does nothing if the specified listener is not part of the
	* set of registered listeners.
	*/
	public void removeServerListener(ServerListener listener)
	{
		if ( serverListeners.contains(listener)) 
			serverListeners.remove(listener);
	}
	/** Notifies the registered ServerListeners that the server has been closed*/	
	protected void notifyServerClosed()
	{
		// Listeners run in registration order on the reading thread; if one throws, those after it
		// are not notified.
		for ( int i = 0; i < serverListeners.size(); i++) 
			((ServerListener)serverListeners.elementAt(i)).serverClosed();
	}
}
