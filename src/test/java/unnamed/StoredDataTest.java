/*
 * Starts the client in HTTP mode so the in-memory record stores and the client's static state
 * exist. It then writes through Config, MenuList and Client and reads the same data back. The PNG
 * read once here feeds the emoticon test. No method order is fixed, and each test writes the data
 * it reads back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each record store the client keeps gives back what was written to it. */
public class StoredDataTest {
  static byte[] png;

  @BeforeClass
  public static void startClient() throws Exception {
    Host.start(1);
    png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/portal/logo.png"));
  }

  @Test
  public void settingsAreReadBackWithDefaultsForMissingKeys() {
    // Config.config is set to null before load, so the values checked must come from the record
    // store. Entry 5 was never written and is expected to read as 0, and entry 6 is expected to be
    // filled in.
    Config.config.addEntry(new Attribute((short)1, "agent"));
    Config.config.addEntry(new Attribute((short)7, 1));
    Config.save();
    Config.config = null;
    Config.load();
    assertEquals("agent", Config.config.getString((short)1));
    assertEquals(1, Config.config.getInt((short)7).intValue());
    assertEquals(0, Config.config.getInt((short)5).intValue());
    assertNotNull(Config.config.getString((short)6));
  }

  @Test
  public void cacheTableIsReadBackAndClearedWithItsStores() throws Exception {
    // Creating the store named in the table lets the test see clearRecords delete that store along
    // with emptying the table.
    Client.cacheTable.put("feed", "store-feed");
    MenuList.saveRecords();
    assertEquals("store-feed", Client.readCacheTable().get("feed"));
    RecordStore.openRecordStore("store-feed", true).closeRecordStore();
    MenuList.clearRecords();
    assertTrue(Client.readCacheTable().isEmpty());
    assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("store-feed"));
  }

  /**
   * Every field is derived from the type, so the five entries differ and each key matches its
   * table key, as in ":3" for type 3.
   */
  static Emoticon emoticon(final int type, final byte[] data) {
    final Emoticon entry = new Emoticon();
    entry.type = type;
    entry.key = ":" + type;
    entry.name = "name" + type;
    entry.path = "/path" + type;
    entry.data = data;
    return entry;
  }

  @Test
  public void emoticonsOfEveryTypeAreReadBack() throws Exception {
    // Two frames, each a 4-byte big-endian length followed by the PNG bytes; decodeFrames is
    // expected to split them back into 2.
    final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(frames);
    out.writeInt(png.length);
    out.write(png);
    out.writeInt(png.length);
    out.write(png);
    final Hashtable table = new Hashtable();
    // One entry per type 0 to 4: type 0 has no data, types 1 and 2 have the PNG, type 3 has three
    // arbitrary bytes and type 4 has the two frames.
    table.put(":0", emoticon(0, null));
    table.put(":1", emoticon(1, png));
    table.put(":2", emoticon(2, png));
    table.put(":3", emoticon(3, new byte[] { 1, 2, 3 }));
    table.put(":4", emoticon(4, frames.toByteArray()));
    // Removes the store first, so saveCache must succeed when no earlier copy exists.
    RecordStore.deleteRecordStore("allemo");
    assertTrue("saved the first time too", MenuList.saveCache(table));
    final Hashtable loaded = MenuList.loadEmoticons("allemo");
    assertEquals(5, loaded.size());
    assertEquals("name0", ((Emoticon)loaded.get(":0")).name);
    for (int type = 1; type <= 4; type++) {
      final Emoticon entry = (Emoticon)loaded.get(":" + type);
      assertEquals("/path" + type, entry.path);
      assertArrayEquals(((Emoticon)table.get(":" + type)).data, entry.data);
    }
    assertEquals(40, ((Emoticon)loaded.get(":2")).image.getWidth());
    assertEquals(40, ((Emoticon)loaded.get(":4")).image.getWidth());
    assertEquals(2, Client.decodeFrames(((Emoticon)loaded.get(":4")).frames).length);
  }

  @Test
  public void savedStringsAreReadBack() {
    // Two writes then one read return the last string written. persistString with true stores a
    // value, and with false returns the stored one.
    MenuList.writeSavedString("first");
    MenuList.writeSavedString("second");
    assertEquals("second", MenuList.readSavedString());
    MenuList.persistString("single", true, "one");
    MenuList.persistString("single", true, "two");
    assertEquals("two", MenuList.persistString("single", false, null));
  }

  @Test
  public void imagesScaleByNearestNeighbour() {
    // Scaling 2×2 to 4×4 makes each source pixel a 2×2 block. Index 1 (row 0, column 1) comes from
    // red, index 2 (row 0, column 2) from green, index 12 (row 3, column 0) from blue and index 15
    // from white. The mask drops the alpha byte.
    final Image source = Image.createRGBImage(new int[] { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff }, 2, 2, false);
    final Image scaled = MenuList.scaleImage(source, 4, 4);
    final int[] pixels = new int[16];
    scaled.getRGB(pixels, 0, 4, 0, 0, 4, 4);
    assertEquals(0xff0000, pixels[1] & 0xffffff);
    assertEquals(0x00ff00, pixels[2] & 0xffffff);
    assertEquals(0x0000ff, pixels[12] & 0xffffff);
    assertEquals(0xffffff, pixels[15] & 0xffffff);
  }
}
