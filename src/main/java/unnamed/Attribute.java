package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One value with several roles: a packet entry (id and data), a form row, a drop-down choice, an
 * option entry, a cache entry, an icon, the layout metrics and a piece of markup.
 */
public final class Attribute {
  /**
   * Only the two packet constructors set id and data; every other constructor leaves data null, so
   * getData, getDataLength, getSize and the value getters apply to packet entries only.
   */
  private short id;
  private byte[] data;
  public int type;
  public String text;
  public String detail;
  public String label;
  public String key;
  public boolean underlined;
  public boolean wrapped;
  public boolean separator;
  public Image image;
  public Image imageSmall;
  public Image imageMedium;
  public Image imageLarge;
  public int align;
  public Vector subItems;
  public int selectedSub;
  public int savedIndex;
  public int width;
  public int level;
  public int count;
  public long expires;

  public Attribute(final short id, final byte[] data) {
    this.id = id;
    this.data = data;
  }

  /** Four bytes, big-endian. */
  public Attribute(final short id, final int value) {
    // Most significant byte first: 0x01020304 becomes the bytes 01 02 03 04, and -1 becomes four
    // 0xff bytes. getIntValue reads them back to the same int.
    this(id, new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value });
  }

  /** UTF-8 bytes. */
  public Attribute(final short id, final String value) {
    this(id, utf8(value));
  }

  /** A form row: a text row shows detail as its value and is found by text, its label. */
  public Attribute(final boolean wrapped, final String detail, final int type, final String text) {
    this.wrapped = wrapped;
    this.detail = detail;
    this.type = type;
    this.text = text;
  }

  /** A check item row: wrapped marks its first line and underlined its check state. */
  public Attribute(final boolean wrapped, final boolean underlined, final String detail, final int type, final String text) {
    this(wrapped, detail, type, text);
    this.underlined = underlined;
  }

  /** A drop-down row: underlined marks it open. */
  public Attribute(final boolean wrapped, final int type, final int selectedSub, final int savedIndex, final Vector subItems, final boolean underlined, final int width, final String text) {
    this(wrapped, underlined, null, type, text);
    this.selectedSub = selectedSub;
    this.savedIndex = savedIndex;
    this.subItems = subItems;
    this.width = width;
  }

  /** A drop-down choice. */
  public Attribute(final String label, final String key, final boolean separator) {
    this.label = label;
    this.key = key;
    this.separator = separator;
  }

  /** A cache entry; an expiry of -1 never expires. */
  public Attribute(final Image image, final long expires) {
    this.image = image;
    this.expires = expires;
  }

  /** Markup, filled by parse. */
  public Attribute() {
  }

  public short getId() {
    return this.id;
  }

  public byte[] getData() {
    return this.data;
  }

  public int getDataLength() {
    return this.data.length;
  }

  /** Six header bytes (id and length) plus the data, as Packet.readFrom counts an entry. */
  public int getSize() {
    // A four-byte int entry counts 10 and an empty string entry counts 6.
    return 6 + this.data.length;
  }

  public Byte getByteValue() {
    // Needs at least one data byte; empty data throws instead of returning null.
    return new Byte(this.data[0]);
  }

  public Short getShortValue() {
    // Reads the first two bytes, so the bytes 01 02 give 258. Data shorter than the width read
    // throws.
    return new Short((short)this.readLong(2));
  }

  public Integer getIntValue() {
    return new Integer((int)this.readLong(4));
  }

  public Long getLongValue() {
    return new Long(this.readLong(8));
  }

  // Big-endian value of the first count bytes.
  private long readLong(final int count) {
    long value = 0;
    for (int i = 0; i < count; i++) {
      // The 0xff mask stops a negative byte from sign-extending: the byte 0xff adds 255, not -1.
      value = value << 8 | (this.data[i] & 0xff);
    }
    return value;
  }

  public String getStringValue() {
    try {
      return new String(this.data, "UTF-8");
    }
    catch (Exception ex) {
      // Without UTF-8 support this falls back to the platform encoding, the same fallback utf8
      // uses when writing.
      return new String(this.data);
    }
  }

  /** The layout of a string array: writeUTF strings back to back until the data ends. */
  public String[] getStringArray() {
    final Vector strings = new Vector();
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
    try {
      // The available count of a byte array stream is the bytes left. A string cut short throws
      // and makes the whole result null, not a partial array. Empty data gives an empty array.
      while (in.available() > 0) {
        strings.addElement(in.readUTF());
      }
    }
    catch (Exception ex) {
      return null;
    }
    final String[] array = new String[strings.size()];
    strings.copyInto(array);
    return array;
  }

  private static byte[] utf8(final String value) {
    try {
      return value.getBytes("UTF-8");
    }
    catch (Exception ex) {
      return value.getBytes();
    }
  }

  public static Attribute defaultAttribute() {
    return new Attribute();
  }

  // Layout metrics in pixels, taken from the client's fonts and screen.
  public int getBaseMetric() {
    // These metrics read Client's statics, so they hold only after the Client constructor has run.
    return Client.font.getHeight();
  }

  public int getLargeMetric() {
    return Client.font.getHeight() + 4;
  }

  public int getWideMetric() {
    return Client.screenWidth;
  }

  public int getMediumMetric() {
    return Client.labelFont.getHeight();
  }

  public int getDefaultMetric() {
    return Client.smallFont.getHeight() + 2;
  }

  public int getSmallMetric() {
    return Client.smallFont.getHeight();
  }

  public int getExtraMetric() {
    return Client.titleHeight;
  }

  public int getBaseAltMetric() {
    return Client.charWidth;
  }

  public int getLargeAltMetric() {
    return Client.boldCharWidth;
  }

  public int getMediumAltMetric() {
    return Client.labelFont.charWidth('M');
  }

  public int getDefaultAltMetric() {
    return Client.smallFont.charWidth('M');
  }

  public void parse(final String markup) {
    // The markup is kept as it is; tags are split from it only when it is read.
    this.text = markup;
  }

  /** The markup with its tags dropped and its text kept. */
  public String toPlainText() {
    final StringBuffer plain = new StringBuffer();
    final Vector parts = HttpWorker.splitTags(this.text);
    for (int i = 0; i < parts.size(); i++) {
      final String part = (String)parts.elementAt(i);
      // Every part starting with "<" counts as a tag and is dropped.
      if (!part.startsWith("<")) {
        plain.append(part);
      }
    }
    return plain.toString();
  }
}
