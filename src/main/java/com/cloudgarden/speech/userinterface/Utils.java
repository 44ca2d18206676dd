package com.cloudgarden.speech.userinterface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A miscellaneous collection of string and Vector utilities
 */
class Utils {

  /**
   * chomp() removes all trailing newline characters from a string.
   */
	public static String chomp(String s) {
		// A null s throws here; only "\n" is stripped, so a trailing "\r" stops the loop.
		while(s.endsWith("\n"))
			s = s.substring(0, s.length()-1);
		return s;
	}

	/**
	 * trim() removes all leading and trailing blanks from a string.
	 */
	public static String trim(String s) {
		while(s.startsWith(" "))
			s = s.substring(1);
		while(s.endsWith(" "))
			s = s.substring(0, s.length()-1);
		return s;
	}

	/**
	 * removeBraces() removes leading and trailing braces from a string.
	 */
	public static String removeBraces(String s, String startBrace, String endBrace) {
                // Exactly one character is cut from each end, whatever the lengths of startBrace
                // and endBrace.
                if (s.startsWith(startBrace) && s.endsWith(endBrace))
	                s = s.substring(1, s.length()-1);
                return(s);
	}

	/**
	 * push() adds an element onto the end of a string array.
	 */
	public static String[] push(String t[], String s) {
                int tsize = 0;
                String r[];

                // A null array is treated as empty, so push(null, "a") gives {"a"}.
                if (t != null) tsize = t.length;

		r = new String[tsize + 1];

		// Nothing is copied when the old array is null or empty.
		if (tsize != 0) {
		  System.arraycopy (t, 0, r, 0, tsize);
                }
		r[tsize] = s;

		return r;
	}

  /**
   * Splits str into the words SEPARATED BY "seps", with multiple separators
   * treated as one separator and a leading separator ignored. Returns null
   * if str is null.
   */
  public static String[] split(String seps, String str) {
	int i;
        String retVal[] = null;

	// With an empty seps, indexOf returns 0 every time and the loop never ends.
	while((str != null) &&
              (i = str.indexOf(seps)) >= 0) {

		// A separator at index 0 adds no element, so ",,a,b" with "," gives {"a","b"}.
		if (i != 0)
			retVal = push (retVal, str.substring (0, i));

		str = str.substring(i + seps.length());
	}
	// The remainder is always pushed, so "a," with "," yields {"a",""}.
	if (str != null)
		retVal = push (retVal, str);

        return (retVal);
  }


	/**
	 * Like split(), but if a quote comes before the next separator, the
	 * search for the separator continues after the closing quote.
	 */
	public static String[] split(String seps, String str, String quote) {
		int i;
                String retVal[] = null;

                while((str != null) &&
	              ((i = str.indexOf(seps)) >= 0)) {
		        int j;
			// Only a quote that comes before the separator changes the search.
			if ((i > 0) &&
			    ((j = str.indexOf(quote)) >= 0) &&
			    (j < i)) {
			  // An unclosed quote makes indexOf return -1, so j becomes 0 and the search restarts
			  // from the start of the string.
			  j = str.indexOf(quote, j+1) + 1;
			  i = str.indexOf(seps, j);
			  // The loop exits here with str still set, so the whole rest of str becomes the last
			  // element.
			  if (i < 0)
			    break;
			}
			if (i > 0) {
			  retVal = push (retVal, str.substring(0, i));
			  str = str.substring(i + seps.length());
			}
			// a leading or doubled separator adds no element
			else
			  str = str.substring(seps.length());
		}
		if (str != null)
		        retVal = push (retVal, str);

		return retVal;
	}

