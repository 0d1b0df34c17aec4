/*
 * Calls the static helpers directly after the client has been started once, so the fonts, strings
 * and base url they read are set. The packet tests write bytes with toBytes and read them back
 * with parseAll. The other tests feed fixed inputs to Option, CookieJar, MenuList and HttpWorker
 * and compare exact outputs. Cookies stored here stay in the static jar, while Client.baseUrl is
 * changed and restored within its own test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The public calls: the packet format, Option, CookieJar and the text and url helpers. */
public class CallsTest {
  static Graphics g;

  @BeforeClass
  public static void startClient() throws Exception {
    Host.start(1);
    // A small off-screen image gives a Graphics set to the small font, which the text-fitting
    // helpers measure with.
    g = Image.createImage(10, 10).getGraphics();
    g.setFont(Client.smallFont);
  }

  @Test
  public void packetValuesRoundTripAndSizesMatchWhatIsRead() throws Exception {
    final Packet packet = new Packet((short)923);
    packet.requestId = 7;
    packet.addEntry(new Attribute((short)1, -2));
    packet.addEntry(new Attribute((short)2, "h\u00e9llo"));
    packet.addEntry(new Attribute((short)3, new byte[] { 0, 0, 0, 0, 0, 0, 1, 2 }));
    packet.addEntry(new Attribute((short)4, new byte[] { 0, 1, 'a', 0, 2, 'b', 'c' }));
    final byte[] bytes = packet.toBytes();
    // The packet header is 9 bytes. Each entry then adds 6 bytes plus its value: 4 for the int, 6
    // for the string (é takes two bytes), 8 for the raw bytes and 7 for the string list.
    assertEquals(9 + (6 + 4) + (6 + 6) + (6 + 8) + (6 + 7), bytes.length);
    // Two packets written back to back must parse as two, so each packet's own length must mark
    // where it ends.
    final Packet[] read = Packet.parseAll(concat(bytes, bytes));
    assertEquals(2, read.length);
    assertEquals(923, read[1].type);
    assertEquals(7, read[1].requestId);
    assertEquals(-2, read[1].getInt((short)1).intValue());
    assertEquals("h\u00e9llo", read[1].getString((short)2));
    // The bytes 0,0,0,0,0,0,1,2 read big-endian give 1*256+2 = 258. Read as a short, the first two
    // bytes give 0.
    assertEquals(258L, read[1].getLong((short)3).longValue());
    assertEquals(0, read[1].getShort((short)3).shortValue());
    // Entry 4 holds strings that each carry a two-byte length: 0,1 then "a", and 0,2 then "bc".
    assertArrayEquals(new String[] { "a", "bc" }, read[1].getStrings((short)4));
    // The int -2 is stored as 0xFFFFFFFE, and its first byte read as a byte gives -1.
    assertEquals((byte)-1, read[1].getByte((short)1).byteValue());
    // Empty input parses to null, not to an empty array.
    assertNull(Packet.parseAll(new byte[0]));
  }

  static byte[] concat(final byte[] a, final byte[] b) {
    final byte[] both = new byte[a.length + b.length];
    System.arraycopy(a, 0, both, 0, a.length);
    System.arraycopy(b, 0, both, a.length, b.length);
    return both;
  }

  @Test
  public void entryLongerThanThePayloadAndTruncatedPacketsAreRejected() throws Exception {
    final Packet packet = new Packet((short)1);
    packet.addEntry(new Attribute((short)1, 5));
    final byte[] bytes = packet.toBytes();
    // Overwriting byte 8 with 9 must make parseAll fail with an IOException about the entry length
    // rather than read beyond the entry.
    bytes[8] = 9;
    try {
      Packet.parseAll(bytes);
      fail();
    }
    catch (Exception ex) {
      assertTrue(ex instanceof IOException && ex.getMessage().startsWith("Invalid entry length"));
    }
    // Dropping the last byte leaves a packet that ends early. That must surface as an
    // EOFException, not as a short packet.
    final byte[] cut = new byte[packet.toBytes().length - 1];
    System.arraycopy(packet.toBytes(), 0, cut, 0, cut.length);
    try {
      Packet.parseAll(cut);
      fail();
    }
    catch (Exception ex) {
      assertTrue(ex instanceof EOFException);
    }
  }

