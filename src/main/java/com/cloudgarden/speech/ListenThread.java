package com.cloudgarden.speech;

/**
 * Runs the engine's native listen loop (SAPI5) or reports the engine
 * as listening (SAPI4).
 * */


class ListenThread extends Thread {
      final CGSynthesizer owner;
      ListenThread(CGSynthesizer owner){
	  this.owner=owner;
      }
        public void run(){
          if(CGSynthesizer.debug) System.out.println("startListening "+Thread.currentThread());
          // On SAPI5 the native listen loop blocks until the engine quits, and the engine is then
          // marked deallocated.
          if(owner.isSapi5() ){
              owner.listenNative(owner.engineId);
              owner.deallocated();
          }
            else {
                owner.listenCallback(1);
            }
        }
}
