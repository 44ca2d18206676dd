package com.cloudgarden.audio;

import java.rmi.RemoteException;

/**
 * A server that hands out audio to its clients (AudioServerSink to AudioClientSource); null
 * means the end of the stream.
 */
public interface AudioOutputServerI extends AudioServerI {

	byte[] getBytes(int size) throws RemoteException;
}
