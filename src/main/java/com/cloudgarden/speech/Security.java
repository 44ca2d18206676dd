/*
 * Checks the caller's rights against the installed security manager using a speech permission,
 * built on any call that finds manager null. If building it throws, the first such failure prints
 * a notice and returns without checking.
 */
package com.cloudgarden.speech;

import javax.speech.SpeechPermission;

class Security {
    private static SecurityManager manager;
    private static Object permission;
    private static boolean reported = false;

    public Security() {}

    static void checkPermission() throws SecurityException {
        // While no security manager is installed, manager stays null and this lookup repeats on
        // every call.
        if (manager == null) {
            manager = System.getSecurityManager();
	    try {
	    permission = new javax.speech.SpeechPermission("javax.speech");

	    } catch (Throwable t) {
		if (!reported) {
			reported = true;
		    	System.out.println("Not using Java 1.2 - Unable to create SpeechPermission");
		    	return;
		}
	    }
        }
      
        if (manager != null) { 
            manager.checkPermission((SpeechPermission)permission);
       }
    }
}
