/*
 * Stand-in for the voice server, which is another program: it relays each clip a client sends to
 * every connected client, the sender included. It needs the client's Storage class from the build:
 *   java -cp target/classes stubs/VoiceServer.java [port]
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class VoiceServer {
  private static final List<Socket> clients = new ArrayList<>();
  public static void main(String args[]) throws IOException {
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 4949);
    System.out.println("Voice server stand-in listening on port " + server.getLocalPort());
    while(true) {
      Socket socket = server.accept();
      synchronized(clients) { clients.add(socket); }
      System.out.println("Client connected: " + socket.getRemoteSocketAddress());
      new Thread(() -> relay(socket)).start();
    }
  }
  // One input stream for the whole connection, as the client keeps one output stream.
  private static void relay(Socket socket) {
    try {
      ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
      while(true) {
        Storage storage = (Storage)input.readObject();
        synchronized(clients) {
          System.out.println("Relaying clip of " + storage.getData().length + " bytes to " + clients.size() + " clients");
          for(Socket client : clients) {
            try {
              // A new stream header before each object, as the client reads each with a new stream.
              ObjectOutputStream output = new ObjectOutputStream(client.getOutputStream());
              output.writeObject(storage);
              output.flush();
            }
            catch(IOException e) {}
          }
        }
      }
    }
    catch(Exception e) {
      System.out.println("Client left: " + socket.getRemoteSocketAddress() + " (" + e + ")");
    }
    synchronized(clients) { clients.remove(socket); }
    try { socket.close(); } catch(IOException e) {}
  }
}
