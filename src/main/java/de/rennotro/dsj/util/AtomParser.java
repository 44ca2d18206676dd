package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Arrays;

/**
 * Finds the atoms (boxes) of MP4 and QuickTime files in a buffer.
 */
public class AtomParser {

	/**
	 * A parser for the file type (1: MP4 and QuickTime).
	 */
	public static AtomParser createForType(int type) {
		// The type is not used: every type gets the same parser.
		return new AtomParser();
	}

	/**
	 * Returns the bytes of the first atom of the given type that starts at or after offset, its
	 * header included, cut to the buffer; null if there is none.
	 */
	public byte[] getAtom(String id, byte[] data, int offset) {
		// The type code sits 4 bytes into an atom, so this search finds atoms whose size field is
		// at or after offset.
		int pos = DSJUtils.findFCC(data, Math.max(0, offset) + 4, id, true);
		if(pos < 0) return null;
		long size = DSJUtils.readLong(data, pos - 4, 4);
		if(size < 8) size = data.length;   // 0: up to the end, 1: a 64 bit size follows
		// The end never passes data.length, so the cast fits an int.
		return Arrays.copyOfRange(data, pos - 4, (int)Math.min(data.length, pos - 4 + size));
	}
}
