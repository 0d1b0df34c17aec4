/*
 * Keeps the settings packet in static Config.config, which load builds from store "config" at
 * startup and save writes back whole. load fills in 0 for any missing check item and the device
 * locale, or "en", for a missing language, so later reads of these keys find a value; save needs
 * load to have run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

/**
 * The settings record: key 1 a string, 5, 7 and 8 check items (0 or 1), 6 the language code. It
 * is kept as the packet's bytes in the only record of store "config".
 */
public final class Config {
  public static Packet config;

  public static void load() {
    Packet settings = new Packet();
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("config", true);
      // Only the first record the enumeration returns is read.
      if (store.getNumRecords() > 0) {
        settings.readFrom(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
      }
    }
    catch (Exception ex) {
      // A read failure drops anything read so far and starts again from an empty packet.
      settings = new Packet();
    }
    Client.closeStore(store);
    final short[] checks = { 5, 7, 8 };
    for (int i = 0; i < checks.length; i++) {
      if (settings.getInt(checks[i]) == null) {
        settings.addEntry(new Attribute(checks[i], 0));
      }
    }
    if (settings.getString((short)6) == null) {
      final String locale = System.getProperty("microedition.locale");
      settings.addEntry(new Attribute((short)6, locale != null ? locale : "en"));
    }
    Config.config = settings;
  }

  public static void save() {
    RecordStore store = null;
    try {
      // Deleting the store first leaves exactly one record after the write; the delete fails
      // harmlessly when the store does not yet exist.
      RecordStore.deleteRecordStore("config");
    }
    catch (Exception ex) {
    }
    try {
      final byte[] bytes = Config.config.toBytes();
      store = RecordStore.openRecordStore("config", true);
      // A failed write is ignored, and the settings stay only in memory.
      store.addRecord(bytes, 0, bytes.length);
    }
    catch (Exception ex) {
    }
    Client.closeStore(store);
  }
}
