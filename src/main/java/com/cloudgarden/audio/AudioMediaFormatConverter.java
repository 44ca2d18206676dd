/*
 * Bytes passed to write are buffered in an AudioPipe. setup wraps that pipe as a JMF pull source,
 * buffer-based for raw content and stream-based otherwise, and gives it to a realized Processor.
 * The processor's push output calls one of the two transferData methods, which forward each chunk
 * to the sink. A write of an empty array with length -1 marks end of stream, and every
 * end-of-stream path clears active. setSource should run before startSending, because setup reads
 * the incoming format and content type that it records.
 */
package com.cloudgarden.audio;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaException;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.StopByRequestEvent;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.protocol.PushDataSource;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.SourceTransferHandler;
import javax.sound.sampled.AudioFormat;

/**
 * Converts audio written into it through a JMF Processor and pushes the converted bytes to the
 * sink; setup() builds the processor (again after stopSending) and startSending() starts it.
 */
public class AudioMediaFormatConverter extends DefaultAudioConverter implements AudioConverter, ControllerListener, SourceTransferHandler, BufferTransferHandler  {
int counter=0;
long byteSum=0;
  final boolean closed=false;
  AudioPipe pipe=null;
  /**
   * Null until setup runs and set back to null by stopSending; setup uses the null to decide
   * whether to build a processor.
   */
  Processor processor;
  private boolean debug=false;
  /**
   * Output of the current processor; startSending connects and starts it, and stopSending stops
   * and disconnects it.
   */
  DataSource dataOutput;
  /**
   * Running total kept only by transferData(PushSourceStream); the buffer-based path does not add
   * to it.
   */
  int bytesTransferred=0;

  /**
   * The pipe is created here so setup's null check passes; the source and content types must still
   * be set before setup.
   */
  public AudioMediaFormatConverter() { 	
  	pipe=new AudioPipe();
  }

  public AudioMediaFormatConverter(AudioSource source,String type) throws IOException, MediaException { 	
  	pipe=new AudioPipe();
  	setContentType(type);
  	setSource(source);
  }
  public AudioMediaFormatConverter(AudioSource source,AudioSink sink) throws IOException, MediaException { 	
  	pipe=new AudioPipe();
  	// The sink is set before the source, because setSource registers this converter as the
  	// source's sink.
  	setSink(sink);  	
  	setSource(source);
  }

  /**
   * Builds the processor only once; a second call returns at once because processor is already
   * set, until stopSending has closed it.
   */
  public void setup() throws IOException { 	
if (pipe==null) throw new IOException("The source must be set before this method is called");
if (processor!=null) return;  // already setup
 
      String incomingContentType=getIncomingContentType();
      // A missing incoming type is treated as "raw", which selects the buffer-based pull source
      // below.
      if (incomingContentType==null) incomingContentType="raw";
      	pipe.setContentType(incomingContentType);
      pipe.setAudioFormat(getIncomingAudioFormat());
      DataSource source=null;
      
      if (pipe.getContentType().equals("raw"))
      source=new CGPullBufferDataSource(pipe);
      else
      source=new CGPullDataSource(pipe);
      
  String contentType=getContentType();
  		// The output type also defaults to "raw"; only raw output gets a forced output format in
  		// the block below.
  		if (contentType==null) contentType="raw";
      FileTypeDescriptor outputType = new FileTypeDescriptor(contentType);
	if (debug) System.out.println("incomingType="+getIncomingContentType()+" outType="+getContentType());
      Format[] fmtArray=null;

// The defaults are little-endian and signed, and the block below overrides them from
// getAudioFormat(); for example, 8000 Hz, 8-bit, mono PCM_UNSIGNED becomes LINEAR, 8000, 8, 1,
// LITTLE_ENDIAN, UNSIGNED.
int bigEndian=javax.media.format.AudioFormat.LITTLE_ENDIAN;
int signed=javax.media.format.AudioFormat.SIGNED;

AudioFormat fmt=getAudioFormat();
if (debug) System.out.println("op fmt = "+ fmt);
// an output format is only forced for raw output
if (fmt!=null&&(contentType==null||contentType.equals("raw"))) {
			if (fmt.isBigEndian())
		  		bigEndian=javax.media.format.AudioFormat.BIG_ENDIAN;
		  	// Every encoding other than PCM_SIGNED is mapped to UNSIGNED.
		  	if (!fmt.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))
		  		signed=javax.media.format.AudioFormat.UNSIGNED;

			fmtArray=new Format[1];
			fmtArray[0]=new javax.media.format.AudioFormat(
			javax.media.format.AudioFormat.LINEAR,
                        fmt.getSampleRate(),
                        fmt.getSampleSizeInBits(), 
                        fmt.getChannels(),
                        	bigEndian
                        		, signed
                        );
	}
// When fmtArray is null, only the output content type is fixed and the processor picks the track
// format.
ProcessorModel ppm = new ProcessorModel(source,fmtArray,outputType);
if (debug) { 
	System.out.println("new ProcessorModel ds = "+source.getContentType()+" cd = "+outputType);
	if (fmtArray!=null) System.out.println(" fmtArray[0]="+fmtArray[0]);
	}
try {
      	// Blocks until the processor is realized; any failure is rethrown as an IOException naming
      	// the source type, the descriptor and the requested format.
      	processor=Manager.createRealizedProcessor(ppm);
      	}
      	catch(Exception noProcessor) {
		String excString="\nProblem with ProcessorModel src = "+source.getContentType()+" ContentDescriptor = "+outputType;
		if (fmtArray!=null) excString+=" fmt="+fmtArray[0];
		excString+="\n"+noProcessor.toString();
      	
      		throw new IOException(excString);
      	}
      
