package com.cloudgarden.audio;

import java.rmi.RemoteException;

/** A server that takes the audio its clients send (AudioClientSink to AudioServerSource). */
public interface AudioInputServerI extends AudioServerI {

	int acceptBytes(byte[] buffer, int start, int length) throws RemoteException;
}
