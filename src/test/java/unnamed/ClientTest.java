/*
 * Drives the Client through key codes and commands after a single start. It covers the login form
 * and its text editors, a check item saved to Config, the message box, the progress animation, and
 * the focus and scroll rules of MenuList. Every test shares one client and its form. No method
 * order is fixed, so the form tests first walk the focus to the row they need. The two helpers
 * find a row by detail text or by item type and give -1 when no row matches.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start and the screens, driven by the keys as the Client routes them. */
public class ClientTest {
  static Client client;

  @BeforeClass
  public static void startClient() throws Exception {
    client = Host.start(1);
  }

  static void press(final int gameAction) {
    client.keyPressed(client.getKeyCode(gameAction));
  }

  static int rowWithDetail(final MenuList form, final String detail) {
    for (int i = 0; i < form.getSize(); i++) {
      if (detail.equals(form.getItemDetail(i))) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void startReachesTheLoginForm() {
    // Screen 15 is the login form. After one paint, the pixel read sits in the middle of the top
    // row.
    assertEquals(15, Client.currentScreen);
    assertEquals("#328", client.form.getItemText(1));
    final Image screen = Image.createImage(Client.screenWidth, Client.screenHeight);
    client.paint(screen.getGraphics());
    final int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, Client.screenWidth / 2, 0, 1, 1);
    // getRGB returns ARGB, so the mask drops alpha before the colour is compared.
    assertEquals("title band in the theme colour", 0x6fa8dc, pixel[0] & 0xffffff);
  }

  @Test
  public void formEditingHandsValuesBackAndMovesTheFocus() throws Exception {
    // Walks the focus to row 1 with the keys before FIRE opens its editor.
    while (client.form.getFirstVisible() != 1) {
      press(client.form.getFirstVisible() < 1 ? Canvas.DOWN : Canvas.UP);
    }
    press(Canvas.FIRE);
    final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    // The text box appears on the Display later, so the test waits for it before typing.
    Host.waitFor("the text box", () -> display.getCurrent() instanceof TextBox);
    final TextBox editor = (TextBox)display.getCurrent();
    editor.setString("alice");
    client.commandAction(client.okCommand, editor);
    assertEquals("alice", client.form.getItemDetail(1));
    // After OK, the focus moves to the next empty field, the password row, whose type is 1.
    assertEquals("focus moves to the empty password", 1, client.form.getItemType(client.form.getFirstVisible()));
    Host.waitFor("the client back", () -> display.getCurrent() == client);
    press(Canvas.FIRE);
    Host.waitFor("the password box", () -> display.getCurrent() instanceof TextBox && display.getCurrent() != editor);
    ((TextBox)display.getCurrent()).setString("pw");
    client.commandAction(client.okCommand, display.getCurrent());
    // The password lands in row 4 and the name stays in row 1. The focus then moves to the submit
    // row, type 5.
    assertEquals("pw", client.form.getItemDetail(4));
    assertEquals("alice", client.form.getItemDetail(1));
    assertEquals("focus on the submit row", 5, client.form.getItemType(client.form.getFirstVisible()));
    Host.waitFor("the client back", () -> display.getCurrent() == client);
  }

  @Test
  public void checkItemToggleIsSavedAndReadBack() {
    final int row = rowWithDetail(client.form, "#252");
    while (client.form.getFirstVisible() != row) {
      press(client.form.getFirstVisible() < row ? Canvas.DOWN : Canvas.UP);
    }
    // Config entry 8 holds the toggle as 0 or 1. Config.load reads back what was saved, so each
    // check proves that FIRE saved the toggle. The second FIRE restores the value the test found.
    final int before = Config.config.getInt((short)8).intValue();
    press(Canvas.FIRE);
    assertEquals(before == 0, client.form.isItemUnderlined(row));
    Config.load();
    assertEquals(1 - before, Config.config.getInt((short)8).intValue());
    press(Canvas.FIRE);
    Config.load();
    assertEquals(before, Config.config.getInt((short)8).intValue());
  }

  @Test
  public void messageBoxWrapsScrollsAndClosesOnAKey() {
    final StringBuffer text = new StringBuffer();
    for (int i = 0; i < 60; i++) {
      text.append("word").append(i).append(' ');
    }
    client.session.showError(text.toString());
    final MenuList box = client.box;
    // 60 words wrap into more rows than bottomUp, the number of rows the box shows, so DOWN can
    // scroll by one. UP at the top stays at 0, and FIRE closes the box and returns to screen 15.
    assertTrue("wrapped into more lines than it shows", box.items.size() > box.bottomUp);
    assertEquals(0, box.getFirstVisible());
    press(Canvas.DOWN);
    assertEquals(1, box.getFirstVisible());
    press(Canvas.UP);
    press(Canvas.UP);
    assertEquals(0, box.getFirstVisible());
    client.box.drawTextBox(Image.createImage(Client.screenWidth, Client.screenHeight).getGraphics(), 0);
    press(Canvas.FIRE);
    assertNull(client.box);
    assertEquals(15, Client.currentScreen);
  }

  @Test
  public void progressAnimationStepsAndStops() throws Exception {
    final MenuList box = new MenuList(client, 3, "wait");
    final Image screen = Image.createImage(Client.screenWidth, Client.screenHeight);
    // The animation frame is kept in topY. One drawScreen call with true advances it by one.
    final int frame = box.topY;
    box.drawScreen(screen.getGraphics(), true);
    assertEquals(frame + 1, box.topY);
    final MenuList bar = new MenuList(client, 5, "page");
    // Four draws step topY through 28 to 31 and leave it at 32. The fifth draw wraps it back and
    // steps it to 29.
    for (int i = 0; i < 4; i++) {
      bar.drawScreen(screen.getGraphics(), false);
    }
    assertEquals("four frames, 28 to 31, then back", 32, bar.topY);
    bar.drawScreen(screen.getGraphics(), false);
    assertEquals(29, bar.topY);
  }

  @Test
  public void popupMenuWrapsAtBothEndsAndPages() {
    final MenuList menu = new MenuList(0, "menu");
    for (int i = 0; i < 20; i++) {
      menu.addEntry("entry" + i, null);
    }
    // The list has 20 entries. cursorUp from the first one wraps to 19 and cursorDown wraps back
    // to 0. The first pageDown lands on row itemHeight-1, and pageUp stops at 0.
    menu.resetScroll();
    menu.cursorUp();
    assertEquals(19, menu.selectedIndex);
    menu.cursorDown();
    assertEquals(0, menu.selectedIndex);
    menu.pageDown();
    assertEquals(menu.itemHeight - 1, menu.selectedIndex);
    menu.pageDown();
    assertTrue(menu.selectedIndex > menu.itemHeight - 1);
    menu.pageUp();
    menu.pageUp();
    menu.pageUp();
    assertEquals(0, menu.selectedIndex);
    menu.insertEntryAt(1, 5, "inserted", (byte)0, null, null, false, null, false);
    assertEquals("inserted", menu.getItemLabel(1));
  }

  @Test
  public void focusSkipsLabelsSpacersAndCheckItemContinuations() {
    // Walks selectNext up to the submit row. No step may land on a label (type 2) or a spacer
    // (type 4).
    final MenuList form = new MenuList("form", 15, null, null);
    final int submit = rowWithType(form, 5, 0);
    while (form.getFirstVisible() < submit) {
      form.selectNext();
      final int type = form.getItemType(form.getFirstVisible());
      assertTrue("never on a label or spacer", type != 2 && type != 4);
    }
    form.selectNext();
    assertEquals("past the spacer to the link", 10, form.getItemType(form.getFirstVisible()));
    // Puts a long text into string 290 so the check item's label wraps. It builds the form, then
    // puts the saved entry back at once so later screens see the usual text.
    final Attribute original = Client.strings.getEntry((short)290);
    final StringBuffer text = new StringBuffer();
    for (int i = 0; i < 30; i++) {
      text.append("wrapped ");
    }
    Client.strings.addEntry(new Attribute((short)290, text.toString()));
    final MenuList wrapped = new MenuList("wrapped", 57, "x", new Vector());
    Client.strings.addEntry(original);
    // The wrapped rows after the check item are label rows. selectNext jumps over them to submit,
    // and selectPrevious comes back to the check row.
    final int check = rowWithType(wrapped, 6, 0);
    assertEquals("continued on label rows", 2, wrapped.getItemType(check + 1));
    while (wrapped.getFirstVisible() != check) {
      wrapped.selectNext();
    }
    wrapped.selectNext();
    assertEquals("over the continuation to the submit row", 5, wrapped.getItemType(wrapped.getFirstVisible()));
    wrapped.selectPrevious();
    assertEquals(check, wrapped.getFirstVisible());
  }

  static int rowWithType(final MenuList form, final int type, final int from) {
    for (int i = from; i < form.getSize(); i++) {
      if (form.getItemType(i) == type) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void openDropDownClampsItsChoice() {
    final Vector choices = new Vector();
    choices.addElement(new Option("one", 1, 7, 0));
    final MenuList form = new MenuList("drop", 57, "x", choices, null, null, null);
    final int drop = rowWithType(form, 12, 0);
    while (form.getFirstVisible() != drop) {
      form.selectNext();
    }
    // Saving the index and underlining the row opens the drop-down. While it is open, the keys
    // move selectedSub over its three choices and stop at each end. The third choice carries key
    // "7" from the Option.
    form.saveItemIndex(drop);
    form.setItemUnderlined(drop, true);
    for (int i = 0; i < 5; i++) {
      form.selectNext();
    }
    final Attribute row = (Attribute)form.items.elementAt(drop);
    assertEquals("stays on the last of three choices", 2, row.selectedSub);
    assertEquals("7", ((Attribute)row.subItems.elementAt(2)).key);
    for (int i = 0; i < 5; i++) {
      form.selectPrevious();
    }
    assertEquals(0, row.selectedSub);
    // After one more step, restoreItemIndex brings selectedSub back to the saved 0.
    form.selectNext();
    form.restoreItemIndex(drop);
    assertEquals(0, row.selectedSub);
  }
}