  @Test
  public void optionKeepsItsTypesAndSerializesInItsLayout() throws Exception {
    // Key 69 sets the type: the value 5 is stored as 99 and the value 3 stays 3. The later call
    // with key 0 leaves integer attribute "2" at 99.
    final Option option = new Option();
    option.setValue(69, "5", 0, 0);
    assertEquals(99, option.type);
    option.setValue(69, "3", 0, 0);
    assertEquals(3, option.type);
    option.setValue(0, null, 2, 7);
    assertEquals(99, option.getIntAttribute("2"));
    option.setValue(54, "4", 0, 0);
    option.setValue(4, "title", 0, 0);
    option.setValue(200, "extra", 1, 0);
    assertEquals("extra", option.getAttribute("1"));
    // serialize writes, in order, the int -1, the int 4, the title and a UTF string holding the
    // sign ¤. Three strings follow that are skipped here, then the count 1 and one pair written
    // value first, then key.
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Option.serialize(option)));
    assertEquals(-1, in.readInt());
    assertEquals(4, in.readInt());
    assertEquals("title", in.readUTF());
    assertEquals("\u00a4", in.readUTF());
    in.readUTF();
    in.readUTF();
    in.readUTF();
    assertEquals(1, in.readInt());
    assertEquals("extra", in.readUTF());
    assertEquals("1", in.readUTF());
    try {
      // Key 92 takes only a number, so the text "wide" throws NumberFormatException.
      option.setValue(92, "wide", 0, 0);
      fail();
    }
    catch (NumberFormatException expected) {
    }
  }

  @Test
  public void cookiesMatchTheirDomainKeepTheLimitAndSendBareNames() {
    // storeCookies returns the scheme and host it stored under, or null when no cookie is given. A
    // cookie without "=" is sent back as its bare name.
    assertEquals("http://shop.example", CookieJar.storeCookies("http://shop.example/a", new String[] { "id=1", "flag" }));
    final String header = CookieJar.getCookieHeader("http://shop.example/b?x");
    assertTrue(header.indexOf("id=1") != -1 && header.indexOf("flag") != -1 && header.indexOf("flag=") == -1);
    // A host that merely begins with the cookie's domain gets an empty header.
    assertEquals("", CookieJar.getCookieHeader("http://shop.example.evil/"));
    final StringBuffer big = new StringBuffer("big=");
    while (big.length() < 600) {
      big.append('x');
    }
    // The first cookie is about 600 characters and the second over 500. Together they pass the
    // jar's limit, so only the first is sent.
    CookieJar.storeCookies("http://limit.example/", new String[] { big.toString(), "second=" + big.substring(0, 500) });
    final String limited = CookieJar.getCookieHeader("http://limit.example/");
    assertTrue(limited.startsWith("big=") && limited.indexOf("second") == -1);
    assertNull(CookieJar.storeCookies("http://none.example/", new String[0]));
  }

  @Test
  public void relativeUrlsResolveAgainstThePage() {
    final String page = "http://h.example/a/b/c.html?q=1";
    // A query-only link keeps the page's path and replaces its query. A link starting with "/"
    // starts at the host root, and "//" takes a new host under the page's scheme.
    assertEquals("http://h.example/a/b/c.html?x=2", MenuList.resolveRelativeUrl(page, "?x=2"));
    assertEquals("http://h.example/top", MenuList.resolveRelativeUrl(page, "/top"));
    assertEquals("http://other.example/x", MenuList.resolveRelativeUrl(page, "//other.example/x"));
    // ".." goes up one directory from /a/b/ and "." stays in it. A link with its own scheme passes
    // through unchanged, and null gives the page url itself.
    assertEquals("http://h.example/a/b/d.html", MenuList.resolveRelativeUrl("http://h.example/a/b/c.html", "d.html"));
    assertEquals("http://h.example/a/d.html", MenuList.resolveRelativeUrl("http://h.example/a/b/c.html", "../d.html"));
    assertEquals("http://h.example/a/b/d.html", MenuList.resolveRelativeUrl("http://h.example/a/b/c.html", "./d.html"));
    assertEquals("mailto:x", MenuList.resolveRelativeUrl(page, "mailto:x"));
    assertEquals(page, MenuList.resolveRelativeUrl(page, null));
  }

  @Test
  public void urlsAreJoinedBuiltAndReducedToTheirBase() {
    assertEquals("http://host/x", MenuList.joinUrl("x", "host"));
    assertEquals("http://host/x", MenuList.joinUrl("/x", "http://host/"));
    assertEquals("http://www.portal.example/find?q=cats", MenuList.buildUrl("find?q=%s", "cats"));
    // getBaseUrl falls back to Client.baseUrl while that is set. With it null, a url reduces to
    // its directory, here /a/ for http and the root for the https page.
    assertEquals("a url not under the portal base gives the base", Client.baseUrl, MenuList.getBaseUrl("http://h.example/a/page"));
    final String base = Client.baseUrl;
    Client.baseUrl = null;
    assertEquals("http://h.example/a/", MenuList.getBaseUrl("http://h.example/a/page"));
    assertEquals("https://h.example/", MenuList.getBaseUrl("https://h.example/page"));
    // With no base set, buildUrl has nothing to build on and returns null.
    assertNull(MenuList.buildUrl("x", null));
    Client.baseUrl = base;
    assertEquals("a%20b", MenuList.encodeSpaces("a b"));
    assertEquals("http://h.example", MenuList.toAbsoluteUrl("h.example/x"));
  }

  @Test
  public void textIsSplitIntoPartsTagsAndAttributes() throws Exception {
    // splitString drops the empty part after a trailing delimiter. splitByDelimiter keeps the
    // empty part between two delimiters.
    assertEquals(2, MenuList.splitString("a,b,", ",").size());
    assertArrayEquals(new String[] { "a", "", "b" }, MenuList.splitByDelimiter("a;;b", ";"));
    // readTokens keeps tags as separate tokens and folds the CR LF and the indent inside text into
    // one space. The final newline yields no token.
    final Vector tokens = MenuList.readTokens(new InputStreamReader(new ByteArrayInputStream("a <b>c\r\n  d</b>\n".getBytes())));
    assertEquals("[a , <b>, c d, </b>]", tokens.toString());
    // splitTags trims the spaces around the text pieces.
    assertEquals("[a, <b>, c]", HttpWorker.splitTags("  a<b>c ").toString());
    // parseAttributes gives the tag name first, then each attribute. Quoted spaces stay inside
    // their value and the closing "/" is dropped.
    assertEquals("[a, href=\"x y\", id=1]", MenuList.parseAttributes("<a href=\"x y\" id=1/>").toString());
    assertEquals("hi there", MenuList.plainText("<b>hi</b> there"));
  }

  @Test
  public void textIsReplacedAndFormatted() {
    assertEquals("x-x-", MenuList.replaceAll("a-a-", "a", "x"));
    assertNull(MenuList.replaceAll(null, "a", "x"));
    // Only the first %s is replaced, so the second stays in the result.
    assertEquals("1 and %s", MenuList.replacePlaceholder("%s and %s", "1", "%s"));
    // parseColor accepts a colour name or #rrggbb, and null gives 0xffffff.
    assertEquals(0x0000ff, MenuList.parseColor("Blue"));
    assertEquals(0x102030, MenuList.parseColor("#102030"));
    assertEquals(0xffffff, MenuList.parseColor(null));
    // formatTime uses a 12-hour clock: hour 0 shows as 12 AM and hour 13 as 1 PM, with minutes
    // padded to two digits.
    final Calendar time = Calendar.getInstance();
    time.set(Calendar.HOUR_OF_DAY, 0);
    time.set(Calendar.MINUTE, 5);
    assertEquals("12:05 AM", MenuList.formatTime(time));
    time.set(Calendar.HOUR_OF_DAY, 13);
    assertEquals("1:05 PM", MenuList.formatTime(time));
  }

  @Test
  public void textIsFittedToAWidth() {
    final String text = "a rather long line of text";
    // The width of "a rather" fits 8 characters, so fitLength gives 8. The cut text with "..." may
    // exceed that width by at most one charWidth. Null text gives -1 and zero width gives 0.
    final int width = Client.smallFont.stringWidth("a rather");
    final String cut = MenuList.truncateWithEllipsis(text, width, g);
    assertTrue(cut.endsWith("..."));
    assertTrue(Client.smallFont.stringWidth(cut) <= width + Client.charWidth);
    assertEquals(text, MenuList.truncateWithEllipsis(text, 1000, g));
    assertEquals(8, MenuList.fitLength(text, width, g));
    assertEquals(-1, MenuList.fitLength(null, width, g));
    assertEquals(0, MenuList.fitLength(text, 0, g));
  }

  @Test
  public void numbersDivideAndColoursBlend() {
    // ceilDiv rounds toward positive infinity: 7/2 gives 4 and -7/2 gives -3.
    assertEquals(4, MenuList.ceilDiv(7, 2));
    assertEquals(-3, MenuList.ceilDiv(-7, 2));
    // Five colours run from black to blue in four steps. Step 1 takes a quarter of 0xff, rounded
    // down to 0x3f, and the last colour is the end colour. One colour, or -1 as the start, gives
    // null.
    final int[] colours = MenuList.gradientColors(0xff000000, 0xff0000ff, 5);
    assertEquals(0xff000000, colours[0]);
    assertEquals(0xff00003f, colours[1]);
    assertEquals(0xff0000ff, colours[4]);
    assertNull(MenuList.gradientColors(0, 0xffffff, 1));
    assertNull(MenuList.gradientColors(-1, 0xffffff, 4));
  }
}
