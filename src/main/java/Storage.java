import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * One clip as it travels between client and server: its bytes and nothing else.
 */
public class Storage implements Serializable {
  private static final long serialVersionUID = 1L;
  private byte data[];
  public Storage(byte data[]) {
    this.data = data;
  }
  public Storage(ByteArrayOutputStream out) {
    this(out.toByteArray());
  }
  public byte[] getData() {
    return data;
  }
}
