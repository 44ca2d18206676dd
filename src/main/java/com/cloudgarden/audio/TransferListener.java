package com.cloudgarden.audio;

import java.util.EventListener;

/** Hears of every chunk of bytes that a source or sink moves. */
public interface TransferListener extends EventListener {

	/**
	 * Called once for each chunk; the event describes that chunk.
	 */
	void bytesTransferred(TransferEvent e);
}
