/*
 * Removes a periodic component at a chosen frequency from two-byte PCM read from another source.
 * Each read fetches a block from the wrapped source, folds its samples onto one period of that
 * frequency and averages each phase position. It then subtracts that averaged waveform from every
 * sample and writes the result back into the same buffer. getMainFrequency picks the frequency
 * itself: it records a sample history through read, then chooses the trial frequency whose folded
 * waveform varies most. connectToInputLine wires this to an input line and runs that search, and
 * an optional auto gain, driven by a running noise floor, sets the gain for later reads.
 */
package com.cloudgarden.audio;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
     * This filter does a rolling filter at the
     * specified frequency.
     */
    class AudioFilterSource extends DefaultAudioSource
    {
        AudioSource source; 
        AudioFormat format, sourceFormat;
        boolean closed;
        int scratchCount, scratchOffset, pending, windowSize;
        byte []scratchBytes = new byte[0];
        /**
         * gain multiplies each sample as it is read; only the auto-gain step at the end of read
         * changes it.
         */
        double frequency, gain = 1.0;
        int sampleRate, bytesPerSample, channelCount, 
            frameSize;
        boolean bigEndian;
        int windowBytes;
        int periodBytes;
        private int period, foldPeriod;
        /**
         * Phase offset for the next read, so that folding stays aligned across consecutive
         * buffers.
         */
        int phase = 0;
        private int tempSum;
        /**
         * Per-phase totals and sample counts for the current read, one slot per sample of the
         * period, reallocated by setFrequency.
         */
        int []sum, count;
        /**
         * Demonstration: records from an input line through the filter into an AudioFileSink for
         * buffer.au for about five seconds, then stops the line and exits.
         */
        public static void main(String[]args)
        {
            try
            {
				AudioFormat audioFormat = 
					new AudioFormat(
						44100.0f,
						16,
						1/*num channels*/,
						true/*signed*/,
						false /*bigendian*/ );
				AudioFileFormat.Type fileType = AudioFileFormat.Type.AU;
				AudioFileFormat fileFormat = 
					new AudioFileFormat(
						fileType,
						audioFormat,
						AudioSystem.NOT_SPECIFIED);
				DefaultAudioSink sink = 
					new AudioFileSink(			
						new File("buffer.au"),
						fileFormat					);
                AudioFilterSource filterSource = 
                    new AudioFilterSource();
                // Searches 48 to 62 Hz for the strongest periodic component before the sink is
                // attached.
                DataLine inLine = 
                    filterSource.connectToInputLine(
                        44100.0f, 16, 48, 62);
                        
                sink.setSource(filterSource);
                filterSource.startSending();
                Thread.sleep(5000);
                System.out.println("done sleeping");
                filterSource.stopSending();
                System.out.println("stopped");
                inLine.stop();
                System.out.println("DONE");
            }
            catch (Exception e )
            {
                e.printStackTrace();
            }
            System.exit(0);	
        }
        /**
         * Uses 60 Hz as the filter frequency.
         */
        public AudioFilterSource(AudioSource source) throws IOException
        {
            this(source, 60.0);
        }
        /**
         * Leaves the source unset; setSource or connectToInputLine must run before read, because
         * read uses the source and the fold arrays.
         */
        public AudioFilterSource()
        {
            
        }
        /**
         * Opens a mono, signed, little-endian line at the given rate and sample size, makes it
         * this filter's source and starts it. It then fills the history by reading and sets the
         * filter to the frequency between lowFreq and highFreq, tried in 0.1 Hz steps over 25000
         * samples, that stands out most, with amplification 4.
         */
        public TargetDataLine connectToInputLine(float sampleRate, int sampleSizeInBits,
            double lowFreq, double highFreq) 
            throws LineUnavailableException, IOException
	    {
            
            AudioFormat format = 
                new AudioFormat(
                    sampleRate,
                    sampleSizeInBits,
                    1/*num channels*/,
                    true/*signed*/,
                    false /*bigendian*/ );
        
            TargetDataLine inLine;
            DataLine.Info inLineInfo = 
                new DataLine.Info(TargetDataLine.class, format);
            inLine = (TargetDataLine)
                AudioSystem.getLine(inLineInfo);
            setSource(new AudioLineSource(inLine));
            if (inLine!= null)
            {
                inLine.flush();
                inLine.stop();
                inLine.close();
            }
            
            try
            {
                // After the close above isOpen is false, so this branch runs and the line is
                // opened afresh.
                if ( ! inLine.isOpen()) 
                {
                    System.out.println("inline not open");
                    inLine.open();
                }
            }
            catch (Exception ee)
            {
                System.out.println("error opening line "+ee);
                throw ee;
            }
            inLine.start();
            // A provisional 60 Hz sizes the fold arrays and windowBytes so that the reads made by
            // getMainFrequency can run.
            setFrequency(60);
            System.out.println("getting freq");
            // With no sink attached yet, getMainFrequency reads the line itself until the history
            // is full.
            double freq = getMainFrequency(
                lowFreq, highFreq, .1, 25000);
			System.out.println("main freq="+freq);
            setFrequency(freq);
            setAmplification(4);
            return inLine;
        }
        /**
         * When false, read still records history and applies gain but subtracts nothing.
         */
        boolean filterEnabled = true;
        public void applyFilter(boolean filterEnabledToSet)
        {
            filterEnabled = filterEnabledToSet;
        }
        double amplification = 1.0;
        public void setAmplification(double ampToSet)
        {
            amplification = ampToSet;
        }
        /**
         * Follows the loudest recent level and decays slowly; it is updated only while auto gain
         * is on.
         */
        double averageAmplitude = 0.0;
        public double getAverageAmplitude()
        {
            return averageAmplitude;
        }
        public AudioFilterSource(AudioSource source, double freq) throws IOException
        {
            setSource(source);
            setFrequency(freq);
        }
        /**
         * Takes the format from the new source and derives the frame layout; for example, 16-bit
         * stereo gives bytesPerSample 2 and frameSize 4. The fold arrays keep the size from the
         * last setFrequency, so call it again if the sample rate changes.
         */
        public void setSource(AudioSource source) throws IOException
        {
            this.source = source;
            sourceFormat = source.getAudioFormat();
            bigEndian = sourceFormat.isBigEndian();
            sampleRate = (int)sourceFormat.getSampleRate();
            bytesPerSample = sourceFormat.getSampleSizeInBits()/8;
            channelCount = sourceFormat.getChannels();
            frameSize = channelCount * bytesPerSample;
            setAudioFormat(sourceFormat);
        }
        /**
         * Write position in history: read appends until it reaches history.length, and
         * getMainFrequency resets it to start a new recording.
         */
        int historyIndex = 0;
        int[]history;
        int recorded = 0;
        float level;
        /**
         * Records samplesNeeded samples into history, then tries each frequency from lowFreq to
         * highFreq in steps of increment and returns the one whose folded waveform has the largest
         * variance. For example, at 44100 Hz a trial of 60 Hz folds the samples onto 735
         * positions.
         */
        public double getMainFrequency(double lowFreq, double highFreq, double increment, int samplesNeeded)
        {
            historyIndex = 0;
            if ( history == null ||history.length != samplesNeeded) 
                history = new int[samplesNeeded];

            if ( sink != null)
            {
                // samples are being read elsewhere; wait until the history is filled
                while(historyIndex < samplesNeeded)
                {
                    try
                    {
                        Thread.currentThread().sleep(200);
                    }
                    catch (InterruptedException ex)
                    {
                        //IGNORE
                    }
                }
                if ( historyIndex < samplesNeeded) return -1;
            }
            else
            {
                int count = 0;
                // Reads in 1000-byte chunks until samplesNeeded * bytesPerSample bytes are seen,
                // for example 50000 bytes for 25000 two-byte samples; each read also stores those
                // samples in history.
                byte[]buffer = new byte[1000];
                try
                {
                    // up to the end of the source, if that comes first
                    for (int n; count < samplesNeeded * bytesPerSample && (n = read(buffer,0,1000)) != -1;)
                        count += n;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            
            // Starting from zero means a frequency is chosen only if its variance is positive;
            // ties keep the lower frequency, and lowFreq is returned if none scores.
            long bestVariance = 0;
            double bestFreq = lowFreq;
            for (double freq = lowFreq; freq <= highFreq; freq+=increment)
            {
                long variance = computeVariance(freq);
                if( variance  > bestVariance)
                {
                    bestVariance = variance;
                    bestFreq = freq;
                }
            }
            return bestFreq;
        }
		/**
		 * The period is rounded down to whole samples: 44100 Hz at 60 Hz gives 735 samples and
		 * windowBytes 1470 for two-byte samples. Synchronized with read, so a read in progress
		 * keeps one consistent set of arrays.
		 */
		public synchronized void setFrequency ( double freq )
		{
			frequency = freq;
			period = (int)(sampleRate/freq);
			windowBytes = bytesPerSample * period;
			sum = new int[period];
			count = new int[period];
		}
        /**
         * Opens a frame that draws the folded waveform and the recorded history; closing the frame
         * exits the JVM.
         */
        private void showVisualizer()
        {
            JFrame frame = new JFrame();
            Component c = new Visualizer(this);
            c.setSize(600,300);
            Container cp = new JPanel();
            cp.add(c);
            frame.setContentPane(cp);
            frame.setSize(600,300);
            frame.show();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }
        private long getVariance()
        {
                        
            return computeVariance(frequency);
            
        }
		private int overallAverage;
        /**
         * Folds history onto foldPeriod positions, averages each position and sums the squared
         * differences between those averages and their mean. Content periodic at freq lines up
         * across periods and keeps a large variance, while other content averages out. History
         * must be at least foldPeriod long, or a position has no samples and the division throws
         * ArithmeticException. The results stay in foldedAverages and overallAverage for the
         * visualizer.
         */
        private long computeVariance(double freq)
        {
            foldPeriod = (int)(sampleRate/freq);
            periodBytes = bytesPerSample * foldPeriod;
            foldedAverages = new int[foldPeriod];
            sampleCount = new int[foldPeriod];
     
            for (int i = 0; i < history.length; ++i)
            {
                int mod = i % foldPeriod;
                foldedAverages[mod] += history[i];
                sampleCount[mod]++;
            }
            overallAverage = 0;
            for (int i = 0; i < foldPeriod; ++i) 
            {
                foldedAverages[i] /= sampleCount[i];
                overallAverage += foldedAverages[i];
            }
			
			
            overallAverage = overallAverage /foldPeriod;
            long variance = 0;
            for (int i = 0; i < foldPeriod; ++i) 
            {
                int e = overallAverage - foldedAverages[i];
                // Widening before the multiply keeps the square in long range: an error of 50000
                // squares to 2,500,000,000, which exceeds the int range.
                variance += (long)e*e;
            }
			
			
        	return variance;
		}
        int[] foldedAverages, sampleCount;
        /**
         * Two passes over the same buffer: the first folds the gained samples onto the period to
         * build per-phase averages and appends them to history; the second subtracts those
         * averages and writes each result back in place. length is in bytes and should cover whole
         * samples.
         */
        public synchronized int read(byte[]output, int pos, int length) throws IOException
        {
            double average = 0.0;
            int bytesRead = source.read(output, pos, length);
            int index = 0;
            int w = sum.length;
            for (int i = 0; i < w; ++i) 
                sum[i] = count[i] = 0;
            // Walks the buffer one period of bytes at a time, and the last window is cut to the
            // samples left: 1000 bytes with windowBytes 1470 gives one window of 500 samples.
            for (int i = 0; i < length; i += windowBytes) 
            {
                int winLen = w;
                if( i  + windowBytes >= length)
                    winLen = (length - i) / bytesPerSample;
                for (int j = 0; j < winLen; ++j) 
                {
                    int bytePos = pos + i + j * bytesPerSample;
                    // Adds the phase carried over from the previous read and wraps the sum into 0
                    // to w-1.
                    index = phase + j;
                    while (index >= w)
                        index -= w;
                    int sample = (int)(gain * readSample(output, bytePos));
                    if ( history != null)
                    {
                        if( historyIndex < history.length)
                        {
                           history[historyIndex++] = sample;
                         }
                    }
                    sum[index] += sample;
                    count[index]++;
                }
            }
            // Turns totals into averages; positions with no samples in this block stay 0 and
            // subtract nothing.
            for (int i = 0; i < w; ++i) 
                if(count[i] != 0) sum[i] /= count[i];
            for (int i = 0; i < length; i += windowBytes) 
            {
                int winLen = w;
                if (i + windowBytes >= length)
                    winLen = (length - i) / bytesPerSample;
                for (int j = 0; j < winLen; ++j) 
                {
                    int bytePos = pos + i + j * bytesPerSample;
                    index = phase + j;
                    while (index >= w)
                        index -= w;
					
					int sample = (int)(gain * readSample(output, bytePos));
                    if(filterEnabled) sample -= sum[index];
                    if ( sample < 0) 
                        average -=  sample;
                   else 
                        average +=  sample;
                    
                    writeSample(sample, output, bytePos);
                 }
            }
            // Stores the phase index reached, which the next read adds to its offsets.
            phase = index;
			// Level as the sum of absolute filtered samples over bytes times gain; because length
			// counts bytes, two-byte samples give half the mean absolute sample.
			double vl = average/(length*gain);
			
			// noiseFloor follows the quietest level seen
			if( vl > 10.0) 
			{
				
				// Drops at once to a quieter level and otherwise rises by 1% of the gap per call.
				// Only levels above 10 count, so noiseFloor tracks the noise floor.
				if ( vl < noiseFloor) noiseFloor = vl;
				else noiseFloor+= .01*(vl-noiseFloor);
			}
			
            // With auto gain on, amplification is applied while the level is above 2.5 times the
            // noise floor, and also for the five reads after the last level above 4 times the
            // floor; otherwise gain falls back to 1. The new gain takes effect on the next read.
            double loudRatio = 4;
            if ( autoGain)
            {
                if( 	vl > noiseFloor*2.5 
						|| quietReads < 5	)
                {
                    if ( vl > noiseFloor*loudRatio)
					{
						quietReads = 0;
					}						
					else
					{
						
						quietReads ++;
					}
					
                    // averageAmplitude never drops below 10, jumps to any louder level and
                    // otherwise decays by 0.1% of the gap per call; from 1000 toward a level of
                    // 100 it falls to 999.1.
                    if ( averageAmplitude < 10.0) averageAmplitude = 10.0;
                    if ( vl > averageAmplitude) averageAmplitude = vl;
                    else
                    {
                        averageAmplitude -= .001 *(averageAmplitude - vl);
                    }
    				gain = amplification;
					if( vl  > noiseFloor*loudRatio)					
						System.out.println("avg amp="+averageAmplitude+" ampFac="+gain);
                    
                }
                else 
                gain = 1.0;
            }
            

            return bytesRead;
        }
        private int quietReads = 0;
        double noiseFloor = 10000.0;
        double amplitude;
        boolean autoGain = false;
        public void setAutoGain(boolean b)
        {
            autoGain = b;
        }
        /**
         * Builds a signed 16-bit value in either byte order: the high byte keeps its sign through
         * the shift and the low byte is masked to 0 to 255, so the big-endian bytes 0xFF, 0x38
         * give -200.
         */
        private int readSample(byte[]buffer, int p)
        {
            byte b1, b2; 
            if ( bigEndian) {
                b1 = buffer[p];
                b2 = buffer[p+1];
            }else{
                b2 = buffer[p];
                b1 = buffer[p+1];
            }
            return b1 << 8 | (b2 & 0xff);
        }
        /**
         * Stores the low 16 bits in the source's byte order; values outside -32768 to 32767 after
         * gain or subtraction wrap instead of clipping, so 40000 is stored as -25536.
         */
        private void writeSample(int value, byte[]buffer, int p)
        {
            if ( bigEndian)
            {
                buffer[p] = (byte)((value >> 8) & 0xff);       
                buffer[p+1] = (byte)(value & 0xff);        
            }
            else
            {
                buffer[p+1] = (byte)((value >> 8) & 0xff);      
                buffer[p] = (byte)(value & 0xff);                       
            }
            
        }
        /**
         * Paints a red background, green bars for each folded average, blue bars for their
         * difference from the overall average, and a white line through the recorded history. A
         * value of 4096 spans the full canvas height, and the history uses a scale four times
         * larger. Nothing of the fold is drawn until computeVariance has set foldPeriod.
         */
        private static class Visualizer extends Canvas
        {
            final AudioFilterSource filter;
            private Visualizer(AudioFilterSource filter) 
            {
                this.filter = filter;
            }
            public void paint(Graphics g)
            {
                int w = getSize().width;
                int h = getSize().height;
                g.setColor(Color.red);
                g.fillRect(0,0,w,h);
                int scale = 4096;
                g.setColor(Color.green);
                for (int i = 0; i < filter.foldPeriod; i++)
                {
                    g.drawLine(i*w/filter.foldPeriod,h/2,
                      i*w/filter.foldPeriod,h/2- filter.foldedAverages[i]*h/scale);
                }
                g.setColor(Color.blue);
                for (int i = 0; i < filter.foldPeriod; i++)
                {
					g.drawLine(i*w/filter.foldPeriod,h/2,
					  i*w/filter.foldPeriod,h/2- (filter.foldedAverages[i]-filter.overallAverage)*h/scale);
				}
				int historyScale = scale * 4;
                g.setColor(Color.white);
				for (int i = 1; i < filter.historyIndex; i++)
				{
					g.drawLine ( 	(i-1)*w/filter.historyIndex,
									h/2 - filter.history[i-1]*h/historyScale,
									(i)*w/filter.historyIndex,
									h/2 - filter.history[i]*h/historyScale	);
				}
            }
        }
       
    }
