package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the client's gateway and for the portal web server, which this project cannot have.
 * One HTTP port, on this machine only, takes the session's packets POSTed under /gateway/ and
 * serves the portal's pages and images from a folder, both to plain requests and as an HTTP proxy;
 * one TCP port carries packets both ways on one connection. Packets: marker byte 2, type, request
 * id, payload length, then each entry as id, length and data, all big-endian.
 *
 * Usage: java stubs/gateway/Gateway.java PORTAL_FOLDER [HTTP_PORT [SOCKET_PORT]]
 */
public final class Gateway {
  private final File portal;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final AtomicInteger visits = new AtomicInteger();
  private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
  /** Every line logged, for a test to read. */
  public final List<String> lines = new CopyOnWriteArrayList<>();
  private HttpServer http;
  private ServerSocket socket;

  public Gateway(File portal) {
    this.portal = portal;
  }

  public static void main(String[] args) throws IOException {
    Gateway gateway = new Gateway(new File(args[0]));
    gateway.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? Integer.parseInt(args[2]) : 8081);
  }

  public void start(int httpPort, int socketPort) throws IOException {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
    http.createContext("/", this::handle);
    http.start();
    socket = new ServerSocket(socketPort, 50, loopback);
    Thread acceptor = new Thread(this::accept, "gateway-socket");
    acceptor.setDaemon(true);
    acceptor.start();
    log("gateway on http://localhost:" + httpPort + "/gateway/ and socket localhost:" + socketPort + ", portal from " + portal);
  }

  public void stop() throws IOException {
    http.stop(0);
    socket.close();
    dropConnections();
  }

  /** Closes the open socket connections, as a gateway that goes away does. */
  public void dropConnections() throws IOException {
    for (Socket connection : connections) {
      connection.close();
    }
  }

  private void log(String line) {
    lines.add(line);
    System.out.println("[gateway] " + line);
  }

  private void handle(HttpExchange exchange) throws IOException {
    URI uri = exchange.getRequestURI();
    byte[] body = exchange.getRequestBody().readAllBytes();
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    log(exchange.getRequestMethod() + " " + uri + " Cookie: " + cookie);
    byte[] answer;
    int status = 200;
    if (uri.getPath().startsWith("/gateway/")) {
      String sessionId = uri.getPath().substring("/gateway/".length());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (Packet request : Packet.parseAll(body)) {
        answer(request, sessionId.isEmpty() ? null : sessionId).writeTo(out);
      }
      answer = out.toByteArray();
    }
    else {
      answer = readPortal(uri.getPath());
      if (answer == null) {
        status = 404;
        answer = new byte[0];
      }
      else {
        exchange.getResponseHeaders().add("Set-Cookie", "visit=" + visits.incrementAndGet() + "; path=/");
      }
    }
    exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  private void accept() {
    while (!socket.isClosed()) {
      try {
        Socket connection = socket.accept();
        connections.add(connection);
        Thread reader = new Thread(() -> serve(connection), "gateway-connection");
        reader.setDaemon(true);
        reader.start();
      }
      catch (IOException ex) {
        return;
      }
    }
  }

  // On a socket the connection itself carries the session once the first packet has opened it.
  private void serve(Socket connection) {
    String sessionId = null;
    try (Socket open = connection) {
      DataInputStream in = new DataInputStream(open.getInputStream());
      OutputStream out = open.getOutputStream();
      while (true) {
        Packet request = Packet.readFrom(in);
        log("socket packet " + request.type);
        Packet answer = answer(request, sessionId);
        if (answer.type == 200) {
          sessionId = answer.getString(1);
        }
        answer.writeTo(out);
        out.flush();
      }
    }
    catch (IOException ex) {
      log("socket closed: " + ex);
    }
    connections.remove(connection);
  }

  /** Types 200, 100, 2 and 904 need no session; the others need one the gateway opened. */
  Packet answer(Packet request, String sessionId) {
    Packet answer = new Packet(request.type, request.requestId);
    boolean open = request.type == 200 || request.type == 100 || request.type == 2 || request.type == 904;
    if (!open && (sessionId == null || !sessions.contains(sessionId))) {
      return answer.error("no session");
    }
    switch (request.type) {
      case 200: {
        String name = request.getString(1);
        String password = request.getString(2);
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
          return answer.error("name and password are both needed");
        }
        String id = Long.toHexString(System.nanoTime());
        sessions.add(id);
        log("login " + name + ", session " + id);
        return answer.put(1, id.getBytes(StandardCharsets.UTF_8));
      }
      case 922: {
        String url = request.getString(2);
        byte[] page = readPortal(URI.create(url.replace(" ", "%20")).getPath());
        answer = new Packet((short)923, request.requestId);
        answer.put(1, Packet.intBytes(page != null ? 200 : 404));
        if (page != null) {
          answer.put(2, page);
        }
        if (request.entries.containsKey(5)) {
          answer.put(5, request.entries.get(5));
        }
        return answer.put(6, request.entries.getOrDefault(6, Packet.intBytes(0)));
      }
      case 300:
        log("pages shown: " + request.getInt(1));
        return answer;
      default:
        return answer.error("unknown request " + request.type);
    }
  }

  private byte[] readPortal(String path) {
    File file = new File(portal, path);
    try {
      if (path.contains("..") || !file.isFile()) {
        return null;
      }
      return Files.readAllBytes(file.toPath());
    }
    catch (IOException ex) {
      return null;
    }
  }

  /** A packet of the gateway protocol. */
  public static final class Packet {
    public final short type;
    public final short requestId;
    public final Map<Integer, byte[]> entries = new LinkedHashMap<>();

    public Packet(short type, short requestId) {
      this.type = type;
      this.requestId = requestId;
    }

    public Packet put(int id, byte[] data) {
      entries.put(id, data);
      return this;
    }

    Packet error(String text) {
      Packet error = new Packet((short)0, requestId);
      return error.put(2, text.getBytes(StandardCharsets.UTF_8));
    }

    public String getString(int id) {
      byte[] data = entries.get(id);
      return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public Integer getInt(int id) {
      byte[] data = entries.get(id);
      return data == null ? null : (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
    }

    static byte[] intBytes(int value) {
      return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value };
    }

    public void writeTo(OutputStream stream) throws IOException {
      DataOutputStream out = new DataOutputStream(stream);
      int length = 0;
      for (byte[] data : entries.values()) {
        length += 6 + data.length;
      }
      out.write(2);
      out.writeShort(type);
      out.writeShort(requestId);
      out.writeInt(length);
      for (Map.Entry<Integer, byte[]> entry : entries.entrySet()) {
        out.writeShort(entry.getKey());
        out.writeInt(entry.getValue().length);
        out.write(entry.getValue());
      }
    }

    public static Packet readFrom(DataInputStream in) throws IOException {
      if (in.readByte() != 2) {
        throw new IOException("not a packet");
      }
      Packet packet = new Packet(in.readShort(), in.readShort());
      int remaining = in.readInt();
      while (remaining > 0) {
        int id = in.readShort();
        int length = in.readInt();
        if (length < 0 || length > remaining - 6) {
          throw new IOException("bad entry length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        packet.put(id, data);
        remaining -= 6 + length;
      }
      return packet;
    }

    public static List<Packet> parseAll(byte[] bytes) throws IOException {
      List<Packet> packets = new ArrayList<>();
      DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
      try {
        while (true) {
          packets.add(readFrom(in));
        }
      }
      catch (EOFException end) {
        return packets;
      }
    }
  }
}
