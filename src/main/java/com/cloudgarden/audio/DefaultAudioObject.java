package com.cloudgarden.audio;

import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;

/**
 * The state that DefaultAudioSource and DefaultAudioSink share: format, content type, the
 * active/waiting/paused flags, a failure kept for the caller, and the transfer listeners.
 */
public abstract class DefaultAudioObject implements AudioObject {

	protected AudioFormat audioFormat;
	protected String contentType;
	//true while data is moving, or still to come
	protected boolean active = false;
	//true until the first bytes have moved
	protected boolean waiting = true;
	/**
	 * While this is true, beforeTransfer holds every transfer.
	 */
	protected boolean paused = false;
	//a failure of an earlier transfer, thrown by checkPendingException
	protected IOException pendingException;
	protected Vector transferListeners = new Vector();

	public AudioFormat getAudioFormat() {
		return audioFormat;
	}

	public void setAudioFormat(AudioFormat audioFormat) throws IOException {
		this.audioFormat = audioFormat;
	}

	public boolean canSetAudioFormat() {
		return true;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) throws IOException {
		this.contentType = contentType;
	}

	public boolean isWaiting() {
		return waiting;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}

	public void addTransferListener(TransferListener tl) {
		// A listener that is already registered is not added again.
		if (!transferListeners.contains(tl))
			transferListeners.addElement(tl);
	}

	/**
	 * Tells the transfer listeners that bytes moved; a length of -1 is the end of the stream.
	 * Direction is TransferEvent.READ or TransferEvent.WRITE.
	 */
	protected void notifyTransfer(byte[] buffer, int start, int length, int direction) {
		// All listeners receive the same event object.
		TransferEvent te = new TransferEvent(this, TransferEvent.BYTES_TRANSFERRED,
				buffer, start, length, direction);
		for (int i = 0; i < transferListeners.size(); i++)
			((TransferListener)transferListeners.elementAt(i)).bytesTransferred(te);
	}

	/**
	 * Called before bytes move: waits while paused.
	 */
	protected void beforeTransfer() {
		// This polls every 200 ms; interrupts are ignored, so only setPaused(false) ends the wait.
		while (paused) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ignored) {}
		}
	}

	/**
	 * Throws the failure of an earlier transfer, if there was one.
	 */
	protected void checkPendingException() throws IOException {
		// The exception is never cleared, so every later call throws it again.
		if (pendingException != null)
			throw pendingException;
	}

	/**
	 * Waits until no more data is moving, then throws any failure kept meanwhile.
	 */
	public void drain() throws IOException {
		// This polls every 200 ms and ignores interrupts; it returns only once active is false.
		while (active) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ignored) {}
		}
		checkPendingException();
	}
}
