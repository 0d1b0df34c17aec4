package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The portal browser on screen 48, against the portal stand-in, driven by the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
  static final String PORTAL = "http://www.portal.example/";
  static final String HOME = PORTAL + "sites/c=world&v=midlet&a=new_home";
  static Client client;
  static PageLoader loader;

  /**
   * Fills in the name and password, then presses FIRE on the login form. It waits for the portal
   * home page, so the tests run online with that page loaded.
   */
  @BeforeClass
  public static void logIn() throws Exception {
    client = Host.start(1);
    loader = client.loader;
    client.form.updateEntries("dave", "secret", null, null, null);
    client.keyPressed(client.getKeyCode(Canvas.FIRE));
    waitUntilDone("Portal home");
  }

  /**
   * The page must be loaded with this title and its images must be done. No prefetch url may be
   * left, and Session.isBusy((short)922) must find no unanswered page request. Prefetched pages
   * count too, so a background download still holds the wait.
   */
  static void waitUntilDone(final String title) throws Exception {
    Host.waitFor(title, () -> loader.currentPage != null && loader.currentPage.loaded && title.equals(loader.currentPage.title)
        && loader.currentPage.imagesDone && loader.prefetchUrls.isEmpty() && !client.session.isBusy((short)922));
  }

  static void press(final int gameAction) {
    client.keyPressed(client.getKeyCode(gameAction));
  }

  // Moves the focus to the link with that text through the keys, then opens it.
  static void open(final String link) {
    // The link must be in the document, because the search stops only when it finds a match.
    final MenuList document = loader.getDocument();
    int target = 0;
    while (!link.equals(document.getItemText(target))) {
      target++;
    }
    // Each key press moves the focus one row toward the target. The 20 presses cap the walk, so a
    // row the focus cannot reach ends the loop instead of hanging it.
    for (int i = 0; i < 20 && document.getFirstVisible() != target; i++) {
      press(document.getFirstVisible() < target ? Canvas.DOWN : Canvas.UP);
    }
    press(Canvas.FIRE);
  }

  /**
   * The trailing space in the prefix keeps a path from also matching a longer path that begins
   * with the same text.
   */
  static int requests(final String path) {
    int n = 0;
    for (String line : Host.gateway.lines) {
      n += line.startsWith("POST " + PORTAL + path + " ") ? 1 : 0;
    }
    return n;
  }

  @Test
  public void a_linkOpensAPageAndBackReturns() throws Exception {
    open("About");
    waitUntilDone("About");
    assertEquals(PORTAL + "about.html", loader.currentPage.url);
    // Key code -7 steps back, and the history holds one step again once the home page is shown.
    client.keyPressed(-7);
    waitUntilDone("Portal home");
    assertEquals(1, loader.history.size());
  }

  @Test
  public void b_imagesAreFetchedCachedAndDrawn() {
    // This relies on test a having left the home page, whose logo the cache holds at 40 pixels
    // wide.
    final Attribute logo = loader.getCachedImage(PORTAL + "logo.png");
    assertEquals(40, logo.image.getWidth());
    // Paints once before the rows are read. The image row, type 15, must hold the very Image
    // object from the cache, which is why the check uses assertSame.
    client.paint(Image.createImage(Client.screenWidth, Client.screenHeight).getGraphics());
    final int row = ClientTest.rowWithType(loader.getDocument(), 15, 0);
    assertSame(logo.image, ((Attribute)loader.getDocument().items.elementAt(row)).image);
  }

  @Test
  public void c_theCookieComesBack() {
    // The jar must hold the visit cookie for the portal, and at least one logged POST to the
    // portal must have carried it back in its Cookie header.
    assertTrue(CookieJar.getCookieHeader(PORTAL + "logo.png").indexOf("visit=") != -1);
    boolean returned = false;
    for (String line : Host.gateway.lines) {
      returned |= line.startsWith("POST " + PORTAL) && line.indexOf("Cookie: visit=") != -1;
    }
    assertTrue(returned);
  }

  @Test
  public void d_prefetchedPageOpensFromTheCacheUntilItExpires() throws Exception {
    // The home page's prefetch cached news.html with one POST, so opening the link must add no
    // second request.
    assertEquals("prefetched once", 1, requests("news.html"));
    open("News");
    waitUntilDone("News");
    assertEquals("opened from the cache", 1, requests("news.html"));
    // Setting expires just before now makes the cached copy stale, so loading it again goes to the
    // gateway and the count rises to 2.
    loader.currentPage.expires = System.currentTimeMillis() - 1;
    loader.loadHomePage();
    loader.loadPage(PORTAL + "news.html", null, false, true, true);
    waitUntilDone("News");
    assertEquals("fetched again once expired", 2, requests("news.html"));
  }

  @Test
  public void e_reloadAddsNoHistoryStep() throws Exception {
    final int steps = loader.history.size();
    final String title = loader.currentPage.title;
    // KEY_STAR reloads the page. Two reloads in a row must leave the number of history steps
    // unchanged.
    client.keyPressed(Canvas.KEY_STAR);
    waitUntilDone(title);
    client.keyPressed(Canvas.KEY_STAR);
    waitUntilDone(title);
    assertEquals(steps, loader.history.size());
  }

  @Test
  public void f_postedDataHasAPageKeyOfItsOwn() throws Exception {
    // A posted load keys its history entry as "P", then the url, a space and the post data. The
    // same url without data therefore gets an entry of its own.
    loader.loadPage(PORTAL + "about.html", "q=1", false, true, true);
    waitUntilDone("About");
    assertEquals("P" + PORTAL + "about.html q=1", loader.history.lastElement());
    loader.loadPage(PORTAL + "about.html", null, false, true, true);
    waitUntilDone("About");
    assertNull(loader.currentPage.extra);
    // From home, the first back step reaches the plain About page and the second reaches the
    // posted one, whose extra comes back as "q=1".
    loader.loadHomePage();
    client.keyPressed(-7);
    waitUntilDone("About");
    client.keyPressed(-7);
    waitUntilDone("About");
    assertEquals("back to the posted page", "q=1", loader.currentPage.extra);
  }

  @Test
  public void fb_cancelStopsADownloadOrJustTheImagesAfter() throws Exception {
    // The ServerSocket on a free port accepts the connection but never answers, which keeps the
    // download open while back is pressed.
    try (ServerSocket silent = new ServerSocket(0)) {
      final String slow = "http://localhost:" + silent.getLocalPort() + "/slow";
      loader.loadPage(slow, null, false, true, true);
      final Socket held = silent.accept();
      assertTrue(client.session.isBusy((short)922));
      // Back during a download stops the page, and the matching page request is dropped from the
      // Session's table at once.
      client.keyPressed(-7);
      assertTrue(loader.currentPage.stopped);
      assertFalse("the download is dropped", client.session.isBusy((short)922));
      held.close();
    }
    client.keyPressed(-7);
    waitUntilDone("About");
    // Queues one image and one prefetch url by hand on an already loaded page. cancelLoad must
    // stop the page, keep it loaded, empty both queues and open no box.
    loader.currentPage.imageQueue.addElement(PORTAL + "news.png");
    loader.prefetchUrls.addElement(PORTAL + "news.html");
    loader.cancelLoad();
    assertTrue(loader.currentPage.stopped);
    assertTrue(loader.currentPage.loaded);
    assertTrue(loader.currentPage.imageQueue.isEmpty());
    assertTrue(loader.prefetchUrls.isEmpty());
    assertNull(client.box);
  }

  @Test
  public void g_missingPageShowsAnErrorAndStops() throws Exception {
    // Session.failed builds the error text from localized string 272, a space and the status, so a
    // 404 answer gives this box. It then stops the loading page.
    loader.loadPage(PORTAL + "missing.html", null, false, true, true);
    Host.waitFor("the error box", () -> client.box != null);
    assertEquals("#272 404", client.box.items.elementAt(0));
    assertTrue(loader.currentPage.stopped);
    // The first back closes the error box. The second leaves the failed page and returns to About.
    client.keyPressed(-7);
    assertNull(client.box);
    client.keyPressed(-7);
    assertEquals(PORTAL + "about.html", loader.currentPage.url);
  }

  @Test
  public void h_cacheKeepsTheHundredMostRecent() {
    // Swaps in a temporary page and caches 101 empty images, urls ending 0 to 100, queued on that
    // page, then puts the current page back at the end. After processQueue the oldest entry is
    // still there. One more entry trims url 0 first and keeps url 1.
    final Page page = new Page(client, loader, PORTAL + "many", null);
    final Page current = loader.currentPage;
    loader.currentPage = page;
    for (int i = 0; i <= 100; i++) {
      loader.cacheImage(PORTAL + i, -1, null);
      page.imageQueue.addElement(PORTAL + i);
    }
    loader.processQueue();
    assertNotNull(loader.getCachedImage(PORTAL + 0));
    loader.cacheImage(PORTAL + "last", -1, null);
    assertNull("the oldest is trimmed", loader.getCachedImage(PORTAL + 0));
    assertNotNull(loader.getCachedImage(PORTAL + 1));
    loader.currentPage = current;
  }
}
