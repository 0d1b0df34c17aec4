/*
 * Carries client requests either over HTTP, when Client.state is 1, or over a raw socket, when it
 * is 2, through a single shared worker made by getInstance. handleRequest turns a request Packet
 * into response Packets: https type-922 requests and types 1001, 1003 and 1005 go through
 * httpRequest on the fetch connection, other state-1 requests go to Session.baseUrl and the reply
 * is split with Packet.parseAll, and in state 2 the request is only written to the socket. Socket
 * replies arrive on this thread in run(), which reads one packet at a time and hands it to
 * session.dispatch. Every HTTP path starts a TimeoutTask timer and ends in cleanup, and status is
 * shared through static fields of Session and Client.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class HttpWorker extends Thread {
  /**
   * Appended to Session.baseUrl for most state-1 requests and sent as the "sid" header while
   * online.
   */
  public static String sessionId;
  private static HttpWorker instance;
  private Session session;
  /**
   * Guards creation and reset of the singleton; assigned in the static block, so it exists before
   * any getInstance call.
   */
  private static Integer instanceLock;
  /**
   * Connection and streams for handleRequest's own HTTP paths; closeHttp closes and clears them.
   */
  private HttpConnection httpConn;
  private InputStream httpIn;
  private OutputStream httpOut;
  /**
   * Bytes of the last POST body sent by handleRequest.
   */
  private byte[] requestBody;
  /**
   * Timer started by httpRequest; cleanup does not cancel it.
   */
  private Timer requestTimer;
  /**
   * Timer started by scheduleTimeout and stopped by cancelTimeout.
   */
  private Timer timeoutTimer;
  /**
   * Connection and streams opened by httpRequest; closeFetch releases them.
   */
  private HttpConnection fetchConn;
  private InputStream fetchIn;
  private OutputStream fetchOut;
  /**
   * Non-null only between connectSocket and closeSocket; run() polls socketIn to decide whether to
   * read or wait.
   */
  private StreamConnection socketConn;
  private InputStream socketIn;
  private OutputStream socketOut;
  /**
   * The packet run() is reading; set to null when the read fails, so it is never dispatched.
   */
  private Packet currentPacket;

  /**
   * Synchronized so it sees the socket fields as set by connectSocket, which holds the same
   * monitor.
   */
  public final synchronized boolean isConnected() {
    return Client.state == 2 && this.socketConn != null;
  }

  /**
   * The next getInstance call builds and starts a new worker.
   */
  public static void resetInstance() {
    synchronized (HttpWorker.instanceLock) {
      HttpWorker.instance = null;
    }
  }

  public final void onTick() {
  }

  /**
   * The thread starts at once, and run() checks Client.state only on entry, so outside socket mode
   * the thread ends straight away and handleRequest runs on its callers' threads.
   */
  private HttpWorker(final Session session) {
    this.session = session;
    this.start();
  }

  /**
   * Runs in the finally of every HTTP exchange, closing both connection sets and stopping the
   * timeout timer.
   */
  private void cleanup() {
    this.closeHttp();
    this.cancelTimeout();
  }

  private void cancelTimeout() {
    if (this.timeoutTimer != null) {
      this.timeoutTimer.cancel();
      this.timeoutTimer = null;
    }
  }

  /**
   * Cancels any earlier timer first, so at most one is pending; the delay is 30 s online and 120 s
   * offline.
   */
  private void scheduleTimeout() {
    this.cancelTimeout();
    this.timeoutTimer = new Timer();
    this.timeoutTimer.schedule(new TimeoutTask(this, 3), Session.online ? 30000L : 120000L);
  }

  public final synchronized void connectSocket(final String host, final String port) {
    final String url = new StringBuffer().append("socket://").append(host).append(":").append(port).toString();
    try {
      this.socketConn = (StreamConnection)Connector.open(url, Connector.READ_WRITE, false);
      this.socketOut = this.socketConn.openOutputStream();
      this.socketIn = this.socketConn.openInputStream();
      Session.host = host;
      Session.port = port;
      this.notify();
    }
    catch (Exception ex) {
      // Only the message text is kept; sneakyThrow lets the checked Exception leave a method that
      // declares none.
      throw sneakyThrow(new Exception(ex.toString()));
    }
  }

  /**
   * Online the session is finished; offline the localized message 274 is shown instead.
   */
  public final void finishRequest() {
    this.closeHttp();
    if (Session.online) {
      this.session.finishSession(true);
      return;
    }
    this.session.showError(MenuList.getLocalizedString(274));
  }

  /**
   * Socket read loop: one packet at a time is read and dispatched. A read failure drops the packet;
   * offline it closes the socket, online it either finishes the session or retries, depending on
   * session.pending.
   */
  public final void run() {
    // Checked once: if the worker is not in socket mode on start, the thread ends.
    if (Client.state != 2) {
      return;
    }
    while (true) {
      if (this.socketIn != null) {
        this.currentPacket = new Packet();
        try {
          // Blocks until a whole packet has been read; readFrom rethrows any failure unchecked, so
          // it lands in this catch.
          this.currentPacket.readFrom(this.socketIn);
        }
        catch (Exception ex) {
          // A packet read only in part is never handed on.
          this.currentPacket = null;
          if (Session.online) {
            if (!this.session.pending) {
              // Adds the read error to Session.lastError, logs it, and clears lastError after
              // finishing the session so the next error starts fresh.
              Client.log(new StringBuffer().append(Session.lastError).append(":D11:RDF:").append(ex.toString()).toString(), false);
              this.session.finishSession(true);
              Session.lastError = null;
            }
            else {
              // The socket stays open here, so the loop reads again at once.
              this.session.retry();
            }
          }
          else {
            // The stream is dead: the next request opens the socket again.
            this.closeSocket();
          }
        }
        if (this.currentPacket != null) {
          try {
            // A failing handler does not stop the loop; the error is reported and the next packet
            // is read.
            this.session.dispatch(new Packet[] { this.currentPacket });
          }
          catch (Exception ex) {
            ex.printStackTrace();
            Session.lastError = new StringBuffer().append(Session.lastError).append(":D9:PR:").append(this.currentPacket.type).append(":EX:").append(ex.toString()).toString();
            // For type 923 the exception message is only shown to the user; every other type is
            // also logged with the localized prefix 319.
            if (this.currentPacket.type != 923) {
              Client.log(Session.lastError, false);
              this.session.showError(new StringBuffer().append(MenuList.getLocalizedString(319)).append(ex.toString()).toString());
            }
            else {
              this.session.showMessage(ex.getMessage());
            }
            Session.lastError = null;
          }
        }
      }
      else {
        synchronized (this) {
          try {
            // Sleeps up to one second, or less if connectSocket calls notify, then checks socketIn
            // again.
            this.wait(1000L);
          }
          catch (Exception ex) {}
        }
      }
    }
  }

  /**
   * Closes input, then output, then the connection; if one close throws, the later ones are
   * skipped, but all three fields are still cleared.
   */
  public final void closeSocket() {
    try {
      if (this.socketIn != null) {
        this.socketIn.close();
      }
      if (this.socketOut != null) {
        this.socketOut.close();
      }
      if (this.socketConn != null) {
        this.socketConn.close();
      }
    }
    catch (Exception ex) {}
    this.socketIn = null;
    this.socketOut = null;
    this.socketConn = null;
  }

  public final void closeFetch() {
    try {
      if (this.fetchIn != null) {
        this.fetchIn.close();
      }
      if (this.fetchOut != null) {
        this.fetchOut.close();
      }
      if (this.fetchConn != null) {
        this.fetchConn.close();
      }
    }
    catch (Exception ex) {}
    finally {
      this.fetchConn = null;
      this.fetchIn = null;
      this.fetchOut = null;
    }
  }

  /**
   * Also closes the fetch set, so cleanup releases every HTTP stream opened by either path.
   */
  public final void closeHttp() {
    try {
      if (this.httpIn != null) {
        this.httpIn.close();
      }
      if (this.httpConn != null) {
        this.httpConn.close();
      }
      if (this.httpOut != null) {
        this.httpOut.close();
      }
    }
    catch (Exception ex) {}
    finally {
      this.httpOut = null;
      this.httpConn = null;
      this.httpIn = null;
    }
    this.closeFetch();
  }

  /**
   * The session argument matters only on the first call; later calls return the existing worker
   * and ignore it.
   */
  public static HttpWorker getInstance(final Session session) {
    synchronized (HttpWorker.instanceLock) {
      if (HttpWorker.instance == null) {
        HttpWorker.instance = new HttpWorker(session);
      }
    }
    return HttpWorker.instance;
  }

  /**
   * The raw body becomes entry 1 of a type-1005 packet with the caller's request id; on any
   * failure null is returned, which handleRequest places in its one-element array.
   */
  private synchronized Packet fetchGet(final short requestId, final String url) {
    Packet downloadResult = new Packet((short)1005);
    final byte[] buffer = this.httpRequest(url, null);
    if (buffer != null) {
      try {
        downloadResult.addEntry(new Attribute((short)1, buffer));
      }
      catch (Exception ex) {
        return null;
      }
      downloadResult.requestId = requestId;
      return downloadResult;
    }
    return null;
  }

  /**
   * The URL is resolved against Session.baseUrl, or Session.host when that is null, and the body
   * is parsed as one serialized Packet; readFrom overwrites the type set here with the one from
   * the body, and only requestId is then replaced by the caller's.
   */
  private synchronized Packet fetchTyped(final short requestId, final String url, final boolean binary) {
    Packet downloadResult = new Packet((short)(binary ? 1004 : 1002));
    final byte[] buffer = this.httpRequest(MenuList.resolveRelativeUrl((Session.baseUrl != null) ? Session.baseUrl : Session.host, url), null);
    if (buffer != null) {
      final ByteArrayInputStream in = new ByteArrayInputStream(buffer);
      try {
        downloadResult.readFrom(in);
      }
      catch (Exception ex) {
        return null;
      }
      downloadResult.requestId = requestId;
      return downloadResult;
    }
    return null;
  }

  /**
   * Walks header indexes from 0 until both key and value are null, keeping every Set-Cookie value
   * with the key matched case-insensitively; headers [Content-Type, Set-Cookie a, Set-Cookie b]
   * store {a, b}, and an empty array is still stored.
   */
  private static void collectCookies(final HttpConnection conn, final String url) throws IOException {
    conn.getHeaderField("Set-Cookie");
    Vector cookies = new Vector(5);
    int idx = 0;
    String key;
    String value;
    do {
      key = conn.getHeaderFieldKey(idx);
      value = conn.getHeaderField(idx);
      if (key != null || value != null) {
        if (key != null && key.equalsIgnoreCase("Set-Cookie")) {
          cookies.addElement(value);
        }
        ++idx;
      }
      else break;
    }
    while (key != null || value != null);
    final String[] cookieArray = new String[cookies.size()];
    cookies.copyInto(cookieArray);
    CookieJar.storeCookies(url, cookieArray);
  }

  /**
   * Cuts text into tag and text pieces: "a <b>c</b> d" gives "a ", "<b>", "c", "</b>", " d", with
   * whitespace kept around inner text. A '>' with no '<' ends the piece before it ("a>b" gives
   * "a>", "b"), an unclosed "<x" is kept whole, and null or blank input gives an empty Vector. The
   * outer loop runs at most once because of its final break.
   */
  public static Vector splitTags(final String html) {
    final Vector tags = new Vector();
    String remaining = html;
    String currentTag = "";
    while (remaining != null) {
      remaining = remaining.trim();
      if (remaining.length() == 0) {
        break;
      }
      if (currentTag.length() > 0) {
        currentTag += " ";
      }
      do {
        final int start = remaining.indexOf("<");
        if (start != -1) {
          currentTag += remaining.substring(0, start);
          if (currentTag.length() > 0) {
            tags.addElement(currentTag);
          }
          currentTag = "<";
          remaining = remaining.substring(start + "<".length());
        }
        final int end = remaining.indexOf(">");
        if (end != -1) {
          currentTag += remaining.substring(0, end + ">".length());
          if (currentTag.length() > 0) {
            tags.addElement(currentTag);
          }
          currentTag = "";
          remaining = remaining.substring(end + ">".length());
        }
      } while (remaining.indexOf("<") != -1 || remaining.indexOf(">") != -1);
      currentTag += remaining;
      break;
    }
    if (currentTag.length() > 0) {
      tags.addElement(currentTag);
    }
    return tags;
  }

  private static void applyHeaders(final HttpConnection conn, final String url, final int cacheMode) throws IOException {
    conn.setRequestProperty(MenuList.getLocalizedString(193), Client.clientVersion);
    conn.setRequestProperty("sw", String.valueOf(Client.screenWidth));
    conn.setRequestProperty("sh", String.valueOf(Client.screenHeight));
    conn.setRequestProperty("cellid", Client.getCellId());
    conn.setRequestProperty("lac", Client.getLac());
    conn.setRequestProperty("mnc", Client.getMnc());
    conn.setRequestProperty("mcc", Client.getMcc());
    conn.setRequestProperty("ver", Client.clientVersion);
    conn.setRequestProperty("lang", Config.config.getString((short)6));
    conn.setRequestProperty("epoch", String.valueOf(System.currentTimeMillis()));
    if (Session.online) {
      conn.setRequestProperty("sid", HttpWorker.sessionId);
    }
    if (Client.userAgent != null) {
      if (Config.config.getString((short)1) != null) {
        conn.setRequestProperty("User-Agent", new StringBuffer().append(Client.userAgent).append(" ").append(Config.config.getString((short)1)).toString());
      }
      else {
        conn.setRequestProperty("User-Agent", Client.userAgent);
      }
    }
    final String cookie = CookieJar.getCookieHeader(url);
    if (cookie != null) {
      conn.setRequestProperty("Cookie", cookie);
    }
    if (cacheMode == 1) {
      conn.setRequestProperty("Pragma", "no-cache");
    }
  }

  /**
   * A GET, or a form POST when body is non-null, to the space-encoded URL, under a 30 s
   * TimeoutTask; any non-200 status or exception gives null, and cleanup always runs. Redirects
   * are not followed here.
   */
  private synchronized byte[] httpRequest(String url, final String body) {
    url = MenuList.encodeSpaces(url);
    try {
      if (this.requestTimer != null) {
        this.requestTimer.cancel();
        this.requestTimer = null;
      }
      this.requestTimer = new Timer();
      this.requestTimer.schedule(new TimeoutTask(this, 2), 30000L);
      this.fetchConn = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
      applyHeaders(this.fetchConn, url, 1);
      if (body != null) {
        this.fetchConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        this.fetchConn.setRequestMethod("POST");
        this.fetchConn.setRequestProperty("Content-Length", Integer.toString(body.length()));
        this.fetchOut = this.fetchConn.openOutputStream();
        this.fetchOut.write(body.getBytes());
      }
      else {
        this.fetchConn.setRequestMethod("GET");
        this.httpOut = this.fetchConn.openOutputStream();
        this.httpOut.flush();
      }
      if (this.fetchConn.getResponseCode() != 200) {
        throw new Exception();
      }
      this.fetchIn = this.fetchConn.openInputStream();
      collectCookies(this.fetchConn, url);
      final String contentLengthHeader = this.fetchConn.getHeaderField("Content-Length");
      // A missing or unparsable Content-Length, such as "abc", leaves 0, so the body is read to
      // end of stream.
      int contentLength = 0;
      if (contentLengthHeader != null) {
        try {
          contentLength = Integer.parseInt(contentLengthHeader);
        }
        catch (Exception ex) {}
      }
      if (contentLength > 0) {
        return readBody(this.fetchIn, contentLength);
      }
      final ByteArrayOutputStream result = new ByteArrayOutputStream();
      int currentByte;
      while ((currentByte = this.fetchIn.read()) != -1) {
        result.write(currentByte);
      }
      return result.toByteArray();
    }
    catch (Exception ex) {
      return null;
    }
    finally {
      this.cleanup();
    }
  }

  /**
   * The checks run in a fixed order: https type 922 in any state, then the fetch types, then type
   * 922 with state 1 and cacheMode 2, then any other state-1 request or null poll, then the socket
   * write. A plain-http 922 request with cacheMode 2 in state 1 takes the third path, which
   * follows redirects.
   */
  public final synchronized Packet[] handleRequest(final Packet request, final int cacheMode) {
    // Entry 2 holds the URL and entry 3 the optional form body; the answer is a type-923 packet
    // with status 200 and the body, or 404.
    if (request != null && request.type == 922 && request.getString((short)2).startsWith("https")) {
      final Packet response = new Packet((short)923);
      final byte[] body = this.httpRequest(request.getString((short)2), request.getString((short)3));
      response.requestId = request.requestId;
      if (body != null) {
        response.addEntry(new Attribute((short)1, 200));
        response.addEntry(new Attribute((short)2, body));
      }
      else {
        response.addEntry(new Attribute((short)1, 404));
      }
      return new Packet[] { response };
    }
    if (request != null && (request.type == 1001 || request.type == 1003)) {
      return new Packet[] { this.fetchTyped(request.requestId, request.getString((short)1), request.type == 1003) };
    }
    if (request != null && request.type == 1005) {
      return new Packet[] { this.fetchGet(request.requestId, request.getString((short)1)) };
    }
    if (request != null && Client.state == 1 && request.type == 922 && cacheMode == 2) {
      final short requestId = request.requestId;
      String url = request.getString((short)2);
      // Entry 4, when present, becomes the cacheMode given to applyHeaders, so 1 adds the no-cache
      // header.
      int getMode = 1;
      if (request.getInt((short)4) != null) {
        getMode = request.getInt((short)4);
      }
      try {
        // Each pass opens a fresh connection; 301 and 302 resolve Location against the current
        // host and go round again, and any other non-200 status returns a type-923 packet carrying
        // only that code.
        while (true) {
          this.cancelTimeout();
          this.scheduleTimeout();
          this.httpConn = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
          applyHeaders(this.httpConn, url, getMode);
          if (request.getString((short)3) != null) {
            this.httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            this.httpConn.setRequestMethod("POST");
            this.requestBody = request.getString((short)3).getBytes();
            this.httpConn.setRequestProperty("Content-Length", Integer.toString(this.requestBody.length));
            this.httpOut = this.httpConn.openOutputStream();
            this.httpOut.write(this.requestBody);
          }
          else {
            this.httpConn.setRequestMethod("GET");
            this.httpOut = this.httpConn.openOutputStream();
            this.httpOut.flush();
          }
          final int responseCode = this.httpConn.getResponseCode();
          if (responseCode != 200) {
            if (responseCode == 302 || responseCode == 301) {
              url = MenuList.resolveRelativeUrl(this.httpConn.getHost(), this.httpConn.getHeaderField("Location"));
              this.httpOut.close();
              this.httpConn.close();
            }
            else {
              final Packet response = new Packet((short)923);
              response.requestId = request.requestId;
              response.addEntry(new Attribute((short)1, responseCode));
              return new Packet[] { response };
            }
          }
          if (responseCode != 200) {
            continue;
          }
          break;
        }
        // The timeout covers only getting the status; reading the body is not timed.
        this.cancelTimeout();
        this.httpIn = this.httpConn.openInputStream();
        collectCookies(this.httpConn, url);
        byte[] resultBody = null;
        final String contentLengthHeader = this.httpConn.getHeaderField("Content-Length");
        // A "0" or missing Content-Length means the body is read until end of stream.
        if (contentLengthHeader != null && !contentLengthHeader.equals("0")) {
          final int contentLength = Integer.parseInt(contentLengthHeader);
          resultBody = readBody(this.httpIn, contentLength);
        }
        else {
          final ByteArrayOutputStream result = new ByteArrayOutputStream();
          int currentByte;
          while ((currentByte = this.httpIn.read()) != -1) {
            result.write(currentByte);
          }
          resultBody = result.toByteArray();
        }
        final Packet response = new Packet((short)923);
        response.requestId = request.requestId;
        if (resultBody != null) {
          response.addEntry(new Attribute((short)1, 200));
          response.addEntry(new Attribute((short)2, resultBody));
          // Entry 5 is copied from the request when present; entry 6 must be present, or the
          // failure lands in the generic catch and an ERR02 packet is returned.
          if (request.getBytes((short)5) != null) {
            response.addEntry(new Attribute((short)5, request.getString((short)5)));
          }
          response.addEntry(new Attribute((short)6, request.getInt((short)6).intValue()));
        }
        else {
          response.addEntry(new Attribute((short)1, 404));
        }
        return new Packet[] { response };
      }
      catch (ConnectionNotFoundException ex) {
        final Packet response = new Packet((short)0);
        response.requestId = requestId;
        response.addEntry(new Attribute((short)2, new StringBuffer().append("ERR01: ").append(MenuList.getLocalizedString(272)).append(" url:").append(url).toString()));
        return new Packet[] { response };
      }
      catch (SecurityException ex) {
        final Packet response = new Packet((short)0);
        response.requestId = requestId;
        response.addEntry(new Attribute((short)2, new StringBuffer().append(MenuList.getLocalizedString(376)).append(" :").append(ex.getMessage()).toString()));
        return new Packet[] { response };
      }
      catch (Exception ex) {
        ex.printStackTrace();
        final Packet response = new Packet((short)0);
        response.requestId = requestId;
        response.addEntry(new Attribute((short)2, new StringBuffer().append("ERR02: ").append(MenuList.getLocalizedString(272)).append(" :").append(ex.getMessage()).append(" url:").append(url).toString()));
        return new Packet[] { response };
      }
      finally {
        this.cleanup();
      }
    }
    // The fields are cleared first so cleanup sees only what this request opens; a null request is
    // a poll and gets request id -1.
    if (Client.state == 1) {
      this.httpConn = null;
      this.httpIn = null;
      this.httpOut = null;
      short requestId;
      if (request != null) {
        requestId = request.requestId;
      }
      else {
        requestId = -1;
      }
      try {
        this.scheduleTimeout();
        String url = Session.baseUrl;
        // The session id is appended unless it is null or the request type is 200, 100, 2 or 904;
        // baseUrl "u/" with id "s" gives "u/s".
        if ((request == null || request.type != 200 && request.type != 100 && request.type != 2 && request.type != 904) && HttpWorker.sessionId != null) {
          url = new StringBuffer().append(url).append(HttpWorker.sessionId).toString();
        }
        this.httpConn = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
        applyHeaders(this.httpConn, url, 1);
        if (request != null) {
          // The body is the serialized request packet, sent with content type image/gif.
          this.httpConn.setRequestProperty("Content-Type", "image/gif");
          this.httpConn.setRequestMethod("POST");
          this.requestBody = request.toBytes();
          this.httpConn.setRequestProperty("Content-Length", Integer.toString(this.requestBody.length));
          this.httpOut = this.httpConn.openOutputStream();
          this.httpOut.write(this.requestBody);
        }
        else {
          this.httpConn.setRequestMethod("GET");
          this.httpOut = this.httpConn.openOutputStream();
          this.httpOut.flush();
        }
        if (this.httpConn.getResponseCode() != 200) {
          // Thrown here, caught below, and sent back as an ERR06 packet that carries this text.
          throw new Exception(new StringBuffer().append("ERR03: ").append(this.httpConn.getRequestMethod()).append(":Response Code: ").append(this.httpConn.getResponseCode()).append(" ").append(request != null ? request.getString((short)3) : "").toString());
        }
        this.httpIn = this.httpConn.openInputStream();
        final String contentLengthHeader = this.httpConn.getHeaderField("Content-Length");
        // parseAll returns null for an empty body, and so does this method then.
        if (contentLengthHeader == null || contentLengthHeader.equals("0")) {
          final ByteArrayOutputStream result = new ByteArrayOutputStream();
          int currentByte;
          while ((currentByte = this.httpIn.read()) != -1) {
            result.write(currentByte);
          }
          return Packet.parseAll(result.toByteArray());
        }
        final int contentLength = Integer.parseInt(contentLengthHeader);
        return Packet.parseAll(readBody(this.httpIn, contentLength));
      }
      catch (ConnectionNotFoundException ex) {
        ex.printStackTrace();
        final Packet response = new Packet((short)0);
        response.requestId = requestId;
        response.addEntry(new Attribute((short)2, new StringBuffer().append("ERR04: ").append(MenuList.getLocalizedString(272)).toString()));
        return new Packet[] { response };
      }
      catch (SecurityException ex) {
        ex.printStackTrace();
        final Packet response = new Packet((short)0);
        response.requestId = requestId;
        response.addEntry(new Attribute((short)2, new StringBuffer().append("ERR05: ").append(MenuList.getLocalizedString(376)).append(" :").append(ex.getMessage()).toString()));
        return new Packet[] { response };
      }
      catch (Exception ex) {
        ex.printStackTrace();
        final Packet response = new Packet((short)0);
        response.requestId = requestId;
        response.addEntry(new Attribute((short)2, new StringBuffer().append("ERR06: ").append(MenuList.getLocalizedString(272)).append(" :").append(ex.getMessage()).toString()));
        return new Packet[] { response };
      }
      finally {
        this.cleanup();
      }
    }
    if (Client.state == 2) {
      try {
        // A null request or no open socket throws here and yields a type-0 packet without a
        // request id; on success null is returned, as the reply arrives later through run().
        request.writeTo(this.socketOut);
      }
      catch (Exception ex) {
        final Packet response = new Packet((short)0);
        response.addEntry(new Attribute((short)2, MenuList.getLocalizedString(272)));
        return new Packet[] { response };
      }
    }
    // Also reached when Client.state is neither 1 nor 2.
    return null;
  }

  // Reads exactly length bytes, growing the buffer only as data arrives.
  private static byte[] readBody(final InputStream in, final int length) throws IOException {
    // A short stream ends in EOFException; each caller turns it into null or an error packet.
    if (length < 0) {
      throw new IOException("Invalid Content-Length: " + length);
    }
    final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
    final byte[] chunk = new byte[4096];
    int left = length;
    while (left > 0) {
      final int n = in.read(chunk, 0, Math.min(left, chunk.length));
      if (n == -1) {
        throw new EOFException();
      }
      out.write(chunk, 0, n);
      left -= n;
    }
    return out.toByteArray();
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast is erased at run time, so the original throwable propagates unchanged; the return
    // type lets callers write "throw sneakyThrow(...)".
    throw (T) thrown;
  }

  static {
    HttpWorker.instanceLock = new Integer(0);
  }
}
