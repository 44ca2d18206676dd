/*
 * Remote calls an AudioServer's clients make: open and close a connection, read or set the
 * stream's format as separate primitive fields and its content type; every call can fail with
 * RemoteException.
 */
package com.cloudgarden.audio;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote side of an AudioServer, as its clients call it over RMI.
 */
public interface AudioServerI extends Remote {

	boolean openConnection() throws RemoteException;

	void closeConnection() throws RemoteException;

	int getChannels() throws RemoteException;

	int getSampleRate() throws RemoteException;

	int getSampleSizeInBits() throws RemoteException;

	boolean isSigned() throws RemoteException;

	boolean isBigEndian() throws RemoteException;

	void setAudioFormat(int sampleRate, int sampleSizeInBits, int channels,
			boolean signed, boolean bigEndian) throws RemoteException;

	void setContentType(String contentType) throws RemoteException;

	String getContentType() throws RemoteException;
}
