/*
 * Counts a profile test down from 20 to 0 in panel.countdownField, one step per second, then logs
 * a timeout if the panel reports no result received, and finally notifies panel.testLock to wake
 * the waiting runTest.
 */
package com.cloudgarden.speech.userinterface;

class CountdownThread extends Thread {
    final SpeechControlPanel panel;

    CountdownThread(SpeechControlPanel panel) {
        this.panel = panel;
    }

    public void run() {
        try {
            for (int i = 0; i < 20; i++) {
                panel.countdownField.setText("" + (20 - i));
                sleep(1000);
            }
            panel.countdownField.setText("0");
            if (!panel.isResultReceived()) {
                panel.appendLog("20-second Test timed out");
            }

            synchronized (panel.testLock) {
                panel.testLock.notify();
            }

        }
        catch (Exception e) {
        }
    }
}
