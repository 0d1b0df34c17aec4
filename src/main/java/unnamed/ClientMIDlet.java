package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the Client once, shows it and lets it start on its own thread.
 */
public final class ClientMIDlet extends MIDlet {
  private Client client;

  protected void startApp() {
    // startApp runs again after each pause; the null check keeps one Client and one thread.
    if (this.client == null) {
      this.client = new Client(this);
      Display.getDisplay(this).setCurrent(this.client);
      new Thread(this.client).start();
    }
  }

  // The client keeps nothing that needs releasing while paused or when ended.
  protected void pauseApp() {
  }

  protected void destroyApp(final boolean unconditional) {
  }
}
