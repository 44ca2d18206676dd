package com.cloudgarden.speech;

/**
 * Build constants: the name of the native engine bridge library, and whether SAPI4 engines are
 * used as well as SAPI5 ones.
 */
public class Version {

	/** loaded through System.loadLibrary, so the file is libjsapi.so (jsapi.dll on Windows) */
	public static final String DLL_NAME = "jsapi";

	/**
	 * Not final, so it can still be switched before engines are enumerated.
	 */
	static boolean SUPPORT_SAPI4 = false;
}