	if (debug) System.out.println("\n*** Created processor "+processor+"\n");

      

// Registered so that end-of-media, stop-request and close events reach controllerUpdate.
processor.addControllerListener(this);

  dataOutput=processor.getDataOutput();
  

  // Only push outputs are accepted, because this class only receives data through transfer-handler
  // callbacks and never pulls it.
  if (dataOutput instanceof PullBufferDataSource) {
        throw new IOException("PullBufferDataSource not supported");
      }

      if (dataOutput instanceof PullDataSource) {
            throw new IOException("PullDataSource not supported");
      }
      if (dataOutput instanceof PushBufferDataSource) {
	if (debug) System.out.println("got PushBufferDataSource");

            PushBufferStream[] pbss =
                ((PushBufferDataSource)dataOutput).getStreams();

            if (pbss.length == 0)
                throw new IOException("Zero output streams from this PushDataSource");

// Only the first output stream gets this handler, so data from any further stream is not
// forwarded.
pbss[0].setTransferHandler(this);
        }
      if (dataOutput instanceof PushDataSource) {
	if (debug) System.out.println("got PushDataSource");

            PushSourceStream[] pss =
                ((PushDataSource)dataOutput).getStreams();

            if (pss.length == 0)
                throw new IOException("Zero output streams from this PushDataSource");

pss[0].setTransferHandler(this);
        }
  		
   }

/**
 * Output always leaves through the sink, so reading always throws.
 */
public int read(byte[]bdata,int boff,int bleng) throws IOException {
throw(new IOException("This method cannot be used.\nYou must instead call the setSink method and provide an AudioSink (eg an AudioPipe) which can be written to"));
}

public int write(byte[]bdata,int boff,int bleng) throws IOException { // returns actual number of bytes written
// Listeners are told the requested length before the bytes enter the pipe, not the count that
// pipe.write returns.
notifyTransfer(bdata,boff,bleng,TransferEvent.WRITE);
return(pipe.write(bdata,boff,bleng));
}

public void setSource(AudioSource as) throws IOException { 	
  // Relinking happens only for a new or different source: the pipe takes its format and content
  // type, and the source is told to write into this converter.
  if (super.source==null || (!super.source.equals(as))) {
  super.source=as; // raw data goes to me and I convert it
  pipe.setAudioFormat(as.getAudioFormat());
  pipe.setContentType(as.getContentType());
  as.setSink(this);
  }  
  if (as!=null) {
	// The incoming format and type are refreshed on every call, even for the same source, and
	// setup reads them later.
	setIncomingAudioFormat(as.getAudioFormat());
	setIncomingContentType(as.getContentType());
	  if (this.debug) System.out.println("setSource "+as+" "+as.getContentType()+" ICT="+getIncomingContentType()+" "+this);
  }
}


