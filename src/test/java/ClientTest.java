/*
 * Drives the Swing client end to end: each Peer calls Client.main against a ServerSocket on
 * localhost and keeps the accepted socket as the server's side, exchanging Storage objects over
 * it. Tests click the window's buttons on the event thread and feed a tone or noise into the "mic"
 * device through pacat. They record the "speaker.monitor" device with parecord and count how many
 * seconds of loud sound were played. Both peers are built once and shared by the tests in this
 * class, and tests that make a client send read that clip back with receive, which keeps the
 * shared object stream in step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the client as main starts it, in a real window (Xvfb), with real audio through the sound
 * card stand-in (stubs/soundcard.sh) and the test in the server's place on localhost.
 */
public class ClientTest {
  /**
   * 8000 Hz, 16-bit, mono, signed, little-endian: the same layout pacat and parecord use as s16le,
   * so 160 bytes are 10 ms in loud.
   */
  static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);
  static Peer gsm, pcm;

  @BeforeClass public static void start() throws Exception {
    gsm = new Peer();        // the default settings: gsm, compressed
    pcm = new Peer("pcm");
  }

  @Test public void startsConnectedWithRecordEnabled() {
    // socket is the server's end, so its local port is the port the client connected to.
    assertEquals("CONNECTED TO: localhost - ON PORT: " + gsm.socket.getLocalPort(), gsm.window.getTitle());
    assertTrue(gsm.button("Record").isEnabled());
    assertFalse(gsm.button("Stop&Send").isEnabled());
  }

  @Test(timeout = 30000) public void exitsWithStatus1WhenNoServerAnswers() throws Exception {
    int port;
    // Closing the ServerSocket at once leaves a port that nothing listens on, so the client's
    // connect is refused.
    try(ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
    Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "Client", "localhost", "" + port).redirectErrorStream(true).start();
    // Error output is merged into standard output, so the message is found on either stream;
    // readAllBytes returns only when the process closes its output.
    assertTrue(new String(client.getInputStream().readAllBytes()).contains("COULD NOT CONNECT: "));
    assertEquals(1, client.waitFor());
  }

  @Test(timeout = 30000) public void stopsReceivingWhenTheServerCloses() throws Exception {
    File printed = File.createTempFile("client", ".out");
    printed.deleteOnExit();
    try(ServerSocket server = new ServerSocket(0)) {
      Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
          "Client", "localhost", "" + server.getLocalPort()).redirectOutput(printed).start();
      // Accepting and closing at once gives the client end of stream. Splitting with limit -1
      // keeps trailing empty parts, so one message at the end gives two parts, a count of 1, which
      // shows the loop did not try again.
      server.accept().close();
      Thread.sleep(2000);
      client.destroy();
      assertEquals(1, Files.readString(printed.toPath()).split("Waiting for or receiving sound object!", -1).length - 1);
    }
  }

  @Test(timeout = 60000) public void recordsSendsAndPlaysClipsOneAfterAnother() throws Exception {
    Process mic = mic(false);
    try {
      for(int round = 0; round < 2; round++) {
        gsm.click("Record");
        assertFalse(gsm.button("Record").isEnabled());
        assertTrue(gsm.button("Stop&Send").isEnabled());
        Thread.sleep(1500);
        gsm.click("Stop&Send");
        assertTrue(gsm.button("Record").isEnabled());
        assertFalse(gsm.button("Stop&Send").isEnabled());
        // The client runs inside this JVM, so its capture lines are visible here and must all be
        // closed after Stop&Send.
        assertEquals(0, openLines(true));
        byte sent[] = gsm.receive();
        byte gsmFile[] = inflate(sent);
        AudioInputStream clip = AudioSystem.getAudioInputStream(new ByteArrayInputStream(gsmFile));
        assertEquals("GSM0610", clip.getFormat().getEncoding().toString());
        // The GSM clip is converted to FORMAT so loud can measure it.
        double seconds = loud(AudioSystem.getAudioInputStream(FORMAT, clip).readAllBytes());
        assertTrue(seconds >= 0.5);
        // A GSM 06.10 frame holds 160 samples in 33 bytes.
        assertEquals(seconds, played(() -> gsm.send(sent), gsmFile.length / 33 * 160 / 8000.0 + 1.5), 0.1);
      }
    }
    finally { mic.destroy(); }
  }

  @Test(timeout = 30000) public void keepsTheRecordingWhenAClipArrives() throws Exception {
    Process mic = mic(false);
    try {
      long start = System.nanoTime();
      gsm.click("Record");
      // Six seconds of recording, so the clip below arrives well inside it.
      Thread.sleep(6000);
      gsm.send(zip(au(tone(0.1))));
      Thread.sleep(500);
      double elapsed = (System.nanoTime() - start) / 1e9;
      gsm.click("Stop&Send");
      // Capture starts up to a second or so late, and each read takes a second.
      assertTrue(inflate(gsm.receive()).length / 33 * 160 / 8000.0 >= elapsed - 2);
    }
    finally { mic.destroy(); }
  }

  @Test(timeout = 30000) public void skipsAClipThatDoesNotInflateAndPlaysTheNextWhole() throws Exception {
    // The first clip is an AU that was never deflated; only the second, a 2-second tone, should
    // reach the speaker, and 3.5 s of recording covers it.
    assertEquals(2, played(() -> { gsm.send(au(tone(1))); gsm.send(zip(au(tone(2)))); }, 3.5), 0.1);
  }

  @Test(timeout = 30000) public void closesTheLineOfAClipThatArrivesDuringAnother() throws Exception {
    // The second 3-second clip arrives one second into the first.
    played(() -> { gsm.send(zip(au(tone(3)))); Thread.sleep(1000); gsm.send(zip(au(tone(3)))); }, 4.5);
    assertEquals(0, openLines(false));
  }

  @Test(timeout = 30000) public void sendsAClipThatDoesNotShrinkWhole() throws Exception {
    Process mic = mic(true);
    try {
      pcm.click("Record");
      Thread.sleep(1200);
      pcm.click("Stop&Send");
    }
    finally { mic.destroy(); }
    AudioInputStream clip = AudioSystem.getAudioInputStream(new ByteArrayInputStream(inflate(pcm.receive())));
    assertEquals(AudioFormat.Encoding.PCM_SIGNED, clip.getFormat().getEncoding());
    // Each frame is 2 bytes, so the header's frame count must match the data actually read.
    assertEquals(clip.getFrameLength() * 2, clip.readAllBytes().length);
  }

  /** One client as main starts it, and the server's end of its connection. */
  static class Peer {
    Client window;
    Socket socket;
    ObjectInputStream input;
    Peer(String... settings) throws Exception {
      try(ServerSocket server = new ServerSocket(0)) {
        // With no settings the join is empty and trim drops the trailing space; Peer("pcm") on
        // port 40000 gives the arguments localhost, 40000, pcm.
        Client.main(("localhost " + server.getLocalPort() + " " + String.join(" ", settings)).trim().split(" "));
        socket = server.accept();
      }
      // Several Client frames live in this JVM, so the title's port picks out this peer's window.
      for(Frame frame : Frame.getFrames()) if(frame.getTitle().endsWith("PORT: " + socket.getLocalPort())) window = (Client)frame;
      // One input stream serves the whole connection; receive reads each later object from it.
      input = new ObjectInputStream(socket.getInputStream());
    }
    JButton button(String text) {
      // Every component in the content pane is cast to JButton; null comes back when no text
      // matches.
      for(Component c : window.getContentPane().getComponents()) if(((JButton)c).getText().equals(text)) return (JButton)c;
      return null;
    }
    void click(String text) throws Exception {
      // invokeAndWait returns only after the listener has run on the event thread, so the
      // isEnabled checks that follow see its result.
      SwingUtilities.invokeAndWait(() -> button(text).doClick());
    }
    byte[] receive() throws Exception {
      return ((Storage)input.readObject()).getData();
    }
    void send(byte data[]) throws IOException {
      // A new stream writes a new header before each object, as each clip arrives on the client's
      // side.
      ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
      output.writeObject(new Storage(data));
      output.flush();
    }
  }

  interface Action { void run() throws Exception; }

  /** Capture (true) or playback lines open on any mixer in this JVM. */
  static int openLines(boolean capture) {
    int open = 0;
    // Target lines are capture lines and source lines are playback lines, summed over every mixer.
    for(Mixer.Info info : AudioSystem.getMixerInfo()) open += (capture ? AudioSystem.getMixer(info).getTargetLines() : AudioSystem.getMixer(info).getSourceLines()).length;
    return open;
  }

  /** Plays a 440 Hz tone, or noise, into the stand-in microphone until the process is destroyed. */
  static Process mic(boolean noise) throws Exception {
    Process pacat = new ProcessBuilder("pacat", "--latency-msec=50", "-d", "mic", "--format=s16le", "--rate=8000", "--channels=1").start();
    byte data[] = tone(30);
    // Seed 1 replaces the tone with the same noise on every run.
    if(noise) new Random(1).nextBytes(data);
    new Thread(() -> {
      // The 30-second write blocks while pacat plays, so it runs on its own thread; destroy breaks
      // the pipe and the IOException is ignored.
      try(OutputStream out = pacat.getOutputStream()) { out.write(data); } catch(IOException e) {}
    }).start();
    // The second of waiting lets sound reach the mic before the caller starts recording.
    Thread.sleep(1000);
    return pacat;
  }

  /** Seconds of loud sound that reach the stand-in speaker while the action runs and for the given time after it. */
  static double played(Action action, double seconds) throws Exception {
    File file = File.createTempFile("speaker", ".raw");
    file.deleteOnExit();
    Process parecord = new ProcessBuilder("parecord", "--raw", "--latency-msec=50", "-d", "speaker.monitor", "--format=s16le", "--rate=8000", "--channels=1")
        .redirectOutput(file).start();
    while(file.length() == 0) Thread.sleep(10);
    action.run();
    Thread.sleep((long)(seconds * 1000));
    parecord.destroy();
    // Waiting for exit makes sure the file is complete before it is read.
    parecord.waitFor();
    return loud(Files.readAllBytes(file.toPath()));
  }

  /** Seconds of 10 ms blocks that are loud in 16-bit little-endian audio at 8000 Hz. */
  static double loud(byte data[]) {
    int loud = 0;
    // 160 bytes are 80 samples, 10 ms at 8000 Hz; a partial block at the end is ignored.
    for(int block = 0; block + 160 <= data.length; block += 160) {
      int peak = 0;
      // The low byte is masked and the high byte shifted with its sign: bytes 0x40, 0x1F give
      // 8000.
      for(int i = block; i < block + 160; i += 2) peak = Math.max(peak, Math.abs((short)((data[i] & 0xff) | data[i + 1] << 8)));
      if(peak > 2000) loud++;
    }
    // Each block is 10 ms, so 200 loud blocks give 2.0 seconds.
    return loud / 100.0;
  }

  static byte[] tone(double seconds) {
    // tone(0.1) gives 800 samples of 2 bytes, 1600 bytes.
    byte data[] = new byte[(int)(seconds * 8000) * 2];
    for(int i = 0; i < data.length / 2; i++) {
      // A peak of 8000 is above loud's threshold of 2000, and each 10 ms block holds more than
      // four cycles, so every block counts as loud.
      short sample = (short)(8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
      data[2 * i] = (byte)sample;
      data[2 * i + 1] = (byte)(sample >> 8);
    }
    return data;
  }

  static byte[] au(byte pcm[]) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The frame length is the sample count, two bytes per sample.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), FORMAT, pcm.length / 2), AudioFileFormat.Type.AU, out);
    return out.toByteArray();
  }

  static byte[] zip(byte data[]) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the deflater finishes the compressed stream before the bytes are taken.
    try(DeflaterOutputStream zip = new DeflaterOutputStream(out)) { zip.write(data); }
    return out.toByteArray();
  }

  static byte[] inflate(byte data[]) throws IOException {
    return new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
  }
}
