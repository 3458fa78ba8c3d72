// REPLACEMENT of the app's backend, which can't be had here: a small working server for the two
// calls the app makes. PUT {base}/device registers the device's push token and opens its session;
// DELETE {base}/device/session ends the session. Both name the device by X-Device-Id and carry
// X-Device-Info. State is kept in memory per device id.
// Run alone: java stubs/backend/com/allara/stubs/DeviceBackend.java [port]   (binds 127.0.0.1)
package com.allara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceBackend implements AutoCloseable {
  private static final Pattern FCM_TOKEN = Pattern.compile("\"fcm_token\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  /** Push token per device id. */
  public final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** Open sessions: device id to the X-Device-Info it registered with. */
  public final Map<String, String> sessions = new ConcurrentHashMap<>();
  /** Cookie header of the last session delete per device id. */
  public final Map<String, String> deleteCookies = new ConcurrentHashMap<>();

  private final HttpServer server;

  public DeviceBackend(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    String deviceId = exchange.getRequestHeaders().getFirst("X-Device-Id");
    String deviceInfo = exchange.getRequestHeaders().getFirst("X-Device-Info");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (!path.equals("/device") && !path.equals("/device/session")) {
      respond(exchange, 404, "{\"error\":\"not_found\"}");
    } else if (deviceId == null || deviceId.isBlank() || deviceInfo == null) {
      respond(exchange, 400, "{\"error\":\"device_headers_required\"}");
    } else if (path.equals("/device") && method.equals("PUT")) {
      Matcher token = FCM_TOKEN.matcher(body);
      if (!token.find() || token.group(1).isBlank()) {
        respond(exchange, 400, "{\"error\":\"fcm_token_required\"}");
        return;
      }
      tokens.put(deviceId, token.group(1));
      sessions.put(deviceId, deviceInfo);
      respond(exchange, 200, "{\"status\":\"registered\"}");
    } else if (path.equals("/device/session") && method.equals("DELETE")) {
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      deleteCookies.put(deviceId, cookie == null ? "" : cookie);
      boolean ended = sessions.remove(deviceId) != null;
      respond(exchange, ended ? 200 : 404, ended ? "{\"status\":\"deleted\"}" : "{\"error\":\"no_session\"}");
    } else {
      respond(exchange, 405, "{\"error\":\"method_not_allowed\"}");
    }
  }

  private static void respond(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    DeviceBackend backend = new DeviceBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Device backend replacement on " + backend.baseUrl());
  }
}
