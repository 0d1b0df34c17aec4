/*
 * Sets up the canvas and shared state at startup: the constructor stores screen and font metrics
 * in static fields that other classes read, fills the resource packet with theme colours and
 * images and the string packet with placeholders, and starts a progress overlay. run, on the
 * thread the MIDlet starts, then loads settings, the cache table and emoticons, starts a timer,
 * creates the session and page loader, and shows the login form. paint draws the browser page or
 * the form and then the progress, menu and box overlays on top, in that order. keyPressed sends
 * each key to the topmost of box, progress, menu, browser and form, and form edits go out to a
 * TextBox whose commands write the value back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The client's canvas: it holds the screen metrics, fonts, theme and strings, starts the session
 * and the portal browser, draws the current screen and routes the keys to it.
 */
public final class Client extends Canvas implements Runnable, CommandListener {
  public static int state;
  public static int mode;
  public static int screenWidth;
  public static int screenHeight;
  public static int contentHeight;
  public static int titleHeight;
  public static int topBarOffset;
  public static int bottomBarHeight;
  public static int softkeyHeight;
  public static Font font;
  public static Font smallFont;
  public static Font labelFont;
  public static Graphics screenGraphics;
  public static int charWidth;
  public static int boldCharWidth;
  public static String clientVersion;
  public static String userAgent;
  public static int currentScreen;
  /**
   * Page.setState marks a page loaded only when it is given exactly this value.
   */
  public static int readyState = 4;
  /**
   * The number of pages shown since the last flush: repaintPage adds to it and flushCounters sends
   * it and sets it back to zero.
   */
  public static int pendingCount;
  public static String baseUrl;
  public static Hashtable cacheTable;
  /**
   * Keyed by Integer ids; findAttribute looks entries up here and gets null for an absent id.
   */
  public static Hashtable options = new Hashtable();
  public static Hashtable emoticons;
  public static Packet resources;
  public static Packet strings;
  public static String savedName;
  /**
   * Raw key codes for the soft keys, compared with keyCode directly rather than with a game
   * action.
   */
  private static final int LEFT_SOFT_KEY = -6;
  private static final int RIGHT_SOFT_KEY = -7;
  // Theme colours as pairs of resource id and colour.
  private static final int[] COLOURS = {
    18, 0x6fa8dc, 19, 0x1f4e79, 20, 0xffffff, 21, 0xf0f0f0, 22, 0x000000, 23, 0xffffff, 24, 0x1f4e79,
    25, 0xffffff, 26, 0x000000, 28, 0x808080, 29, 0xffffff, 30, 0xc00000, 31, 0x404040, 32, 0x808080,
    33, 0x1f4e79, 34, 0xffffff, 35, 0x000000, 37, 0xffffff, 38, 0x990000, 39, 0xffffff, 40, 0x000000,
    42, 0xffeeee, 43, 0xffffff, 44, 0x1f4e79, 45, 0xffffff, 46, 0x000000, 47, 0x000000, 48, 0x000000,
    49, 0xffffff, 50, 0xffa500, 51, 0xff8c00, 52, 0x808080, 53, 0x404040, 54, 0xffffff, 55, 0x1f4e79,
    56, 0xffffff, 57, 0x000000, 58, 0x808080, 59, 0x1f4e79, 60, 0xffffff, 61, 0x0000cc, 62, 0x6fa8dc,
    63, 0x1f4e79, 64, 0xffffff, 123, 0xdde8f5, 124, 0x1f4e79, 127, 1 };
  // Theme images, blank placeholders shipped as /theme/ID.png.
  private static final int[] IMAGES = { 122, 126, 129, 130, 131, 133, 136, 137 };
  private final MIDlet midlet;
  private final String title;
  /**
   * commandAction tells OK from Cancel by comparing the command with this instance.
   */
  final Command okCommand = new Command("OK", Command.OK, 1);
  private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  Session session;
  PageLoader loader;
  MenuList form;
  MenuList progress;
  MenuList pageBar;
  MenuList menu;
  MenuList box;
  private TextBox editor;
  /**
   * Set together with editor in formKey, so commandAction knows which form row the edited text
   * belongs to.
   */
  private int editIndex;
  /**
   * The last page counted by repaintPage, so repeated repaints of the same page count it once.
   */
  private Page shownPage;
  private Timer timer;