	/**
	 * Like split(), but if groupStart comes before the next separator, the
	 * search for the separator continues after the following groupEnd.
	 */
	public static String[] split(String sep,
                                     String s,
                                     String groupStart,
                                     String groupEnd) {
		int i;
		String retVal[] = null;
		while((s != null) &&
		      ((i = s.indexOf(sep)) >= 0)) {
			int j;
			if ((i > 0) &&
			    ((j = s.indexOf(groupStart)) >= 0) &&
			    (j < i)) {
			  // Finds the first groupEnd after groupStart; nested groups are not counted.
			  j = s.indexOf(groupEnd, j+1) + 1;
			  i = s.indexOf(sep, j);
			  if (i < 0)
				break;
			}
			if (i > 0) {
                          String t = s.substring (0, i);
                          retVal = push (retVal, t);
                          s = s.substring(i + sep.length());
                        }
			else
				s = s.substring(sep.length());
		}
		if (s != null) {
			retVal = push (retVal, s);
		}
		return retVal;
	}

  /**
   * join() is the inverse of the split() function - it takes
   * a separator and a string array and returns a string of all elements in
   * the array SEPARATED BY that string. Note that a SINGLE separator is
   * ALWAYS used, whether it is necessary or not.
   */
	public static String join(String sep, String s[]) {
		int i;
                StringBuffer returnString;

		// Null and empty arrays both give "", so join is not an exact inverse of split for those
		// inputs.
		if ((s == null) ||
                    (s.length == 0))
			return "";

		if (s.length == 1)
			return s[0];

		returnString = new StringBuffer(s[0]);

		for (i=1; i<s.length; i++)
			returnString.append(sep + s[i]);

		return returnString.toString();
	}

  /**
   * cleanUpWhiteSpace() replaces tabs, carriage returns and newlines with
   * blanks, then replaces double blanks with single blanks. A string left
   * as a single blank becomes empty.
   */
	public static String cleanUpWhiteSpace(String s) {
		s = replace(s, "\n", " ");
		s = replace(s, "\t", " ");
		s = replace(s, "\r", " ");
		// Repeats until no double blank is left; one pass of replace turns "    " into "  ".
		while(s.indexOf("  ") >= 0)
			s = replace(s, "  ", " ");
                // A single blank left over means the input was only whitespace.
                if (s.equals(" ")) s = "";
		return s;
	}



  /**
   * replace() scans s for target and replaces it with replace.
   */
	public static String replace(String s, String target, String replace) {
		int i;
                int len = target.length();
                String work = s;
                StringBuffer work2 = new StringBuffer("");

		// An empty target matches at index 0 forever, so this loop never ends.
		while((i = work.indexOf(target)) >= 0) {
			work2.append (work.substring(0, i) + replace);
			work = work.substring(i + len);
                }

		work2.append(work);
                return work2.toString();
	}

  /**
   * Add all elements of one vector to another.
   */
	public static Vector addVectors(Vector returnVector, Vector items) {
		int i;

		for (i=0; i < items.size(); i++) {
			returnVector.addElement(items.elementAt(i));
		}
		return returnVector;
	}

	public static Vector getVectorOfKeys(Hashtable h) {
		Enumeration e = h.keys();
                Vector v = new Vector();
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
		return v;
	}

  /**
   * Returns the index just past the LAST occurrence of pat in s,
   * or 0 if pat does not occur.
   */
  public static int lastIndexOf(String s, String pat) {
    // The positions add up: for s "a.b.c" and pat ".", the first match gives 2, then 2 + 2 gives
    // 4.
    int lio = 0;
    int io;
    String swork = s;

    // An empty pat makes this loop run forever.
    while ((io = swork.indexOf(pat)) >= 0) {
		lio += io + pat.length();
		swork = swork.substring(io + pat.length());
    }
    return lio;
  }

	public static String getLastStringBetween(String s, String pat, String pat2) {
		int i = lastIndexOf(s, pat);
		int j;
		// lastIndexOf gives 0 when pat does not occur
		if (i == 0)
		  return null;
		// pat2 is searched from after the last pat
		j = s.indexOf(pat2, i);
		if (j < 0)
		  return s.substring(i);
		return s.substring(i, j);
	}

