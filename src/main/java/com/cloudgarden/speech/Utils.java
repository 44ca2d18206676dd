package com.cloudgarden.speech;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*package*/ class Utils {

	// Remove newlines from the end of a string.

	public static String chomp(String t) {
		String s = t;
		// A trailing carriage return stops the loop and stays.
		while (s.endsWith("\n")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
	// Remove blanks (spaces) from both ends of string.
	public static String trim(String t) {
		// Unlike String.trim, only spaces are removed, not tabs or newlines.
		String s = t;
		while (s.startsWith(" ")) {
			s = s.substring(1);
		}
		while (s.endsWith(" ")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
	// Remove braces from both ends of a string. eg turn <A> into A
	public static String removeBraces(String s, String leftBrace, String rightBrace) {
		String r = s;
		if (s.startsWith(leftBrace) && s.endsWith(rightBrace)) {
			// Drops exactly one character from each end, so the braces are expected to be single
			// characters.
			r = s.substring(1, s.length() - 1);
		}
		return r;
	}
	// Utility to push a string onto an array of string.
	public static String[] push(String[] a, String item) {
		// A null array counts as empty. Each push copies the whole array, so building n items
		// costs O(n²).
		int alen = 0;
		if (a != null) {
			alen = a.length;
		}
		String[] r = new String[alen + 1];
		if (alen != 0) {
			System.arraycopy(a, 0, r, 0, alen);
		}
		r[alen] = item;
		return r;
	}
	// Utility to split a string on separator
	public static String[] split(String sep, String s) {
		// Empty tokens from leading or doubled separators are dropped, but the tail after the last
		// separator is always added, even if it is empty. For example, splitting "a b " on a space
		// gives a, b and an empty string. A null s returns null.
		String[] tokenNames =  null;
		int sepLen = sep.length();
		String tempString = s; 
		while (tempString != null 
				&& tempString.indexOf(sep) >= 0) {
			int ix = tempString.indexOf(sep);
			if (ix != 0) {
				tokenNames = push(tokenNames, tempString.substring(0, ix));
			} 
			tempString = tempString.substring(ix + sepLen);
		}

		// there may be allowed zero-length token names on the end
		if (tempString != null) {
			tokenNames = push(tokenNames, tempString);
		}
		return tokenNames;
	}
	// Utility to split a string on separator, except to ignore any separators inside quote marks
	public static String[] split(String sep, String s, String quote) {
		String[] tokenNames =  null;
		int sepLen = sep.length();
		String tempString = s; 
		while (tempString != null 
				&& tempString.indexOf(sep) >= 0) {
			int ix = tempString.indexOf(sep);

			int ix2 = tempString.indexOf(quote);
			// When a quote opens before the separator, the split skips to the first separator
			// after the closing quote. Splitting "a b" c (with the quotes) on a space gives "a b"
			// with its quotes, then c.
			if (ix > 0 && ix2 >= 0 && ix2 < ix) {
				int rawix2 = tempString.indexOf(sep, 
						tempString.indexOf(quote, ix2 + 1) + 1);
				ix = rawix2;
			}
			// A separator at position 0 adds no token; no separator after the closing quote ends the
			// split with the whole remainder as the last token.
			if (ix > 0) {
				tokenNames = push(tokenNames, tempString.substring(0, ix));
				tempString = tempString.substring(ix + sepLen);
			} else if (ix == 0) {
				tempString = tempString.substring(sepLen);
			} else {
				tokenNames = push(tokenNames, tempString);
				tempString = null;
			} 
		}

		// there may be allowed zero-length token names on the end
		if (tempString != null) {
			tokenNames = push(tokenNames, tempString);
		}
		return tokenNames;
	}
	// Utility to split a string on separator, except to ignore any separators between the left and right marks
	public static String[] split(String sep, String s, String leftMark, String rightMark) {
		String[] tokenNames =  null;
		int sepLen = sep.length();
		String tempString = s; 
		while (tempString != null 
				&& tempString.indexOf(sep) >= 0) {
			int ix = tempString.indexOf(sep);

			int ix2 = tempString.indexOf(leftMark);
			// Works like the quoted split, but the protected span runs from leftMark to the next
			// rightMark. Splitting <a,b>,c on commas with < and > gives <a,b> and c.
			if (ix > 0 && ix2 >= 0 && ix2 < ix) {
				int rawix2 = tempString.indexOf(sep, 
						tempString.indexOf(rightMark, ix2 + 1) + 1);
				ix = rawix2;
			}
			if (ix > 0) {
				tokenNames = push(tokenNames, tempString.substring(0, ix));
				tempString = tempString.substring(ix + sepLen);
			} else if (ix == 0) {
				tempString = tempString.substring(sepLen);
			} else {
				tokenNames = push(tokenNames, tempString);
				tempString = null;
			} 
		}

		// there may be allowed zero-length token names on the end
		if (tempString != null) {
			tokenNames = push(tokenNames, tempString);
		}
		return tokenNames;
	}
	// Join an array-of-string together into a string
	public static String join(String delim, String[] tab) {
		// Null or empty input gives an empty string, never null.
		if (tab == null || tab.length == 0) {
			return "";
		}
		else if (tab.length == 1) {
			return tab[0];
		} else {
			StringBuffer returnString = new StringBuffer(tab[0]);
			for (int i = 1; i < tab.length; i++) {
				returnString.append(delim + tab[i]);
			}
			return returnString.toString();
		}
	}
	// All the whitespace ( newlines,tab,carraige returns) into spaces, then reduce multiple spaces to one space.
	public static String cleanUpWhiteSpace(String s) {
		String r = s;
		r = replace(r, "\n", " ");
		r = replace(r, "\t", " ");
		r = replace(r, "\r", " ");
		while (r.indexOf("  ") >= 0) {
			r = replace(r, "  ", " ");
		}
		// Single spaces at the ends stay unless the whole result is one space. For example, two
		// spaces, a, space becomes space, a, space.
		if (r.equals(" ")) {
			r = "";
		}
		return r;
	}
	// Replace any occurenece of "from" in "text" with "to"
	public static String replace(String text, String from, String to) {
		// from must not be empty. indexOf of an empty string is always 0, so the loop would never
		// end.
		int flen = from.length();
		String s1 = text; 	
		StringBuffer result = new StringBuffer("");
		while (true) {
			int i = s1.indexOf(from);
			if (i < 0) {
				break;
			}
			result.append(s1.substring(0, i));
			result.append(to);
			s1 = s1.substring(i + flen);
		}
		result.append(s1);
		return result.toString();
	}
	// Add two vectors together, return the grand vector
	public static Vector addVectors(Vector v1, Vector v2) {
		// Appends into v1 and returns it, so v1 itself is changed.
		for (int i = 0; i < v2.size(); i++) {
			v1.addElement(v2.elementAt(i));
		}
		return v1;
	}
	public static Vector getVectorOfKeys(Hashtable t) {
		Enumeration e = t.keys();
		Vector result = new Vector();
		while (e.hasMoreElements()) {
			result.addElement(e.nextElement());
		}
		return result;
	}

	public static int lastIndexOf(String s, String find) {

		// Returns the offset just past the last occurrence, or 0 when there is none, never -1. For
		// "a.b.c" and "." it gives 4.
		int off = 0;
		String ss = s;
		while (true) {
			int ix = ss.indexOf(find);
			if (ix < 0) {
				break;
			}
			off += ix + find.length();
			ss = ss.substring(ix + find.length()); 
		}
		return(off);
	}


	public static String replaceStringBetween(String s, 
			String start, String end, 
			String replace) {
		return replaceStringBetween(s,start,end,replace,null);
	}

	public static int count(String find, String s) {
		int off = 0;
		int occurences = 0;
		// Counts non-overlapping occurrences. find must not be empty.
		while ( ((off = s.indexOf(find,off)) >= 0) && (off < s.length())  ) {
			off += find.length();
			occurences++;
		}
		return occurences;
	}


	public static String getLastStringBetween(String s,
			String start, String end) {
		// the text between the last start and the first end after it
		int off = lastIndexOf(s,start);
		if (off == 0) { // lastIndexOf gives 0 when start does not occur
			return null;
		}
		int endOff = s.indexOf(end,off);
		if (endOff < 0) {
			return s.substring(off);
		} else {
			return s.substring(off,endOff);
		}
	}

	public static String getStringBetween(String s,
			String start, String end) {
		// Returns the text after the first start up to the first end after it, the rest of s when
		// end is absent, or null when start is absent.
		int off = s.indexOf(start);
		if (off < 0) {
			return null;
		}
		off += start.length();
		int endOff = s.indexOf(end,off);
		if (endOff < 0) {
			return s.substring(off);
		} else {
			return s.substring(off,endOff);
		}
	}



	public static String replaceStringBetween(String s, 
			String start, String end, 
			String replace, String countString) {

		int off = 0;
		int endOff = 0;
		String tempString = s;
		while (true) {
			off = tempString.indexOf(start);
			if (off < 0) {
				break;
			}
			endOff = tempString.indexOf(end,off);
			if (endOff >= 0) endOff += end.length();
			if (endOff < off) {
				// no end after the start: the rest is left as it is
				return tempString;
			}
			if (countString == null) {
				if (endOff < 0) {
					tempString = tempString.substring(0,off);
					break;
				} else {
					tempString = tempString.substring(0,off)
					+ replace
					+ tempString.substring(endOff);
				}
			} else {
				String fm;
				if (endOff < 0) {
					fm = tempString.substring(off);
				} else {
					fm = tempString.substring(off,endOff);
				}
				String tot = "";
				for (int i = 0;i < count(countString,fm);i++) {
					tot +=countString;
				}
				if (endOff < 0) {
					tempString = tempString.substring(0,off)
					+ tot;
					break;
				} else {
					tempString = tempString.substring(0,off)
					+ replace
					+ tot
					+ tempString.substring(endOff);
				}
			}
		}
		return tempString;
	}

	// Save the string to the given filename
	public static void saveStringToFile(String desc, String filename) {
		DataOutputStream out = null;
		try {
			// Errors are silently ignored. writeBytes writes only the low eight bits of each char.
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename),10000));
			out.writeBytes(desc);
		} catch (Exception e) {
		} finally {
			try {
				if (out != null) { 
					out.close();
				}
			} catch (Exception e2) {
			}
		}
	}
	// Read a file into a string
	public static String getFileAsString(String filename) {
		BufferedReader br = null;
		StringBuffer fsb = new StringBuffer("");
		try {
			// Every line, including the last, ends with a newline whatever terminator the file
			// used. Returns null on any read error.
			br = new BufferedReader(new FileReader(filename));
			String line;
			while ( (line = br.readLine()) != null) {
				fsb.append(line);
				fsb.append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return null;
		} finally {
			try {
				if (br != null) { 
					br.close();
				}
			} catch (Exception e2) {
			}
		}
		return fsb.toString();
	}


	// Get last x lines of the file.
	public static String getFileAsString(String filename, int numLines) {
		// lines is a ring buffer and cur is the next slot. numLines must be positive: with zero, a
		// non-empty file makes the index fail and null is returned.
		java.lang.String[] lines = new String[numLines];
		BufferedReader br = null;
		int cur = 0;
		boolean loop = false;
		try {
			String line;
			br = new BufferedReader(new FileReader(filename));
			while ( (line = br.readLine()) != null) {
				lines[cur++] = line + "\n";
				if (cur == numLines) {
					loop = true;
					cur = 0;
				}
			}
		} catch (Exception e) {
			System.err.println("Util: getFileAsString(String,int) " + e);
			e.printStackTrace(System.err);
			return null;
		} finally {
			try {
				if (br != null) { 
					br.close();
				}
			} catch (Exception e2) {
				System.err.println("Util: getFileAsString(String,int) " + e2);
				e2.printStackTrace(System.err);
			}
		}
		StringBuffer out = new StringBuffer();
		if (!loop) {
			
			for (int i = 0;i < cur;i++) {
				out.append(lines[i]);
			}
		} else {
			// After wrapping, the oldest line sits at cur. With 5 lines and numLines 3, cur ends
			// at 2 and the output is lines 3, 4 and 5.
			for (int i = cur;i < numLines;i++) {
				out.append(lines[i]);
			}
			for (int i = 0;i < cur;i++) {
				out.append(lines[i]);
			}
		}
		return out.toString();
	}


}
