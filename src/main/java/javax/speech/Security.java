package javax.speech;

class Security {
    private static SecurityManager sm;
    private static Object speechPermission;
    private static boolean permissionWarningShown = false;

    public Security() {
        super();

    }//Security()

    /**
     * Check that the calling code has permission to access engine resources,
     * if a security manager is installed.
     *
     * @throws SecurityException if the calling code does not have permission.
     */
    static void checkPermission() throws SecurityException {
        // The security manager is looked up only while none has been found; once found it is kept,
        // and a manager installed later is not seen.
        if (sm == null) {
            sm = System.getSecurityManager();
            try {
                speechPermission = new javax.speech.SpeechPermission("javax.speech");
            } catch (Throwable t) {
                // If SpeechPermission cannot be created, a warning is printed on the first failure
                // only and that call returns without a check.
                if (!permissionWarningShown) {
                    permissionWarningShown = true;
                    System.out.println("Not using Java 1.2 - Unable to create SpeechPermission");
                    return;
                }
            }
        }
        // With no security manager installed, no check is made.
        if (sm != null) {
            sm.checkPermission( (javax.speech.SpeechPermission) speechPermission);
        }
    }//checkPermission()
}
