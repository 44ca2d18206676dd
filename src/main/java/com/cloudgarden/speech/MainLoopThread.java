/*
 * Runs the shared native main event loop on its own thread: it signals startMainLoop once started,
 * blocks in the native loop, then clears the running flag and disables SAPI4 if the exit code is
 * nonzero.
 */
package com.cloudgarden.speech;

class MainLoopThread extends Thread{
    private final Object syncObj;

    MainLoopThread(Object syncObj) {
        this.syncObj=syncObj;
    }
        public void run() {
            CGSynthesizer.mainLoopReady=true;
            synchronized(syncObj) {
              if (CGSynthesizer.debug) System.out.println("notify syncObj");
              syncObj.notifyAll();
            }
            int ok = CGSynthesizer.enterMainEventLoop();
            CGSynthesizer.mainLoopRunning=false;
            if (ok!=0) {
              CGSynthesizer.sapi4Enabled=false;
            }
            if (CGSynthesizer.debug) System.out.println("MAIN EVENT LOOP EXITED");
        }
}