	public static String getStringBetween(String s, String pat, String pat2) {
		int i = s.indexOf(pat);
		int j;
		if (i < 0)
			return null;
		i = i + pat.length();
		// pat2 is searched from after pat
		j = s.indexOf(pat2, i);
		if (j < 0)
		  return s.substring(i);
		return s.substring(i, j);
	}

	public static String replaceStringBetween(String workString,
                                                  String pat, String pat2, String patR) {
	  int i;
	  while ((i = workString.indexOf(pat)) >= 0) {
		int end = workString.indexOf(pat2, i);
		// With no closing pat2, the text from the opening pat onward is cut off.
		if (end < 0)
		  return workString.substring (0, i);
		int j = end + pat2.length();
		if (j < i)
		  return workString;
		workString = workString.substring(0, i) +
                             patR  +
                             workString.substring(j);
	  }
	  return workString;
	}

	public static void saveStringToFile (String workString, String workFile) {
		DataOutputStream cacheStream = null;
		try {
			cacheStream = new
                          DataOutputStream
                            (new BufferedOutputStream
                              (new FileOutputStream (workFile), 10000));
			// writeBytes keeps only the low byte of each char, so non-Latin-1 text is changed.
			cacheStream.writeBytes (workString);
		} catch (Exception e) {
		}
		finally {
			try {
			  if (cacheStream != null) {cacheStream.close ();}
			} catch (Exception er) {
			}
		}
	}

	public static String getFileAsString(String f) {
		BufferedReader ft = null;
		String s;
                StringBuffer returnString = new StringBuffer("");

		try {
			ft = new BufferedReader (new FileReader (f));
			while ((s = ft.readLine()) != null) {
				// Every line gets "\n", including the last one, and any "\r\n" endings become
				// "\n".
				returnString.append(s + "\n");
			}
		} catch (Exception e) {
		        e.printStackTrace(System.err);
                        return null;
		} finally {
			try {
				if (ft != null) ft.close ();
			}catch (Exception e2){
			}
		}
                return returnString.toString();
	}


  /**
   * getFileAsString() returns a string keeping only the last ll lines
   * of a disk file, using a ring buffer of lines.
   */
	public static String getFileAsString(String f, int ll) {
  	  // ll must be at least 1; zero throws ArrayIndexOutOfBoundsException on the first line.
  	  String[] buffer = new String[ll];
  	  String s;
          int j=0, jj;
	  BufferedReader ft = null;
          boolean wrapped = false;

	  try {

            ft = new BufferedReader (new FileReader (f));

	    j = 0;
            while ((s = ft.readLine()) != null) {
	  	buffer[j++] = s + "\n";
	  	// When j reaches ll it wraps to 0 and wrapped is set; from then on, older lines are
	  	// overwritten.
	  	if (j == ll) {
			j = 0;
                        wrapped=true;
                }
            }

	  } catch (Exception e) {
                System.err.println("Util: getFileAsString(String,int) " +
                                   e);
	        e.printStackTrace(System.err);
                return null;
	  } finally {
	    try {
                if (ft != null) ft.close ();
            }catch (Exception e2){
                System.err.println("Util: getFileAsString(String,int) " +
                                   e2);
	        e2.printStackTrace(System.err);
	    }
	  }

          StringBuffer returnString = new StringBuffer();
          if (wrapped == false) {
	   for (jj=0; jj<j; jj++) {
	    returnString.append(buffer[jj]);
	  }
        }
	else {
          // After wrapping, j points to the oldest line. With ll=3 and 4 lines, the buffer is
          // {L4,L2,L3} and j=1, so the output is L2 L3 L4.
          jj=j;
          for (j=jj; j<ll; j++) {
	    returnString.append(buffer[j]);
          }
          for (j=0; j<jj; j++) {
	    returnString.append(buffer[j]);
          }

        }

        return returnString.toString();
  }
}
