/*
 * A Mouth that also writes each word to the panel's log as the synthesizer starts it, cutting the
 * word out of the event text between its start and end offsets.
 */
package com.cloudgarden.speech.userinterface;

import java.awt.Color;

import javax.speech.synthesis.SpeakableEvent;

class SpeakingMouth extends Mouth {
    final SpeechControlPanel panel;

    SpeakingMouth(SpeechControlPanel panel, Color c) {
        super(c);
        this.panel = panel;
    }

    public void wordStarted(SpeakableEvent e) {
        panel.appendLog(e.getText().substring(e.getWordStart(), e.getWordEnd()));
    }
}
