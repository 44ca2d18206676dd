package de.rennotro.dsj;

/**
 * Exception thrown by the library, carrying an error code.
 */
public class DSJException extends RuntimeException {
	private int errorCode;

	public DSJException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** an HRESULT as eight hex digits, e.g. 0x80004005 */
	public static String hresultToHexString(int hresult) {
		// Padded and then cut to 8 digits: 5 gives 0x00000005. Negative values already have 8
		// digits.
		String s = "0000000" + Integer.toHexString(hresult).toUpperCase();
		return "0x" + s.substring(s.length() - 8);
	}
}
