package mp3encoder;

import java.io.ByteArrayOutputStream;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugInManager;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import com.sun.media.codec.audio.AudioCodec;

import de.sciss.jump3r.lowlevel.LameEncoder;

/*
 * Stand-in for the host's MP3 encoder, which JMF 2.1.1e lacks (it has the MPEG audio multiplexer
 * but no encoder to feed it): a JMF codec plug-in from 16-bit linear PCM to MPEG layer 3 that hands
 * the encoding on to jump3r's LAME encoder. JMF's registry does not list it: register() adds it to
 * JMF's PlugInManager, and main does so before it runs the main class named by its first argument
 * with the other arguments (the README starts VoicePad that way).
 */
public class MP3Encoder extends AudioCodec {
	LameEncoder encoder;
	byte[] mp3;
	boolean flushed;

	public MP3Encoder() {
		inputFormats = new Format[] { new AudioFormat(AudioFormat.LINEAR, Format.NOT_SPECIFIED, 16,
				Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, AudioFormat.SIGNED) };
	}

	public String getName() {
		return "MP3 Encoder";
	}

	public Format[] getSupportedOutputFormats(Format in) {
		if (in == null)
			return new Format[] { new AudioFormat(AudioFormat.MPEGLAYER3) };
		if (matches(in, inputFormats) == null)
			return new Format[0];
		AudioFormat a = (AudioFormat) in;
		return new Format[] { new AudioFormat(AudioFormat.MPEGLAYER3, a.getSampleRate(), Format.NOT_SPECIFIED,
				a.getChannels(), Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED,
				Format.NOT_SPECIFIED, Format.byteArray) };
	}

	public void open() throws ResourceUnavailableException {
		AudioFormat in = (AudioFormat) inputFormat;
		encoder = new LameEncoder(new javax.sound.sampled.AudioFormat((float) in.getSampleRate(), 16,
				in.getChannels(), true, in.getEndian() == AudioFormat.BIG_ENDIAN), LameEncoder.BITRATE_AUTO,
				in.getChannels() == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
				LameEncoder.QUALITY_MIDDLE, false);
		mp3 = new byte[encoder.getMP3BufferSize()];
		flushed = false;
		super.open();
	}

	public void close() {
		if (encoder != null)
			encoder.close();
		encoder = null;
		super.close();
	}

	/** Encodes the samples of the buffer; at the end of the media its last frames go out first, then the end. */
	public int process(Buffer in, Buffer out) {
		if (isEOM(in) && flushed) {
			propagateEOM(out);
			return BUFFER_PROCESSED_OK;
		}
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		byte[] data = (byte[]) in.getData();
		int chunk = encoder.getPCMBufferSize();
		for (int done = 0; data != null && done < in.getLength(); done += chunk)
			frames.write(mp3, 0, encoder.encodeBuffer(data, in.getOffset() + done,
					Math.min(chunk, in.getLength() - done), mp3));
		if (isEOM(in)) {
			flushed = true;
			frames.write(mp3, 0, encoder.encodeFinish(mp3));
		}
		out.setData(frames.toByteArray());
		updateOutput(out, outputFormat, frames.size(), 0);
		out.setTimeStamp(in.getTimeStamp());
		if (isEOM(in))
			return BUFFER_PROCESSED_OK | INPUT_BUFFER_NOT_CONSUMED;
		return frames.size() == 0 ? OUTPUT_BUFFER_NOT_FILLED : BUFFER_PROCESSED_OK;
	}

	/** Adds this encoder to JMF's plug-ins (in this JVM). */
	public static void register() {
		MP3Encoder codec = new MP3Encoder();
		PlugInManager.addPlugIn(MP3Encoder.class.getName(), codec.getSupportedInputFormats(),
				codec.getSupportedOutputFormats(null), PlugInManager.CODEC);
	}

	public static void main(String[] args) throws Exception {
		register();
		String[] rest = new String[args.length - 1];
		System.arraycopy(args, 1, rest, 0, rest.length);
		Class.forName(args[0]).getMethod("main", new Class[] { String[].class }).invoke(null, new Object[] { rest });
	}
}
