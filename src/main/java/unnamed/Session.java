package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The session with the gateway. Requests are queued and sent, one at a time, by the session's own
 * thread through the one HttpWorker; each answer is handed on by its request id.
 */
public final class Session implements Runnable {
  public static boolean online;
  public static String host;
  public static String port;
  public static String baseUrl;
  public static String lastError;
  public static String onLabel;
  public static String offLabel;
  // Pages and images fetched through the session are cached this long, in milliseconds.
  static final long MAX_AGE = 300000L;
  // The packet that carries the client's usage counts.
  static final short COUNTERS = 300;
  /**
   * The last Session built; the static sendEvent works on this one.
   */
  private static Session current;
  /**
   * Only changed inside send, under that session's requests lock.
   */
  private static short lastRequestId;
  /** True while a request has been written to the socket and not yet answered. */
  public boolean pending;
  long sentAt;
  private final Client client;
  private final HttpWorker worker;
  private final Vector queue = new Vector();
  // Request id to { request packet, PageLoader or null } for every request not yet answered.
  private final Hashtable requests = new Hashtable();

  public Session(final Client client) {
    this.client = client;
    // The newest session replaces any older one for sendEvent.
    Session.current = this;
    this.worker = HttpWorker.getInstance(this);
    // The thread starts in the constructor, and run has no exit of its own.
    new Thread(this).start();
  }

  /** Sends the name and password in the session's first packet. */
  public final void login(final String name, final String password) {
    final Packet request = new Packet((short)200);
    // A null name or password is sent as an empty string, so both entries are always present.
    request.addEntry(new Attribute((short)1, name != null ? name : ""));
    request.addEntry(new Attribute((short)2, password != null ? password : ""));
    this.send(request, null);
  }

  public final void fetch(final int getMode, final String url, final String post, final String echo, final PageLoader loader, final int echoInt) {
    final Packet request = new Packet((short)922);
    request.addEntry(new Attribute((short)2, url));
    if (post != null) {
      request.addEntry(new Attribute((short)3, post));
    }
    request.addEntry(new Attribute((short)4, getMode));
    if (echo != null) {
      request.addEntry(new Attribute((short)5, echo));
    }
    request.addEntry(new Attribute((short)6, echoInt));
    this.send(request, loader);
  }

  public final void fetchImage(final String url, final PageLoader loader) {
    final Packet request = new Packet((short)1005);
    request.addEntry(new Attribute((short)1, url));
    this.send(request, loader);
  }

  final void send(final Packet request, final PageLoader loader) {
    synchronized (this.requests) {
      // Ids wrap from 32767 to -32768. An id comes back after 65536 sends, and put then replaces
      // any request still waiting under it.
      request.requestId = ++Session.lastRequestId;
      this.requests.put(new Short(request.requestId), new Object[] { request, loader });
      this.queue.addElement(request);
      // Wakes run if it is waiting on an empty queue.
      this.requests.notify();
    }
  }

  public final boolean isBusy(final short type) {
    synchronized (this.requests) {
      for (Enumeration e = this.requests.elements(); e.hasMoreElements(); ) {
        // Queued requests and written but unanswered ones count alike.
        if (((Packet)((Object[])e.nextElement())[0]).type == type) {
          return true;
        }
      }
      return false;
    }
  }

  /** Event 206 cancels the download of that page: its answer is dropped when it comes. */
  public static void sendEvent(final String url, final String post, final int event, final long time, final PageLoader loader) {
    if (event != 206 || Session.current == null) {
      return;
    }
    synchronized (Session.current.requests) {
      for (Enumeration e = Session.current.requests.elements(); e.hasMoreElements(); ) {
        final Packet request = (Packet)((Object[])e.nextElement())[0];
        // A null post matches only a request without entry 3; otherwise the posts must be equal.
        if (request.type == 922 && url.equals(request.getString((short)2)) && (post == null ? request.getString((short)3) == null : post.equals(request.getString((short)3)))) {
          // Removed from both: an unsent request never goes out, and a sent one has its answer
          // skipped by dispatch.
          Session.current.requests.remove(new Short(request.requestId));
          Session.current.queue.removeElement(request);
        }
      }
    }
    // The page is stopped even when no request was waiting for it.
    if (loader.currentPage != null && url.equals(loader.currentPage.url)) {
      loader.currentPage.stopLoading();
    }
  }

