package com.cloudgarden.speechapps.voicepad;

import com.cloudgarden.audio.AudioMediaURLSink;
import com.cloudgarden.speech.CGAudioManager;

import javax.media.MediaLocator;
import javax.media.protocol.FileTypeDescriptor;
import javax.speech.synthesis.SpeakableAdapter;
import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.Synthesizer;

/** Speaks text into an MPEG audio (MP3) file through JMF, showing its progress in a ProgressWindow. */
public class MPEGFileWriter {

    /** Returns when the file is written; the synthesizer then speaks to its device again. */
    public void speakToMedia(Synthesizer synth, final String text, MediaLocator locator) throws Exception {
        final ProgressWindow progress = new ProgressWindow();
        progress.setMessage("Initializing MP3 Writer...");
        progress.show();
        CGAudioManager audio = (CGAudioManager) synth.getAudioManager();
        AudioMediaURLSink sink = new AudioMediaURLSink(locator.getURL(), FileTypeDescriptor.MPEG_AUDIO);
        // progress goes with the words spoken
        SpeakableAdapter words = new SpeakableAdapter() {
            public void wordStarted(SpeakableEvent ev) {
                // Percent of the text spoken: a word ending at 50 in 200 characters gives 25. The
                // max keeps empty text from dividing by zero.
                progress.setProgress(ev.getWordEnd() * 100 / Math.max(text.length(), 1));
            }
        };
        try {
            // The sink is set before startSending, so sending has somewhere to write.
            audio.setSink(sink);
            audio.startSending();
            progress.setMessage("Generating speech...");
            synth.addSpeakableListener(words);
            synth.speakPlainText(text, null);
            // Waits until all the queued text has been spoken into the sink.
            synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
            progress.setMessage("Saving to file...");
            // The output is closed first, so the sink gets the end of the stream before it drains.
            audio.closeOutput();
            sink.drain();
            progress.setProgress(100);
        } finally {
            // The finally block undoes the listener and the sink even when speaking fails.
            synth.removeSpeakableListener(words);
            audio.setSink(null);
            progress.dispose();
        }
    }
}
