/*
 * Boots the client for a test class and returns its Client canvas. It first starts a Gateway on
 * two free loopback ports. It then sets the JVM's HTTP proxy properties to that gateway and writes
 * a temporary JAD that names both ports and the given connection mode. Last, it hands
 * MicroEmulator's Common a headless emulator context and command-line style parameters. start
 * polls through waitFor until the MIDlet shows a Client whose form is up with no progress display.
 * The static gateway and ports stay set for tests to read, and the tests also use waitFor for
 * their own polling.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import gateway.Gateway;

/**
 * Starts the MIDlet in MicroEmulator's headless device with the record store in memory, as
 * org.microemu.app.Headless does, with a JAD whose settings point at a gateway stand-in started
 * here. Each test class runs in its own JVM, so each starts the client once.
 */
final class Host {
  /**
   * Set by start; tests read gateway.lines for what the gateway saw and socketPort to restore
   * Session.port.
   */
  static Gateway gateway;
  static int httpPort;
  static int socketPort;

  static Client start(final int connectionMode) throws Exception {
    httpPort = freePort();
    socketPort = freePort();
    gateway = new Gateway(new File("stubs/portal"));
    gateway.start(httpPort, socketPort);
    // Set only after the gateway is listening; java.net HTTP connections that use the default
    // proxy settings are then sent to the gateway's HTTP port, even for the Portal-URL host.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", Integer.toString(httpPort));
    final File jad = File.createTempFile("client", ".jad");
    jad.deleteOnExit();
    try (FileWriter out = new FileWriter(jad)) {
      // One "Name: value" attribute per line. Gateway-URL carries the HTTP port and Gateway-Port
      // the socket port. Connection-Mode is the argument: 1 from SessionTest and StoredDataTest, 2
      // from SocketSessionTest.
      out.write("MIDlet-1: client,,unnamed.ClientMIDlet\nMIDlet-Name: client\nMIDlet-Version: 1.0\nMIDlet-Vendor: unnamed\n"
          + "Gateway-URL: http://localhost:" + httpPort + "/gateway/\nGateway-Host: localhost\nGateway-Port: " + socketPort
          + "\nConnection-Mode: " + connectionMode + "\nPortal-URL: http://www.portal.example/\n");
    }
    // Pairs MicroEmulator's no-UI display component with the J2SE input method, display and font
    // manager, so no window opens. Resources are looked up through the class of whichever MIDlet
    // is current at call time. platformRequest refuses every URL.
    final EmulatorContext context = new EmulatorContext() {
      private final DisplayComponent displayComponent = new NoUiDisplayComponent();
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return displayComponent;
      }

      public InputMethod getDeviceInputMethod() {
        return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
        return fontManager;
      }

      public InputStream getResourceAsStream(final String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }

      public boolean platformRequest(final String url) {
        return false;
      }
    };
    // The same arguments the emulator takes on its command line. --propertiesjad is followed by
    // the JAD written above, and the last argument names the MIDlet class to start.
    final List<String> params = new ArrayList<String>();
    params.add("--rms");
    params.add("memory");
    params.add("--usesystemclassloader");
    params.add("--propertiesjad");
    params.add(jad.getAbsolutePath());
    params.add("unnamed.ClientMIDlet");
    final Common emulator = new Common(context);
    emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    emulator.initMIDlet(true);
    // Both a current MIDlet and a current displayable must exist before the cast below, which
    // takes that displayable to be the Client.
    waitFor("the client", () -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
    final Client client = (Client)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    waitFor("the login form", () -> client.form != null && client.progress == null);
    return client;
  }

  /**
   * Binding port 0 makes the system pick a free port; the try closes the socket before returning,
   * so the port is released for the gateway to bind.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  /**
   * Checks the condition, then sleeps 20 ms between checks, for at most about 15 s. An exception
   * from the condition ends the wait at once. A timeout throws AssertionError so JUnit reports a
   * failure naming what was awaited.
   */
  static void waitFor(final String what, final Condition condition) throws Exception {
    final long end = System.currentTimeMillis() + 15000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }
}
