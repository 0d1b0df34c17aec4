/*
 * Runs one client in socket mode against the Gateway's TCP port, in name order, with shared static
 * state. Tests log in with login(). They then close the gateway's connections, or point
 * Session.port at a local ServerSocket, to see how the client reacts. A drop while a request is
 * pending reconnects without a new login, while a drop when idle ends the session with box #272. A
 * send time far in the past ends the session through checkTimeouts, and a packet cut short is not
 * handed on. The gateway's "socket packet" and "socket closed" log lines show what crossed the
 * connection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Gateway;

/** The session over the socket against the gateway stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocketSessionTest {
  static Client client;

  @BeforeClass
  public static void startClient() throws Exception {
    client = Host.start(2);
  }

  /**
   * Clears any old box first, so a later wait for a box sees only a new one. FIRE is pressed with
   * the form as it stands after start. The second wait lets images, prefetch and any type 922
   * request finish, so the state each test checks next is not still being changed by page loads.
   */
  static void login() throws Exception {
    client.box = null;
    client.form.updateEntries("carol", "secret", null, null, null);
    client.keyPressed(client.getKeyCode(Canvas.FIRE));
    Host.waitFor("the home page", () -> client.loader.getDocument() != null && Session.online);
    Host.waitFor("its images and prefetch", () -> client.loader.currentPage.imagesDone && client.loader.prefetchUrls.isEmpty()
        && !client.session.isBusy((short)922));
  }

  @Test
  public void a_loginOverTheSocketLoadsHomeThroughTheGateway() throws Exception {
    // Checked before the first login.
    assertEquals(2, Client.state);
    login();
    assertTrue(HttpWorker.getInstance(null).isConnected());
    // The gateway logs "socket packet" with the type of every packet it reads on a connection.
    // These lines show that the login (200) and the page request (922) travelled over TCP.
    assertTrue(Host.gateway.lines.contains("socket packet 200"));
    assertTrue("the page came as 922 through the gateway", Host.gateway.lines.contains("socket packet 922"));
    assertEquals("Portal home", client.loader.currentPage.title);
  }

  @Test
  public void b_dropWhileARequestIsPendingRetriesIt() throws Exception {
    final Session session = client.session;
    // Login packets are counted before the drop; an equal count afterwards shows the reconnect did
    // not log in again. Setting pending makes the session look as if a request is waiting for its
    // answer.
    final int connections = count("socket packet 200");
    final int before = Host.gateway.lines.size();
    session.pending = true;
    Host.gateway.dropConnections();
    // Only log lines written after the drop are searched, so an older "socket closed" line cannot
    // end the wait early.
    Host.waitFor("the drop", () -> Host.gateway.lines.stream().skip(before).anyMatch(line -> line.startsWith("socket closed")));
    Thread.sleep(300);
    assertTrue("connected again", HttpWorker.getInstance(null).isConnected());
    assertTrue("still online", Session.online);
    assertEquals(48, Client.currentScreen);
    assertEquals(connections, count("socket packet 200"));
    // Cleared so the drop in the next test finds the session idle.
    session.pending = false;
  }

  @Test
  public void c_dropWhileIdleEndsTheSession() throws Exception {
    Host.gateway.dropConnections();
    Host.waitFor("the login form", () -> Client.currentScreen == 15 && client.box != null);
    assertFalse(Session.online);
    assertNull(HttpWorker.sessionId);
    assertFalse(HttpWorker.getInstance(null).isConnected());
    assertEquals("#272", client.box.items.elementAt(0));
  }

  @Test
  public void d_unansweredSocketRequestTimesOut() throws Exception {
    // Logs in again, since test c ended the session. A send time 31000 ms back with pending set
    // lets a single checkTimeouts call find the request overdue.
    login();
    client.session.pending = true;
    client.session.sentAt = System.currentTimeMillis() - 31000;
    client.checkTimeouts();
    assertFalse(Session.online);
    assertEquals(15, Client.currentScreen);
    assertFalse(client.session.pending);
  }

  @Test
  public void e_deadSocketWhileOfflineIsClosed() throws Exception {
    final HttpWorker worker = HttpWorker.getInstance(null);
    try (ServerSocket peer = new ServerSocket(0)) {
      // The peer accepts and closes at once, so the worker's connection reaches end of stream and
      // must notice it and close.
      worker.connectSocket("localhost", Integer.toString(peer.getLocalPort()));
      peer.accept().close();
      Host.waitFor("the socket closed", () -> !worker.isConnected());
    }
    // Points the client back at the gateway's socket port for the tests after this one.
    Session.port = Integer.toString(Host.socketPort);
  }

  @Test
  public void f_packetReadInPartIsNotHandedOn() throws Exception {
    // After the drop, the client reconnects to the peer set in Session.port, because pending is
    // set. The peer reads the login packet and replies with only a 9-byte header: marker 2, type
    // 200, the same request id and a payload length of 20. It then closes the connection before
    // any payload arrives.
    login();
    final String sessionId = HttpWorker.sessionId;
    try (ServerSocket peer = new ServerSocket(0)) {
      Session.port = Integer.toString(peer.getLocalPort());
      client.session.pending = true;
      Host.gateway.dropConnections();
      final Socket first = peer.accept();
      final Packet login = new Packet((short)200);
      login.addEntry(new Attribute((short)1, "carol"));
      client.session.send(login, null);
      final Gateway.Packet sent = Gateway.Packet.readFrom(new DataInputStream(first.getInputStream()));
      final DataOutputStream out = new DataOutputStream(first.getOutputStream());
      out.write(2);
      out.writeShort(200);
      out.writeShort(sent.requestId);
      out.writeInt(20);
      first.close();
      // The client connects again and resends the request with the same request id. Since the cut
      // packet was not used, the session id is unchanged and type 200 still counts as busy.
      final Socket second = peer.accept();
      assertEquals("sent again", sent.requestId, Gateway.Packet.readFrom(new DataInputStream(second.getInputStream())).requestId);
      Thread.sleep(300);
      assertEquals(sessionId, HttpWorker.sessionId);
      assertTrue("still waiting for its answer", client.session.isBusy((short)200));
      second.close();
    }
  }

  /**
   * Counts log lines equal to the whole given line, not ones that only start with it.
   */
  static int count(final String line) {
    int n = 0;
    for (String logged : Host.gateway.lines) {
      n += logged.equals(line) ? 1 : 0;
    }
    return n;
  }
}
