/*
 * Runs one voice test off the Swing thread: it creates and allocates a synthesizer for
 * panel.voiceNode, sets that voice, speaks a fixed phrase with panel.mouth receiving the word
 * events, then deallocates the engine and returns the panel to the engine list tab. It reads
 * voiceNode and mouth from the panel, so testVoice must have created the mouth and a voice must be
 * selected.
 */
package com.cloudgarden.speech.userinterface;

import com.cloudgarden.speech.CGEngineProperties;

import javax.speech.Central;
import javax.speech.Engine;
import javax.speech.synthesis.Synthesizer;

class VoiceTestThread extends Thread {
    final SpeechControlPanel panel;

    VoiceTestThread(SpeechControlPanel panel) {
        this.panel = panel;
    }

    public void run() {
        try {
            Synthesizer synthesizer = Central.createSynthesizer(panel.voiceNode.getDesc());
            synthesizer.allocate();
            synthesizer.waitEngineState(Engine.ALLOCATED);
            panel.appendLog("=========== Voice Test Started=========");
            panel.appendLog("Voice=" + panel.voiceNode.getVoice().getName());
            // The cast throws ClassCastException, caught below, if the engine's properties are
            // another type.
            CGEngineProperties cgeprops = (CGEngineProperties) synthesizer.getSynthesizerProperties();
            cgeprops.setEventsInNewThread(false);
            synthesizer.getSynthesizerProperties().setVoice(panel.voiceNode.getVoice());
            synthesizer.addSpeakableListener(panel.mouth);
            synthesizer.speak("Hello world, how are you?", null);
            synthesizer.waitEngineState(Synthesizer.QUEUE_EMPTY);
            synthesizer.removeSpeakableListener(panel.mouth);
            synthesizer.deallocate();
            synthesizer.waitEngineState(Engine.DEALLOCATED);
            panel.appendLog("=========== Voice Test Finished=========");
            panel.tabs.setSelectedComponent(panel.engineListTab);
            panel.tabs.requestFocus();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
