package com.cloudgarden.loader;

/**
 * Preparation that only the Netscape browser VM needed before a native library could be loaded.
 * That VM and its privilege classes are gone, so there is nothing left to prepare.
 */
class NetscapeSupport {

	/**
	 * Kept empty so that callers can still call it before loading the library.
	 */
	static void prepare() {
	}
}
