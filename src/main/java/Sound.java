/*
 * Records microphone audio, converts it into a compact audio file in memory, and plays such files
 * back, each on its own thread. Capture and playback share one PCM format: signed 16-bit mono,
 * 8000 frames per second, little-endian. record opens the input line and starts a Recorder that
 * fills out until stop clears running, so callers must wait for recorderRunning to drop before get
 * reads out. load stores a received clip, and play decodes it to the PCM format and starts a
 * Player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.tritonus.share.sampled.AudioFileTypes;
import org.tritonus.share.sampled.Encodings;

public class Sound {
  private AudioFormat.Encoding sampleEncoding, encoding;
  private AudioFileFormat.Type fileType;
  private AudioFormat format = new AudioFormat(sampleEncoding = AudioFormat.Encoding.PCM_SIGNED,8000.0f,16,1,2,8000.0f,false);
  private DataLine.Info info;
  private TargetDataLine lineIn;
  private SourceDataLine lineOut;
  private ByteArrayOutputStream out;
  private byte clip[];
  private volatile boolean running;
  public volatile boolean recorderRunning;
  /**
   * Only pcm, alaw, ulaw and gsm are recognised; any other name leaves encoding and fileType null,
   * so get fails and returns null. The first three use the AU container, gsm a GSM file.
   */
  public Sound(String encodingName) {
    if(encodingName.equals("pcm")) {encoding = AudioFormat.Encoding.PCM_SIGNED;              fileType = AudioFileTypes.getType("AU", ".au");}
    if(encodingName.equals("alaw")){encoding = AudioFormat.Encoding.ALAW;                    fileType = AudioFileTypes.getType("AU", ".au");}
    if(encodingName.equals("ulaw")){encoding = AudioFormat.Encoding.ULAW;                    fileType = AudioFileTypes.getType("AU", ".au");}
    if(encodingName.equals("gsm")) {encoding = Encodings.getEncoding("GSM0610");fileType = AudioFileTypes.getType("GSM", ".gsm");}
  }
  public synchronized void record() {
	  try {
      // Capture always uses the PCM format; conversion to the chosen encoding happens in get.
      info = new DataLine.Info(TargetDataLine.class,format);
      lineIn = (TargetDataLine)AudioSystem.getLine(info);
      lineIn.open(format);
      lineIn.start();
      new Recorder(this);
	  }
	  catch(LineUnavailableException e) {
	    System.err.println("Line unavailable: " + e);
	    System.exit(-2);
	  }
  }
  public synchronized void play() {
	  try {
      byte rawData[] = clip;
      // The clip carries its own file header, so its format is read from the bytes and then
      // converted back to the playback PCM format.
      AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(rawData));
      AudioInputStream audioInputStream2 = AudioSystem.getAudioInputStream(format,audioInputStream);
  	  info = new DataLine.Info(SourceDataLine.class,format);
  	  lineOut = (SourceDataLine)AudioSystem.getLine(info);
  	  lineOut.open(format);
  	  lineOut.start();
  	  new Player(this,audioInputStream2);
	  }
	  catch(Exception e) {
	    System.err.println("Line unavailable: " + e);
	    System.exit(-4);
	  }
  }
  public synchronized void stop() {
	  running = false;
  }
  public synchronized Storage get() {
	  Object returnObject = null;
	  try {
      byte rawData[] = out.toByteArray();
      ByteArrayInputStream dataIn = new ByteArrayInputStream(rawData);
      // Frame count is bytes divided by frame size: three seconds gives 48000 bytes and 24000
      // frames.
      AudioInputStream source = new AudioInputStream(dataIn,format,rawData.length/format.getFrameSize());
      System.out.println("Sound size format: " + sampleEncoding + " is: " + rawData.length);
      AudioInputStream newSource = AudioSystem.getAudioInputStream(encoding,source);
      ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
      // Writing through a file type adds the header that lets play parse the clip without knowing
      // its encoding.
      AudioSystem.write(newSource,fileType,dataOut);
      System.out.println("Sound size format: " + encoding + " is: " + dataOut.toByteArray().length);
	    returnObject = new Storage(dataOut);
	  }
	  catch(Exception e) {
	    System.out.println(e);
	  }
	  return (Storage)returnObject;
  }
  public synchronized void load(Storage storage) {
    // play uses only the clip loaded last. It is kept apart from out, so a recording in progress
    // is left alone. A null storage throws here, and the caller skips that clip.
    clip = storage.getData();
  }
  static class Recorder extends Thread {
    int bufferSize;
    byte buffer[];
    private final Sound owner;
    public Recorder(Sound owner) {
      this.owner = owner;
      // 8000 frames per second times 2 bytes per frame gives a 16000-byte buffer, one second of
      // sound per read.
      bufferSize = (int)this.owner.format.getSampleRate() * this.owner.format.getFrameSize();
      buffer = new byte[bufferSize];
      start();
    }
    public synchronized void run() {
      int count;
      owner.recorderRunning = true;
      // A fresh out per recording means get only sees the latest take.
      owner.out = new ByteArrayOutputStream();
      owner.running = true;
      try {
        while(owner.running) {
          // read waits for the requested bytes, so a stop can take up to about a second to be
          // noticed.
          if((count = owner.lineIn.read(buffer,0,buffer.length)) > 0)owner.out.write(buffer,0,count);
        }
        owner.lineIn.close();
        owner.out.close();
      }
      catch(IOException e) {
        System.err.println("I/O problems: " + e);
        System.exit(-1);
      }
      // Cleared only after the line and out are closed, which is what LStop waits on.
      owner.recorderRunning = false;
      System.out.println("Sound recorded!");
    }
  }
  static class Player extends Thread {
    AudioInputStream ais;
    SourceDataLine lineOut;
    int bufferSize;
    byte buffer[];
    private final Sound owner;
    public Player(Sound owner,AudioInputStream ais) {
      this.owner = owner;
      // Each clip plays on the line opened for it, though the next clip may open another first.
      lineOut = owner.lineOut;
      this.ais = null;
      bufferSize = (int)this.owner.format.getSampleRate() * this.owner.format.getFrameSize();
      buffer = new byte[bufferSize];
      this.ais = ais;
   	  start();
    }
    public synchronized void run() {
      int bytesRead = 0;
      try {
        while((bytesRead = ais.read(buffer,0,buffer.length)) != -1) {
          if(bytesRead > 0) lineOut.write(buffer,0,bytesRead);
        }
        // drain blocks until queued audio has played, so closing the line does not cut off the
        // clip's end.
        lineOut.drain();
        lineOut.close();
      }
      catch(IOException e) {
        System.err.println("I/O problems: " + e);
        System.exit(-3);
      }
      System.out.println("Sound played!");
    }
  }
}
