/*
 * Runs the owner's native quit on its own thread, so deallocate returns without waiting.
 */
package com.cloudgarden.speech;

class DeallocateThread extends Thread{
      final CGSynthesizer owner;
      DeallocateThread(CGSynthesizer owner){
	  this.owner=owner;
      }
        public void run() {
            owner.quitNative(owner.engineId);
        }
}
