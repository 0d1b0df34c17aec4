/*
 * Holds a typed message, with a request id and attributes keyed by short id, and its binary form.
 * toBytes writes a marker byte 2, the short type, the short request id, an int total of entry
 * bytes, then each entry as a short id, an int length and the data; readFrom reads the same layout
 * back and checks every length against the declared total. parseAll reads packets one after
 * another from a buffer, and the typed getters return null for an absent key, leaving conversion
 * to Attribute.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Packet {
  public short type;
  /**
   * Keyed by Short id, so adding a second entry with the same id replaces the first; enumeration
   * order decides the order entries are written in.
   */
  private Hashtable entries;
  public Header header;
  public short requestId;

  private int totalSize() {
    // Nine header bytes: 1 marker, 2 type, 2 request id, 4 size; used only as the starting
    // capacity in toBytes.
    return entriesSize() + 9;
  }

  public final int entryCount() {
    return this.entries.size();
  }

  public final void addEntry(final Attribute entry) {
    this.entries.put(new Short(entry.getId()), entry);
  }

  public final Attribute getEntry(final short key) {
    return (Attribute) this.entries.get(new Short(key));
  }

  public final void writeTo(final OutputStream os) throws IOException {
    os.write(this.toBytes());
    os.flush();
  }

  public Packet(final short type) {
    this.entries = new Hashtable();
    this.type = type;
  }

  public Packet() {
    this.entries = new Hashtable();
  }

  private int entriesSize() {
    int size = 0;
    for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
      size += ((Attribute)e.nextElement()).getSize();
    }
    return size;
  }

  /**
   * Each readFrom consumes one packet, so the loop stops when the buffer is used up; a malformed
   * packet throws instead of giving a partial array, and an empty buffer gives null, not an empty
   * array.
   */
  public static Packet[] parseAll(final byte[] buffer) {
    final ByteArrayInputStream in = new ByteArrayInputStream(buffer);
    Vector packets = new Vector();
    while (in.available() > 0) {
      Packet packet = new Packet();
      packet.readFrom(in);
      packets.addElement(packet);
    }
    final int size = packets.size();
    if (size != 0) {
      final Packet[] packetArray = new Packet[size];
      packets.copyInto(packetArray);
      return packetArray;
    }
    return null;
  }

  public final byte[] toBytes() throws IOException {
    final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(this.totalSize());
    final DataOutputStream data = new DataOutputStream(byteStream);
    data.write(2);
    data.writeShort(this.type);
    data.writeShort(this.requestId);
    data.writeInt(this.entriesSize());
    for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
      final Attribute entry = (Attribute) e.nextElement();
      data.writeShort(entry.getId());
      data.writeInt(entry.getDataLength());
      final byte[] buffer = entry.getData();
      data.write(buffer, 0, buffer.length);
    }
    return byteStream.toByteArray();
  }

  public final void readFrom(final InputStream is) {
    try {
      final DataInputStream data = new DataInputStream(is);
      // Anything but the marker byte 2 is rejected before any field is read.
      if (data.readByte() != 2) {
        throw new IOException("Invalid packet id:" + 2);
      }
      this.type = data.readShort();
      this.requestId = data.readShort();
      // Replaces the table, so entries from an earlier read or from addEntry are dropped.
      this.entries = new Hashtable();
      int remaining = data.readInt();
      while (remaining > 0) {
        final short id = data.readShort();
        final int length = data.readInt();
        // Each entry uses 6 header bytes plus its data. With 20 declared, a 10-byte entry leaves
        // 4; a next entry even of length 0 needs 6, fails the check and throws.
        if (length < 0 || length > remaining - 6) {
          throw new IOException("Invalid entry length:" + length);
        }
        remaining -= length + 6;
        final byte[] buffer = readBytes(data, length);
        this.addEntry(new Attribute(id, buffer));
      }
    }
    catch (Throwable ex) {
      // Every failure, checked or not, reaches the caller unchanged and undeclared, which is why
      // callers catch Exception.
      throw sneakyThrow(ex);
    }
  }

  public final Byte getByte(final short key) {
    final Attribute attribute = this.getEntry(key);
    if (attribute != null) {
      return attribute.getByteValue();
    }
    return null;
  }

  public final String getString(final short key) {
    final Attribute attribute = this.getEntry(key);
    if (attribute != null) {
      return attribute.getStringValue();
    }
    return null;
  }

  public final Long getLong(final short key) {
    final Attribute attribute = this.getEntry(key);
    if (attribute != null) {
      return attribute.getLongValue();
    }
    return null;
  }

  public final byte[] getBytes(final short key) {
    final Attribute attribute = this.getEntry(key);
    if (attribute != null) {
      return attribute.getData();
    }
    return null;
  }

  public final String[] getStrings(final short key) {
    final Attribute attribute = this.getEntry(key);
    if (attribute != null) {
      return attribute.getStringArray();
    }
    return null;
  }

  public final Integer getInt(final short key) {
    final Attribute attribute = this.getEntry(key);
    if (attribute != null) {
      return attribute.getIntValue();
    }
    return null;
  }

  public final Short getShort(final short key) {
    final Attribute attribute = this.getEntry(key);
    if (attribute != null) {
      return attribute.getShortValue();
    }
    return null;
  }

  // Reads exactly length bytes, growing the buffer only as data arrives.
  private static byte[] readBytes(final InputStream in, final int length) throws IOException {
    // readFrom rejects negative lengths before calling; a stream that ends early throws
    // EOFException rather than returning fewer bytes.
    final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
    final byte[] chunk = new byte[4096];
    int left = length;
    while (left > 0) {
      final int n = in.read(chunk, 0, Math.min(left, chunk.length));
      if (n == -1) {
        throw new EOFException();
      }
      out.write(chunk, 0, n);
      left -= n;
    }
    return out.toByteArray();
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
