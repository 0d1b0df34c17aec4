package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One portal page: its markup tokens laid out as the rows of a form (text, links, images), the
 * queue of its images and its loading state.
 */
public final class Page {
  public String url;
  public String extra;
  public String title;
  public Vector tokens;
  public long expires;
  public boolean loaded;
  public boolean stopped;
  public boolean active;
  public boolean imagesDone;
  public Vector imageQueue = new Vector();
  public MenuList document;
  private final Client client;
  private final PageLoader loader;
  private String status;

  public Page(final Client client, final PageLoader loader, final String url, final String post) {
    this.client = client;
    this.loader = loader;
    this.url = url;
    this.extra = post;
    this.title = url;
    // A placeholder document until setState lays out the tokens.
    this.document = new MenuList(url, 36, "\n", null);
  }

  /**
   * Lays the tokens out: text as wrapped lines, each link as a link row whose detail is its href,
   * each image as an image row whose detail is its url, which is also queued; the page is loaded
   * once the state is Client.readyState.
   */
  public void setState(final int state) {
    final Vector rows = new Vector();
    String text = "";
    String href = null;
    String linkText = "";
    boolean inTitle = false;
    // Cleared first so that laying out again does not queue the same images twice.
    this.imageQueue.removeAllElements();
    for (int i = 0; i < this.tokens.size(); i++) {
      final String token = (String)this.tokens.elementAt(i);
      // Lowercased for matching tags only; attribute values come from the token as written.
      final String tag = token.toLowerCase();
      if (!token.startsWith("<")) {
        // The last text inside the title becomes the title.
        if (inTitle) {
          this.title = token;
        }
        else if (href != null) {
          linkText = linkText.concat(token);
        }
        else {
          // Text tokens are joined with one space.
          text = text.length() > 0 ? new StringBuffer().append(text).append(" ").append(token).toString() : token;
        }
        continue;
      }
      if (tag.startsWith("<title")) {
        inTitle = true;
        continue;
      }
      if (tag.startsWith("</title")) {
        inTitle = false;
        continue;
      }
      // These tags end the current text run, so the text before and after them becomes separate
      // rows.
      if (tag.startsWith("<a ") || tag.startsWith("</a") || tag.startsWith("<img") || tag.startsWith("<br") || tag.startsWith("<p") || tag.startsWith("</p")) {
        addText(rows, text);
        text = "";
      }
      if (tag.startsWith("<a ")) {
        href = attributeValue(token, "href");
        linkText = "";
      }
      else if (tag.startsWith("</a") && href != null) {
        rows.addElement(new Attribute(false, href, 10, linkText.length() > 0 ? linkText : href));
        href = null;
      }
      else if (tag.startsWith("<img")) {
        // An image whose resolved src is null gets no row and is not queued.
        final String src = MenuList.resolveRelativeUrl(this.url, attributeValue(token, "src"));
        if (src != null) {
          final Attribute row = new Attribute(false, src, 15, "");
          // Shows a placeholder until the image is cached; paint swaps it in.
          row.image = MenuList.getCachedImage(131);
          row.align = 17;
          rows.addElement(row);
          this.imageQueue.addElement(src);
        }
      }
    }
    // Flushes the text after the last tag.
    addText(rows, text);
    this.document = new MenuList(this.title, 36, "\n", null);
    for (int i = 0; i < rows.size(); i++) {
      this.document.items.addElement(rows.elementAt(i));
    }
    // A page without images counts as done at once, which ends the loading state in Client.paint.
    this.imagesDone = this.imageQueue.isEmpty();
    this.stopped = false;
    this.loaded = state == Client.readyState;
  }

  private static void addText(final Vector rows, final String text) {
    // Whitespace-only runs make no rows.
    if (text.trim().length() > 0) {
      final Vector lines = new MenuList(null, 36, text, null).items;
      for (int i = 0; i < lines.size(); i++) {
        rows.addElement(lines.elementAt(i));
      }
    }
  }

  // The value of name="value" in a tag, or null.
  private static String attributeValue(final String tag, final String name) {
    final Vector attributes = MenuList.parseAttributes(tag);
    for (int i = 0; i < attributes.size(); i++) {
      final String attribute = (String)attributes.elementAt(i);
      // Only double-quoted values match. The name must be lowercase; the attribute is compared
      // lowercased, so HREF="x" also gives x.
      if (attribute.toLowerCase().startsWith(name + "=\"") && attribute.endsWith("\"")) {
        // Skips the name, "=" and the opening quote: href="/a" gives "/a".
        return attribute.substring(name.length() + 2, attribute.length() - 1);
      }
    }
    return null;
  }

  /** 1 while the page is loading. */
  public int getStatus() {
    return this.loaded ? 0 : 1;
  }

  public void setStatus(final String message) {
    this.status = message;
    this.client.scheduleRepaint(128);
  }

  /** The labels of the page's options menu: reload, home, back and stop. */
  public String[] getOptions() {
    return new String[] { MenuList.getLocalizedString(420), MenuList.getLocalizedString(421), MenuList.getLocalizedString(422), MenuList.getLocalizedString(423) };
  }

  public void refreshPage() {
    // Before tokens arrive there is nothing to lay out, and setState would fail on null tokens.
    if (this.tokens != null) {
      this.setState(Client.readyState);
    }
  }

  public void stopLoading() {
    this.stopped = true;
    this.clearPending();
  }

  public void finishLoad() {
    this.loaded = true;
    this.clearPending();
  }

  public void clearPending() {
    // An empty queue with imagesDone set ends the page bar's loading state.
    this.imageQueue.removeAllElements();
    this.imagesDone = true;
  }

  public void restart() {
    this.refreshPage();
  }

  public void resume() {
    this.active = true;
    this.stopped = false;
  }

  /** Draws the rows with the images that have come in, and the status line if there is one. */
  public void paint(final Graphics g) {
    final Vector rows = this.document.items;
    for (int i = 0; i < rows.size(); i++) {
      final Attribute row = (Attribute)rows.elementAt(i);
      if (row.type == 15) {
        // Checked on every paint, so an image shows as soon as it is cached.
        final Attribute cached = this.loader.getCachedImage(row.detail);
        if (cached != null && cached.image != null) {
          row.image = cached.image;
        }
      }
    }
    this.document.drawForm(g);
    if (this.status != null) {
      g.setClip(0, 0, Client.screenWidth, Client.screenHeight);
      g.setColor(MenuList.getResourceInt(48));
      // Anchor 20 is TOP | LEFT; the status line's top sits on the bottom bar's top edge.
      g.drawString(this.status, 4, Client.screenHeight - Client.bottomBarHeight, 20);
    }
  }
}