  public Client(final MIDlet midlet) {
    this.midlet = midlet;
    this.title = midlet.getAppProperty("MIDlet-Name");
    // Full-screen mode is set before the size is read, so the width and height cover the whole
    // screen.
    this.setFullScreenMode(true);
    Client.screenWidth = this.getWidth();
    Client.screenHeight = this.getHeight();
    Client.font = Font.getDefaultFont();
    Client.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Client.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // A graphics context on a 1x1 image, not tied to the display, set to the small font.
    Client.screenGraphics = Image.createImage(1, 1).getGraphics();
    Client.screenGraphics.setFont(Client.smallFont);
    // These hold the width of the three-character string "...", not of one character; the Alt
    // metrics of Attribute return them.
    Client.charWidth = Client.smallFont.stringWidth("...");
    Client.boldCharWidth = Client.labelFont.stringWidth("...");
    Client.titleHeight = Client.labelFont.getHeight();
    Client.softkeyHeight = Client.smallFont.getHeight() + 4;
    Client.bottomBarHeight = Client.softkeyHeight;
    Client.topBarOffset = 2;
    // Example: a 320-pixel screen with a 14-pixel small font gives a soft key bar of 18, so the
    // content height is 320 - 2 - 18 = 300.
    Client.contentHeight = Client.screenHeight - Client.topBarOffset - Client.bottomBarHeight;
    Client.clientVersion = midlet.getAppProperty("MIDlet-Version");
    Client.userAgent = System.getProperty("microedition.platform");
    // Only the exact property "2" gives mode 2; any other value, or none, gives mode 1, and state
    // starts equal to mode.
    Client.mode = "2".equals(midlet.getAppProperty("Connection-Mode")) ? 2 : 1;
    Client.state = Client.mode;
    Session.baseUrl = midlet.getAppProperty("Gateway-URL");
    Session.host = midlet.getAppProperty("Gateway-Host");
    Session.port = midlet.getAppProperty("Gateway-Port");
    Client.baseUrl = midlet.getAppProperty("Portal-URL");
    Client.resources = new Packet();
    // The index steps by two: each even slot is an id and the next slot its colour, stored as a
    // four-byte big-endian entry.
    for (int i = 0; i < COLOURS.length; i += 2) {
      Client.resources.addEntry(new Attribute((short)COLOURS[i], COLOURS[i + 1]));
    }
    for (int i = 0; i < IMAGES.length; i++) {
      // An image that cannot be read is logged and still added, with the bytes read before the
      // failure as its data, possibly none.
      Client.resources.addEntry(new Attribute((short)IMAGES[i], readResource("/theme/" + IMAGES[i] + ".png")));
    }
    // The display strings are not here: each id shows as a placeholder with its number.
    Client.strings = new Packet();
    // Ids 0 to 449 each get "#" and their number, so id 328, for example, shows as "#328".
    for (int i = 0; i < 450; i++) {
      Client.strings.addEntry(new Attribute((short)i, "#" + i));
    }
    // The constructor returns before run does any work, so this overlay shows while run loads the
    // stored data.
    this.progress = new MenuList(this, 4, this.title);
    this.progress.startThread();
  }

  /** Loads the stored data, starts the session and the browser, then shows the login form. */
  public void run() {
    // Config.load runs first so Config.config exists before the login form is shown, since
    // toggling its check items writes into that packet.
    Config.load();
    Client.cacheTable = readCacheTable();
    Client.emoticons = MenuList.loadEmoticons("allemo");
    Client.savedName = MenuList.readSavedString();
    this.timer = new Timer();
    // The task first runs 5000 ms after this call and then every 5000 ms on the timer's own
    // thread.
    this.timer.schedule(new PeriodicTask(this), 5000L, 5000L);
    this.session = new Session(this);
    // The loader is given the session, so the session has to be created before it.
    this.loader = new PageLoader(this, this.session);
    // The form has to exist before showLogin, which reads its lastIndex.
    this.form = new MenuList(this.title, 15, null, null);
    this.showLogin();
  }

