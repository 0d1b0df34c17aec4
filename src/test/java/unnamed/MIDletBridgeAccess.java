package unnamed;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

final class MIDletBridgeAccess {
  static MIDlet midlet() {
    return MIDletBridge.getCurrentMIDlet();
  }
}