  public final void run() {
    while (true) {
      Packet request = null;
      synchronized (this.requests) {
        if (this.queue.isEmpty()) {
          try {
            // The one-second limit lets the idle step below run about once a second when nothing
            // is sent.
            this.requests.wait(1000L);
          }
          catch (InterruptedException ex) {
          }
        }
        // Checked again, because the wait may end by timeout with nothing queued.
        if (!this.queue.isEmpty()) {
          request = (Packet)this.queue.elementAt(0);
          this.queue.removeElementAt(0);
        }
      }
      if (request == null) {
        // Idle: a page shown from the cache starts its images and prefetch here.
        if (Session.online && this.client.loader != null) {
          this.advance(this.client.loader);
        }
        continue;
      }
      if (Client.state == 2) {
        // Set before writing, as the answer may come back on the socket at once.
        this.sentAt = System.currentTimeMillis();
        this.pending = true;
      }
      Packet[] answers;
      try {
        // The socket is opened whenever it is not connected.
        if (Client.state == 2 && !this.worker.isConnected()) {
          this.worker.connectSocket(Session.host, Session.port);
        }
        answers = this.worker.handleRequest(request, 2);
      }
      catch (Exception ex) {
        // Any failure counts as no answer, so the request fails below with string 272.
        answers = new Packet[0];
      }
      // Over the socket null means written: HttpWorker.run hands the answer on.
      if (Client.state != 2 || answers != null) {
        this.dispatch(answers);
        // A request that got no answer has failed.
        final Object[] unanswered = this.take(request.requestId);
        if (unanswered != null) {
          this.failed(unanswered, MenuList.getLocalizedString(272));
        }
      }
    }
  }

  private Object[] take(final short requestId) {
    synchronized (this.requests) {
      final Object[] request = (Object[])this.requests.remove(new Short(requestId));
      // This never sets pending; it stays true only while other requests are still waiting.
      this.pending = this.pending && !this.requests.isEmpty();
      return request;
    }
  }

  /**
   * Hands each answer on by type: 0 an error with its text in entry 2, 200 the session id of the
   * first packet, 923 a page, 1005 an image. Answers to requests no longer waited for are dropped;
   * a request that got none fails when its sending ends.
   */
  public final void dispatch(final Packet[] packets) {
    if (packets == null) {
      return;
    }
    for (int i = 0; i < packets.length; i++) {
      final Packet packet = packets[i];
      if (packet == null) {
        continue;
      }
      // An answer whose request was cancelled, timed out or already answered is skipped.
      final Object[] request = this.take(packet.requestId);
      if (request == null) {
        continue;
      }
      if (packet.type == 0) {
        this.failed(request, packet.getString((short)2));
        continue;
      }
      final Packet asked = (Packet)request[0];
      final PageLoader loader = (PageLoader)request[1];
      if (packet.type == 200) {
        HttpWorker.sessionId = packet.getString((short)1);
        Session.online = true;
        this.client.showBrowser();
      }
      else if (packet.type == 923) {
        final Integer status = packet.getInt((short)1);
        // A missing status fails too. For 404 the text is string 272, a space, and 404.
        if (status != null && status.intValue() == 200) {
          // A MAX_AGE of 300000 ms keeps the page cached for five minutes.
          loader.onPageDownloaded(asked.getString((short)2), asked.getString((short)3), packet.getBytes((short)2), Session.MAX_AGE);
          this.advance(loader);
        }
        else {
          this.failed(request, new StringBuffer().append(MenuList.getLocalizedString(272)).append(" ").append(status).toString());
        }
      }
      else if (packet.type == 1005) {
        loader.cacheImage(asked.getString((short)1), Session.MAX_AGE, packet.getBytes((short)1));
        this.advance(loader);
      }
    }
  }

