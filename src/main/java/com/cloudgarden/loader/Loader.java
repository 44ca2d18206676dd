/*
 * Loads the native speech library named by Version.DLL_NAME, guarded by the static libsLoaded
 * flag, and prints advice to standard output instead of throwing when the load fails. Callers run
 * loadJSAPILibrary before native calls, and jsapiLibraryLoaded lets code that loaded the library
 * another way make later calls return at once.
 */
package com.cloudgarden.loader;

import com.cloudgarden.speech.Version;

public class Loader {


	public static final String JSAPI_DLL = Version.DLL_NAME; 
    public static boolean libsLoaded = false;
    
    public static void jsapiLibraryLoaded(){
    	libsLoaded = true;
    }

	public static final void loadJSAPILibrary() {
        if (libsLoaded) return;
		// The flag is set before the attempt, so later calls return immediately even if this load
		// fails.
		libsLoaded = true;
		
		if (System.getProperty("java.vendor").toLowerCase().indexOf("netscape") >= 0) {
                NetscapeSupport.prepare();
        }
		try {
			// The inner try handles only SecurityException, so a link error from the same call
			// reaches the outer handlers.
			try {
				System.loadLibrary(JSAPI_DLL);
			} catch (SecurityException x) {
				System.out.println("*** A SecurityException has been thrown ***");
				System.out.println("*** Please read the TalkingJava docs\\security.html page ***");
				x.printStackTrace();
			}
		} catch (UnsatisfiedLinkError x) {
			// A message mentioning an already loaded library gets a page-refresh hint; any other
			// link failure gets the missing-file or licence message.
			if (x.getMessage().indexOf("already loaded") >= 0) {
				System.out.println("*** This error might have occured because an Applet was refreshed ***");
				System.out.println("*** It appears to be an unavoidable \"feature\" of Java  ***");
				System.out.println("*** See the TalkingJava docs\\applets.html file for more details  ***");
			} else {
			
				System.out.println("The " + JSAPI_DLL + " file could not be loaded.");
				System.out.println("\nThis means that either your evaluation period has");
				System.out.println("expired or the " + JSAPI_DLL +" file is not in your system's PATH.");
				System.out.println("\nIf your evaluation period has expired and you wish");
				System.out.println("to purchase a Personal or Professional license, please");
				System.out.println("visit the Acme website at www.acme-speech.example.");
				System.out.println("\nIf the " + JSAPI_DLL + " file could not be found, you can place it in");
				System.out.println("the directory from which you are executing your Java code.");
				System.out.println("=====================================");
			} 
			x.printStackTrace();
		} catch (Throwable t) {
			System.out.println("Error loading " +
					JSAPI_DLL + "");
			t.printStackTrace();
		}
	}

}