  private static byte[] readResource(final String name) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      final InputStream in = Client.class.getResourceAsStream(name);
      int b;
      // Copies one byte at a time until read returns -1 at the end of the stream.
      while ((b = in.read()) != -1) {
        out.write(b);
      }
      in.close();
    }
    catch (Exception ex) {
      Client.log("no resource " + name, true);
    }
    return out.toByteArray();
  }

  // Store "40" holds the cache table as records of two UTF strings, key then value.
  static Hashtable readCacheTable() {
    final Hashtable table = new Hashtable();
    RecordStore store = null;
    try {
      // The store is created if absent, so a first run reads no records and gets an empty table; a
      // failure part way keeps the entries read so far.
      store = RecordStore.openRecordStore("40", true);
      for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement(); ) {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
        // Each record gives one entry; a later record with the same key replaces the earlier
        // value.
        table.put(in.readUTF(), in.readUTF());
      }
    }
    catch (Exception ex) {
    }
    // Closed after the try in both cases; closeStore ignores a null store and any close error.
    Client.closeStore(store);
    return table;
  }

  private static String property(final String name) {
    final String value = System.getProperty(name);
    // An absent property yields "" rather than null, so callers can use the result directly.
    return value != null ? value : "";
  }

  /**
   * The cell and network codes come from device-specific system properties and are "" on devices
   * that do not set them.
   */
  public static String getCellId() {
    return property("com.nokia.mid.cellid");
  }

  public static String getLac() {
    return property("com.nokia.mid.lac");
  }

  public static String getMnc() {
    return property("com.nokia.mid.mnc");
  }

  public static String getMcc() {
    return property("com.nokia.mid.mcc");
  }

  public static int getFontHeight(final Graphics g) {
    return g.getFont().getHeight();
  }

  public static void closeStore(final RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception ex) {
    }
  }

  /** Writes a line to the console, errors to the error stream. */
  public static void log(final String message, final boolean error) {
    (error ? System.err : System.out).println(message);
  }

  public static Attribute findAttribute(final int id) {
    return (Attribute)Client.options.get(new Integer(id));
  }

  /** The names kept in the cache table. */
  public static String[] getItemNames() {
    // cacheTable is only set in run, so this must not be called before run; the order of names
    // follows the table's enumeration.
    final String[] names = new String[Client.cacheTable.size()];
    int i = 0;
    for (Enumeration e = Client.cacheTable.keys(); e.hasMoreElements(); ) {
      names[i++] = e.nextElement().toString();
    }
    return names;
  }

  /** A player for the sound of an emoticon, or null when the device cannot play it. */
  public static Object loadMedia(final byte[] data) {
    try {
      // With a null content type the media manager tries to work out the format from the data; any
      // failure, including an unsupported format, gives null.
      return Manager.createPlayer(new ByteArrayInputStream(data), null);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /** The frames of an animation, stored back to back as a four-byte length and the image bytes. */
  public static Image[] decodeFrames(final byte[] data) {
    final Vector frames = new Vector();
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    try {
      while (in.available() > 0) {
        // Each frame is a readInt length followed by that many bytes: for example bytes 00 00 00
        // 0A then ten image bytes make one frame. A truncated or undecodable frame ends the loop,
        // and the frames decoded before it are still returned.
        final byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        frames.addElement(Image.createImage(frame, 0, frame.length));
      }
    }
    catch (Exception ex) {
      Client.log("bad animation: " + ex, true);
    }
    final Image[] images = new Image[frames.size()];
    frames.copyInto(images);
    return images;
  }

  public void scheduleRepaint(final int area) {
    // The area argument is not used; every call asks for a repaint of the whole canvas.
    this.repaint();
  }

  /** A page came in or became current: counts it once as shown, then repaints. */
  public void repaintPage() {
    final Page page = this.loader.currentPage;
    // Counts only a loaded page that differs from the last one counted.
    if (page != null && page.loaded && page != this.shownPage) {
      this.shownPage = page;
      Client.pendingCount++;
    }
    this.scheduleRepaint(128);
  }

  /** Sends the usage counts to the gateway in one packet and zeroes them. */
  public void flushCounters() {
    // While offline nothing is sent and pendingCount keeps growing until a flush happens online.
    if (Session.online) {
      final Packet counters = new Packet(Session.COUNTERS);
      counters.addEntry(new Attribute((short)1, Client.pendingCount));
      // Zeroed before the send, so pages shown from here on are counted towards the next flush.
      Client.pendingCount = 0;
      this.session.send(counters, null);
    }
  }

  public void checkTimeouts() {
    this.session.checkTimeout();
  }

  void showLogin() {
    this.stopProgress();
    this.menu = null;
    // currentScreen takes the form's lastIndex, so paint and keyPressed take the form branch
    // unless that value is 48.
    Client.currentScreen = this.form.lastIndex;
    this.scheduleRepaint(Integer.MAX_VALUE);
  }

  void showBrowser() {
    this.stopProgress();
    // 48 is the value paint and keyPressed test for the browser screen.
    Client.currentScreen = 48;
    this.loader.loadHomePage();
    this.scheduleRepaint(Integer.MAX_VALUE);
  }

  /** Shows a message box over the screen: style 2 for an error, 1 for a message. */
  void showBox(final int style, final String text) {
    this.stopProgress();
    final MenuList message = new MenuList(style, this.title, (Image)null);
    message.appendText(text != null ? text : "");
    // Replaces any box already shown; a null text is shown as an empty box.
    this.box = message;
    this.scheduleRepaint(Integer.MAX_VALUE);
  }

  private void stopProgress() {
    // The null check makes a second call do nothing, and dropping the reference lets paint and
    // keyPressed stop treating the progress overlay as shown.
    if (this.progress != null) {
      this.progress.stopThread();
      this.progress = null;
    }
  }

  protected void paint(final Graphics g) {
    // Resets the clip to the whole screen, since earlier drawing may have left a narrower one.
    g.setClip(0, 0, Client.screenWidth, Client.screenHeight);
    if (Client.currentScreen == 48) {
      final Page page = this.loader.currentPage;
      // A page counts as loading while it is not stopped and either its markup or its images are
      // still pending; the page bar is started once when loading begins and stopped and dropped
      // once it ends.
      final boolean loading = page != null && !page.stopped && (!page.loaded || !page.imagesDone);
      if (loading && this.pageBar == null) {
        this.pageBar = new MenuList(this, 5, page.url);
        this.pageBar.startThread();
      }
      else if (!loading && this.pageBar != null) {
        this.pageBar.stopThread();
        this.pageBar = null;
      }
      this.loader.drawPage(g, false);
      if (this.pageBar != null) {
        this.pageBar.drawScreen(g, false);
      }
    }
    else if (this.form != null) {
      this.form.drawForm(g);
    }
    if (this.progress != null) {
      this.progress.drawScreen(g, true);
    }
    if (this.menu != null) {
      this.menu.drawMenu(g, 0, Client.bottomBarHeight);
    }
    if (this.box != null) {
      this.box.drawTextBox(g, 0);
    }
  }

  protected void keyPressed(final int keyCode) {
    int action = 0;
    try {
      // getGameAction may throw for a key code it does not accept; action then stays 0 and only
      // the raw code is tested.
      action = this.getGameAction(keyCode);
    }
    catch (Exception ex) {
    }
    // An open box takes every key: up and down scroll it, and any other key closes it.
    if (this.box != null) {
      if (action == Canvas.UP) {
        this.box.canScrollUp();
      }
      else if (action == Canvas.DOWN) {
        this.box.canScrollDown();
      }
      else {
        this.box = null;
      }
    }
    else if (this.progress != null) {
      // While progress is shown keys are ignored, and this return also skips the repaint at the
      // end.
      return;
    }
    else if (this.menu != null) {
      this.menuKey(keyCode, action);
    }
    else if (Client.currentScreen == 48) {
      this.browserKey(keyCode, action);
    }
    else if (this.form != null) {
      this.formKey(keyCode, action);
    }
    this.scheduleRepaint(Integer.MAX_VALUE);
  }

  private void menuKey(final int keyCode, final int action) {
    if (action == Canvas.UP) {
      this.menu.cursorUp();
    }
    else if (action == Canvas.DOWN) {
      this.menu.cursorDown();
    }
    else if (action == Canvas.LEFT) {
      this.menu.pageUp();
    }
    else if (action == Canvas.RIGHT) {
      this.menu.pageDown();
    }
    else if (action == Canvas.FIRE || keyCode == LEFT_SOFT_KEY) {
      final int choice = this.menu.selectedIndex;
      this.menu = null;
      this.pageOption(choice);
    }
    else if (keyCode == RIGHT_SOFT_KEY) {
      this.menu = null;
    }
  }

  // The page options in the order Page.getOptions gives them.
  private void pageOption(final int choice) {
    // Choices 0 to 3 follow the labels of Page.getOptions: reload, home, back and stop.
    if (choice == 0) {
      this.loader.invalidateCurrent();
    }
    else if (choice == 1) {
      this.loader.loadHomePage();
    }
    else if (choice == 2) {
      this.back();
    }
    else if (choice == 3) {
      this.loader.cancelLoad();
    }
  }

  private void browserKey(final int keyCode, final int action) {
    final Page page = this.loader.currentPage;
    final MenuList document = this.loader.getDocument();
    if (keyCode == RIGHT_SOFT_KEY) {
      // The same loading test as paint: while loading the right soft key stops the load, otherwise
      // it goes back.
      if (page != null && !page.stopped && (!page.loaded || !page.imagesDone)) {
        this.loader.cancelLoad();
      }
      else {
        this.back();
      }
    }
    else if (keyCode == LEFT_SOFT_KEY && page != null) {
      // The menu's title is the current URL; resetScroll runs after the labels are added so the
      // scroll state covers them.
      this.menu = new MenuList(0, this.loader.getCurrentUrl());
      final String[] labels = page.getOptions();
      for (int i = 0; i < labels.length; i++) {
        this.menu.addEntry(labels[i], null);
      }
      this.menu.resetScroll();
    }
    else if (keyCode == Canvas.KEY_STAR) {
      this.loader.invalidateCurrent();
    }
    else if (keyCode == Canvas.KEY_NUM0) {
      this.loader.loadHomePage();
    }
    else if (document != null && action == Canvas.UP) {
      document.selectPrevious();
    }
    else if (document != null && action == Canvas.DOWN) {
      document.selectNext();
    }
    else if (document != null && action == Canvas.FIRE) {
      // Only link rows, type 10, open anything; their detail holds the href, which is resolved
      // against the current page's URL.
      final int index = document.getFirstVisible();
      if (document.getItemType(index) == 10) {
        this.loader.loadPage(MenuList.resolveRelativeUrl(page.url, document.getItemDetail(index)), null, false, true, true);
      }
    }
  }

  /** Opens the page before the current one; a history key of posted data is "P" url " " data. */
  private void back() {
    final String key = this.loader.popHistory();
    if (key != null) {
      final int space = key.indexOf(' ');
      if (key.startsWith("P") && space != -1) {
        this.loader.loadPage(key.substring(1, space), key.substring(space + 1), false, false, true);
      }
      else {
        this.loader.loadPage(key, null, false, false, true);
      }
    }
  }

  private void formKey(final int keyCode, final int action) {
    final int index = this.form.getFirstVisible();
    final int type = this.form.getItemType(index);
    // An open drop-down row (underlined) and the right soft key put back its saved choice and
    // close it; this is tested before up and down, so it takes precedence.
    if (type == 12 && this.form.isItemUnderlined(index) && keyCode == RIGHT_SOFT_KEY) {
      this.form.restoreItemIndex(index);
      this.form.setItemUnderlined(index, false);
    }
    else if (action == Canvas.UP) {
      this.form.selectPrevious();
    }
    else if (action == Canvas.DOWN) {
      this.form.selectNext();
    }
    else if (action != Canvas.FIRE) {
      // Keys other than up, down and FIRE do nothing more on the form.
      return;
    }
    else if (type == 0 || type == 1 || type == 9) {
      this.editIndex = index;
      final String value = this.form.getItemDetail(index);
      // Types 0, 1 and 9 are edited in a TextBox of at most 64 characters, masked for type 1; the
      // canvas is replaced until commandAction puts it back.
      this.editor = new TextBox(this.form.getItemText(index), value != null ? value : "", 64, type == 1 ? TextField.PASSWORD : TextField.ANY);
      this.editor.addCommand(this.okCommand);
      this.editor.addCommand(this.cancelCommand);
      this.editor.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(this.editor);
    }
    else if (type == 6) {
      this.toggle(index);
    }
    else if (type == 12) {
      if (!this.form.isItemUnderlined(index)) {
        // The choice is saved only when the row opens, so a later right soft key can restore it;
        // FIRE on an open row closes it and keeps the current choice.
        this.form.saveItemIndex(index);
      }
      this.form.setItemUnderlined(index, !this.form.isItemUnderlined(index));
    }
    else if (type == 5 && this.form.lastIndex == 15) {
      // Login reads the type 0 row labelled with string 328 and the type 1 row labelled with
      // string 227; the new progress overlay then blocks keys until it is stopped.
      this.session.login(this.formValue(0, 328), this.formValue(1, 227));
      this.progress = new MenuList(this, 3, this.title);
      this.progress.startThread();
    }
  }

  // The value of the form's text row of that type and label string id.
  private String formValue(final int type, final int labelId) {
    // Returns the detail of the first row of that type whose text equals the label, or null if no
    // row matches.
    for (int i = 0; i < this.form.getSize(); i++) {
      if (this.form.getItemType(i) == type && MenuList.getLocalizedString(labelId).equals(this.form.getItemText(i))) {
        return this.form.getItemDetail(i);
      }
    }
    return null;
  }

  /** Toggles a check item; on the login form it also stores and saves its setting. */
  private void toggle(final int index) {
    final boolean checked = !this.form.isItemUnderlined(index);
    this.form.setItemUnderlined(index, checked);
    if (this.form.lastIndex == 15) {
      final String source = this.form.getItemDetail(index);
      // Pairs of label string id and settings key: the row whose detail equals string 252 sets key
      // 8, 27 sets key 5 and 184 sets key 7, each as 1 or 0.
      final int[] settings = { 252, 8, 27, 5, 184, 7 };
      for (int i = 0; i < settings.length; i += 2) {
        if (MenuList.getLocalizedString(settings[i]).equals(source)) {
          Config.config.addEntry(new Attribute((short)settings[i + 1], checked ? 1 : 0));
          // The whole settings packet is written out again after each change.
          Config.save();
        }
      }
    }
  }

  /** The text box's OK hands the edited value back to the form. */
  public void commandAction(final Command command, final Displayable displayable) {
    if (command == this.okCommand) {
      final String value = this.editor.getString();
      final String label = this.form.getItemText(this.editIndex);
      // For the two login fields the form is rebuilt with both values, the edited one taking the
      // new text; any other row only takes the new detail.
      if (label.equals(MenuList.getLocalizedString(328)) || label.equals(MenuList.getLocalizedString(227))) {
        final boolean name = this.form.getItemType(this.editIndex) == 0;
        this.form.updateEntries(name ? value : this.formValue(0, 328), name ? this.formValue(1, 227) : value, null, null, this.form.getFooter());
      }
      else {
        this.form.setItemDetail(this.editIndex, value);
      }
    }
    // Both OK and Cancel drop the editor and put the canvas back; Cancel changes nothing in the
    // form.
    this.editor = null;
    Display.getDisplay(this.midlet).setCurrent(this);
  }
}
