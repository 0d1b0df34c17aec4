/*
 * Drives one client in HTTP mode through the order a user meets: a refused login, an offline
 * timeout, a successful login and packets with and without the session id. It then covers the
 * periodic count report, a fetch that times out and a timeout that ends the session. Methods run
 * in name order and share the static client and worker, so each test starts from what the previous
 * one left. For example, a leaves the form shown with no box, and d, e and g depend on the login
 * made in c. The worker is the HttpWorker instance fetched after the client has started.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The session over HTTP against the gateway stand-in, in the order a user meets it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
  static Client client;
  static HttpWorker worker;

  @BeforeClass
  public static void startClient() throws Exception {
    client = Host.start(1);
    worker = HttpWorker.getInstance(null);
  }

  /**
   * Fills in name and password, then presses DOWN until the first visible form item has item type
   * 5, and presses FIRE on it.
   */
  static void submit(final String name, final String password) {
    client.form.updateEntries(name, password, null, null, null);
    while (client.form.getItemType(client.form.getFirstVisible()) != 5) {
      client.keyPressed(client.getKeyCode(Canvas.DOWN));
    }
    client.keyPressed(client.getKeyCode(Canvas.FIRE));
  }

  @Test
  public void a_errorAnswerShowsTheErrorBoxAndKeepsTheForm() throws Exception {
    // An empty password makes the gateway answer with an error packet whose text begins "name and
    // password". The box is cleared afterwards so a later wait for a box only sees a new one.
    submit("alice", "");
    Host.waitFor("the error box", () -> client.box != null);
    assertEquals("error style", 2, client.box.topY);
    assertTrue(client.box.items.elementAt(0).toString().startsWith("name and password"));
    assertNull(client.progress);
    assertEquals(15, Client.currentScreen);
    assertFalse(Session.online);
    client.box = null;
  }

  @Test
  public void b_timeoutWhileOfflineShowsError274() {
    // Runs the task on this thread and checks at once, so the box must already be set when run
    // returns.
    new TimeoutTask(worker, 3).run();
    assertEquals("#274", client.box.items.elementAt(0));
    client.box = null;
  }

  @Test
  public void c_loginOverHttpOpensThePortalHomePage() throws Exception {
    // This time the gateway accepts and returns a session id, and the test waits for the loader to
    // hold a document.
    submit("alice", "secret");
    Host.waitFor("the home page", () -> client.loader.getDocument() != null);
    assertTrue(Session.online);
    assertNotNull(HttpWorker.sessionId);
    assertEquals(48, Client.currentScreen);
    assertEquals("Portal home", client.loader.currentPage.title);
  }

  @Test
  public void d_sessionIdGoesOnTheUrlExceptForFirstPacketTypes() {
    // The counters packet is answered with its own type while the real session id is used. With a
    // session id the gateway never opened, it comes back as type 0, the gateway's error packet. A
    // login packet of type 200 needs no session.
    final Packet counters = new Packet(Session.COUNTERS);
    counters.addEntry(new Attribute((short)1, 3));
    assertEquals("accepted under the session", Session.COUNTERS, worker.handleRequest(counters, 2)[0].type);
    final String id = HttpWorker.sessionId;
    HttpWorker.sessionId = "unknown";
    assertEquals("refused without it", 0, worker.handleRequest(counters, 2)[0].type);
    final Packet login = new Packet((short)200);
    login.addEntry(new Attribute((short)1, "bob"));
    login.addEntry(new Attribute((short)2, "pw"));
    assertEquals(200, worker.handleRequest(login, 2)[0].type);
    // The request line is second to last because the gateway logs the request first and then its
    // "login bob" line. The expected line shows the login POSTed to /gateway/ with nothing after
    // the slash and an empty Cookie header.
    assertEquals("POST /gateway/ Cookie: ", Host.gateway.lines.get(Host.gateway.lines.size() - 2));
    // Puts the real session id back so the tests after this one still run under the session.
    HttpWorker.sessionId = id;
  }

  @Test
  public void e_periodicTaskSendsTheCountsOnceAndZeroesThem() throws Exception {
    // run zeroes the count on this thread. The gateway logs "pages shown" from entry 1 of the
    // packet after it arrives, which is why only the log line is awaited.
    Client.pendingCount = 2;
    new PeriodicTask(client).run();
    assertEquals(0, Client.pendingCount);
    Host.waitFor("the counts", () -> Host.gateway.lines.contains("pages shown: 2"));
  }

  @Test
  public void f_fetchTimeoutAbortsTheFetchConnection() throws Exception {
    // This server accepts but never answers, so the fetch thread stays blocked on it. accept
    // returns once the fetch has connected, and the 200 ms sleep gives it time to send and start
    // waiting before the timeout task runs. The one-element array carries the answer out of the
    // lambda.
    try (ServerSocket silent = new ServerSocket(0)) {
      final Packet[][] answer = new Packet[1][];
      final Thread fetch = new Thread(() -> {
        final Packet image = new Packet((short)1005);
        image.addEntry(new Attribute((short)1, "http://localhost:" + silent.getLocalPort() + "/x.png"));
        answer[0] = worker.handleRequest(image, 2);
      });
      fetch.start();
      final Socket accepted = silent.accept();
      Thread.sleep(200);
      new TimeoutTask(worker, 2).run();
      fetch.join(5000);
      assertFalse(fetch.isAlive());
      assertNull("a failed fetch answers nothing", answer[0][0]);
      accepted.close();
    }
  }

  @Test
  public void g_timeoutWhileOnlineEndsTheSession() throws Exception {
    // The same timeout kind as test b, but now online: it ends the session, clears the session id
    // and shows a plain message box on screen 15.
    new TimeoutTask(worker, 3).run();
    assertFalse(Session.online);
    assertNull(HttpWorker.sessionId);
    assertEquals(15, Client.currentScreen);
    assertEquals("a plain message", 1, client.box.topY);
  }
}
