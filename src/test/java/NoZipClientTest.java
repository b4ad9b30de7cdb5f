import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** The client with compression off, in a JVM of its own, as main sets that for the whole program. */
public class NoZipClientTest {
  @Test(timeout = 30000) public void sendsAndPlaysClipsUncompressed() throws Exception {
    ClientTest.Peer peer = new ClientTest.Peer("pcm", "no_zip");
    Process mic = ClientTest.mic(false);
    try {
      peer.click("Record");
      Thread.sleep(1200);
      peer.click("Stop&Send");
    }
    finally { mic.destroy(); }
    byte sent[] = peer.receive();
    assertEquals(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.getAudioFileFormat(new ByteArrayInputStream(sent)).getFormat().getEncoding());
    assertEquals(2, ClientTest.played(() -> peer.send(ClientTest.au(ClientTest.tone(2))), 3.5), 0.1);
  }
}
