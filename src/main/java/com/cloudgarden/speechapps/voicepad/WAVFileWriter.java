package com.cloudgarden.speechapps.voicepad;

import com.cloudgarden.speech.CGAudioManager;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.speech.synthesis.Synthesizer;

/** Speaks text into a WAV file, in the synthesizer's own rate and sample size. */
public class WAVFileWriter {

    /** Returns when the file is written; the synthesizer then speaks to its device again. */
    public void speakToFile(Synthesizer synth, String text, File file) throws Exception {
        CGAudioManager audio = (CGAudioManager) synth.getAudioManager();
        AudioFormat format = audio.getAudioFormat();
        // The rate goes in whole kHz with integer division: 22050 Hz gives 22, 11025 Hz gives 11.
        audio.setOutputFile(file.getPath(), (int) format.getSampleRate() / 1000, format.getSampleSizeInBits());
        synth.speakPlainText(text, null);
        // Waits for the queue to empty, so the file holds the whole text before it is closed.
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
        audio.closeOutputFile();
    }
}
