/*
 * Runs a push-to-talk voice client: a Swing window with Record and Stop&Send buttons, a socket to
 * a server, and a background thread that plays whatever sound arrives. Stop&Send turns the Sound
 * recording into a Storage, deflates it when USE_ZIP is set, and writes it on the one
 * ObjectOutputStream. Meanwhile run reads Storage objects, inflates them under the same flag and
 * hands them to Sound to play. The socket is opened in the constructor before the thread starts,
 * because run reads from it.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class Client extends JFrame implements Runnable{
  private Thread thread = new Thread(this);
  private boolean running = true;
  private Socket socket = null;
  private ObjectInputStream input = null;
  private ObjectOutputStream output = null;
  private static String host = "voice-server.example";
  private static int port = 4949;
  private static String encoding = "gsm";
  private Sound sound;
  private JButton recordButton = new JButton("Record"),
		               stopButton   = new JButton("Stop&Send");
  /**
   * Both ends must agree on this flag, since received data is inflated and sent data deflated only
   * when it is true.
   */
  private static boolean USE_ZIP = true;
  public static void main(String args[]) {
		// Arguments are positional and each is optional: host, port, encoding name, then the
		// literal no_zip; for example "localhost 5000 ulaw no_zip" sends uncompressed u-law. A
		// non-numeric port throws from parseInt before any window opens.
		if(args.length != 0) {
			host = args[0];
			if(args.length != 1) {
			  port = Integer.parseInt(args[1]);
			  if(args.length != 2) {
			    encoding = args[2];
			    if(args.length != 3) {
			      if(args[3].equals("no_zip")) Client.USE_ZIP = false;
			    }
			  }
			}
		}
		new Client();
  }
  public Client() {
		super();
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		recordButton.setEnabled(true);
		stopButton.setEnabled(false);
		recordButton.addActionListener(new LRecord());
		stopButton.addActionListener(new LStop());
		getContentPane().setLayout(new GridLayout());
		getContentPane().add(recordButton);
		getContentPane().add(stopButton);
		pack();
		show();
		sound = new Sound(encoding);
		try {
		  socket = new Socket(host,port);
		  setTitle("CONNECTED TO: " + host + " - ON PORT: " + port);
		  output = new ObjectOutputStream(socket.getOutputStream());
		}
		catch(IOException e) {
		  System.out.println("COULD NOT CONNECT: " + e);
		  System.exit(1);
		}
		thread.start();
  }
  public void run() {
    // The loop ends only when the stream ends or the socket fails; any other exception, such as a
    // rejected class or a failed load, drops that clip and waits for the next.
    while(running) {
      try {
        System.out.println("Waiting for or receiving sound object!");
        // A new ObjectInputStream is made on every pass and reads a fresh stream header each time,
        // so each incoming object must be preceded by its own header.
        input = new ObjectInputStream(socket.getInputStream());
        input.setObjectInputFilter(Client::filterStorage);
        Storage storage = (Storage)input.readObject();
        System.out.println("Received sound object, size: " + storage.getData().length);
        if(USE_ZIP) storage = decompress(storage);
        System.out.println("Playing sound!");
        sound.load(storage);
        sound.play();
      }
      catch(EOFException | SocketException e) { running = false; }
      catch(Exception e) {}
    }
  }

  // Only Storage objects and their byte data are read from the stream
  private static ObjectInputFilter.Status filterStorage(ObjectInputFilter.FilterInfo info) {
    Class<?> c = info.serialClass();
    // A null class means the check concerns limits such as depth rather than a class, so this
    // filter leaves the decision open.
    if(c == null) return ObjectInputFilter.Status.UNDECIDED;
    if(c == Storage.class || c == byte[].class) return ObjectInputFilter.Status.ALLOWED;
    return ObjectInputFilter.Status.REJECTED;
  }

  // The methods below ZIP-compress/de-compress Storage objects
  private Storage compress(Storage storage) {
    System.out.println("ZIP-compressing!");
    // The scratch buffer is as large as the input; each deflate call fills up to that many bytes,
    // and the loop appends them until the deflater reports all input consumed and flushed.
    byte output[] = new byte[storage.getData().length];
    Deflater d = new Deflater();
    d.setInput(storage.getData());
    d.finish();
    ByteArrayOutputStream output2 = new ByteArrayOutputStream();
    while(!d.finished()) output2.write(output, 0, d.deflate(output));
    d.end();
    System.out.println("ZIP-compressing done, size: " + output2.size());
    return new Storage(output2);
  }
  private Storage decompress(Storage storage) {
    try {
      System.out.println("ZIP-decompressing!");
      Inflater decompresser = new Inflater();
      // The whole clip is inflated in one go; a corrupt stream throws, this returns null, and load
      // then rejects it.
      byte output2[] = new InflaterInputStream(new ByteArrayInputStream(storage.getData()),decompresser).readAllBytes();
      decompresser.end();
      System.out.println("ZIP-decompression done, size: " + output2.length);
      return new Storage(output2);
    }
    catch(IOException e) { return null; }
  }
  class LRecord implements ActionListener {
    public void actionPerformed(ActionEvent event) {
  	  recordButton.setEnabled(false);
      stopButton.setEnabled(true);
      System.out.println("Recording sound!");
  	  sound.record();
  	}
  }
  class LStop implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      recordButton.setEnabled(true);
      stopButton.setEnabled(false);
      sound.stop();
	  	// Spins until the Recorder thread has closed the line and the buffer, so get reads the
	  	// complete recording.
	  	while(sound.recorderRunning) {}
	  	Storage storage = sound.get();
	  	// A null result means the conversion in get failed, so nothing is sent.
	  	if(storage == null) return;
	  	try {
        System.out.println("Recorded sound size: " + storage.getData().length);
        if(USE_ZIP) storage = compress(storage);
        System.out.println("Sending sound object, size: " + storage.getData().length);
        output.writeObject(storage);
        System.out.println("Sent sound object!");
	  	}
  	  catch(IOException e) {System.err.println("I/O problems: " + e);}
    }
  }
}