public void startSending() throws IOException {
active=true;
// setup must run before processor.start because processor is null after construction or after
// stopSending.
setup(); // finish building and start 
processor.start();
dataOutput.connect();
dataOutput.start();
// A downstream sink that is also a source is started as well, so the whole chain starts from one
// call.
if (super.sink!=null&&super.sink instanceof AudioSource) ((AudioSource)super.sink).startSending();
 }

public void stopSending() { 	
active=false;
// Must follow startSending, since dataOutput and processor are only set there; a failure to stop
// is printed and ignored so that disconnect and processor.stop still run.
try {
dataOutput.stop();
}
catch(Exception e) {
e.printStackTrace();
}
dataOutput.disconnect();
processor.stop();
// The stop closes the processor (controllerUpdate), so the next startSending builds a new one.
processor=null;
// The stop is passed down the chain, just as startSending passed the start.
if (super.sink!=null&&super.sink instanceof AudioSource) ((AudioSource)super.sink).stopSending();
  }

  public void controllerUpdate(ControllerEvent evt) {
  	if (debug) System.out.println("\ncontrollerUpdate "+evt);
	
      if (evt instanceof EndOfMediaEvent) {
      	  // Closing here raises a ControllerClosedEvent, which reaches the branch below and sends
      	  // the end-of-stream marker.
      	  evt.getSourceController().close();
      }

      if (evt instanceof StopByRequestEvent) {
      	  evt.getSourceController().stop();
      	  evt.getSourceController().close();
      }

      if (evt instanceof ControllerClosedEvent) {
      		try {
		  // An empty array with length -1 is the end-of-stream signal to the sink.
		  if (sink!=null) sink.write(new byte[]{},0,-1); // eof
		  }
		catch(Exception e) {
		e.printStackTrace();
		}
        active = false;
      }
  }  

//===================================================================
public void transferData(PushSourceStream pss) {
if (debug) System.out.println("transferData "+pss);


// The minimum transfer size is used as the read size; a value of zero or less is taken as end of
// stream.
int min=pss.getMinimumTransferSize();
pss.getContentLength();
try {
if (min<=0){
 active=false;
  if (sink!=null) sink.write(new byte[]{},0,-1); // eof
}
else {
byte[]bb=new byte[min];
// read may return fewer than min bytes; only len bytes are forwarded.
int len=pss.read(bb,0,min);
if (sink!=null) sink.write(bb,0,len); 
bytesTransferred+=len;
if (debug) System.out.println("sum="+byteSum+" min="+min+" cnt="+bytesTransferred+" sink="+sink);
}
}
catch(Exception e) {
e.printStackTrace();
}
}

public void transferData(PushBufferStream pss) {
if (debug) System.out.println("transferData "+pss);

				
try {
// A fresh Buffer is read on each callback and copied into a second one; the data, offset and
// length all come from the copy.
Buffer buf=new Buffer();
Buffer buf2=new Buffer();
pss.read(buf);
buf2.copy(buf);

int len=buf2.getLength();
int off=buf2.getOffset();

  // An end-of-media buffer's payload is not forwarded; the sink gets only the end-of-stream
  // marker.
  if (buf2.isEOM()) {
      active = false;
	  if (sink!=null) sink.write(new byte[]{},0,-1); // eof
      return;
  }

// The data is cast to byte[]; any other type throws, and the catch below prints the exception.
byte[]bb=(byte[])buf2.getData();
if (sink!=null) sink.write(bb,off,len); 
if (debug) System.out.println("writing ="+len+" sum="+byteSum+" bytes, off="+off+" sink = "+sink);
}
catch(Exception e) {
e.printStackTrace();
}
    }

}
