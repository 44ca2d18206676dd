package com.cloudgarden.speech;

import javax.speech.synthesis.Voice;

/**
 * A voice with the native id that selects it and the SAPI version of its engine.
 */
public class CGVoice extends Voice {

	private long id;
	private int sapiVersion;

	/**
	 * Package-private, so only this package makes voices carrying native ids.
	 */
	CGVoice(long id, int sapiVersion) {
		this.id = id;
		this.sapiVersion = sapiVersion;
	}

	long getId() {
		return id;
	}

	int getSapiVersion() {
		return sapiVersion;
	}
}