  private void failed(final Object[] request, final String message) {
    final Packet asked = (Packet)request[0];
    final PageLoader loader = (PageLoader)request[1];
    if (asked.type == 1005) {
      // Cached without an image, so the queue moves on to the next one.
      loader.cacheImage(asked.getString((short)1), Session.MAX_AGE, null);
      this.advance(loader);
    }
    else if (asked.type == 922) {
      final Page page = loader.currentPage;
      // Only a failure of the shown page, while it is still loading, stops it and shows the error.
      // A failed prefetch lets the queue go on.
      if (page != null && !page.loaded && asked.getString((short)2).equals(page.url)) {
        page.stopLoading();
        page.setStatus(message);
        this.showError(message);
      }
      else {
        this.advance(loader);
      }
    }
    else if (asked.type == 200) {
      this.showError(message);
    }
  }

  /**
   * Once the current page is in, fetches its next image; when its images are done, fetches the
   * next prefetch url into the cache.
   */
  private void advance(final PageLoader loader) {
    // processQueue runs before each prefetch, so a prefetch starts only once it returns false.
    // Nothing moves while the page is stopped.
    while (loader.currentPage != null && loader.currentPage.loaded && !loader.currentPage.stopped && !loader.processQueue() && loader.prefetchUrls.size() > 0) {
      final String url = (String)loader.prefetchUrls.elementAt(0);
      loader.prefetchUrls.removeElementAt(0);
      loader.loadPage(url, null, true, true, false);
      // A page found in the cache sends nothing, so the next prefetch is taken at once. One that
      // was sent waits for its answer to call advance again.
      if (!loader.cached) {
        return;
      }
    }
  }

  private void clear() {
    synchronized (this.requests) {
      this.requests.clear();
      this.queue.removeAllElements();
      this.pending = false;
    }
  }

  /** Ends the session: offline, no session id, socket closed, back to the login form. */
  public final void finishSession(final boolean notify) {
    Session.online = false;
    HttpWorker.sessionId = null;
    this.worker.closeSocket();
    // Cleared before the login form shows, so no late answer reaches the browser.
    this.clear();
    this.client.showLogin();
    if (notify) {
      this.showMessage(MenuList.getLocalizedString(272));
    }
  }

  /** Reconnects the dropped socket and sends again what was waiting for an answer. */
  public final void retry() {
    try {
      this.worker.closeSocket();
      this.worker.connectSocket(Session.host, Session.port);
      synchronized (this.requests) {
        for (Enumeration e = this.requests.elements(); e.hasMoreElements(); ) {
          final Packet request = (Packet)((Object[])e.nextElement())[0];
          // Images are fetched over HTTP, not the socket.
          if (!this.queue.contains(request) && request.type != 1005 && this.worker.handleRequest(request, 2) != null) {
            throw new Exception();
          }
        }
        // Restarts the timeout for the resent requests.
        this.sentAt = System.currentTimeMillis();
      }
    }
    catch (Exception ex) {
      // Any failure to reconnect or resend ends the session and shows string 272.
      this.finishSession(true);
    }
  }

  /** Ends the wait for a socket request that had no answer within the timeout. */
  final void checkTimeout() {
    // The limit is 30 seconds once online, and 120 before the first packet is answered.
    if (Client.state == 2 && this.pending && System.currentTimeMillis() - this.sentAt > (Session.online ? 30000L : 120000L)) {
      // All waiting requests are dropped, so their late answers are skipped by dispatch.
      this.clear();
      this.worker.finishRequest();
    }
  }

  public final void showError(final String text) {
    this.client.showBox(2, text);
  }

  public final void showMessage(final String text) {
    this.client.showBox(1, text);
  }
}
