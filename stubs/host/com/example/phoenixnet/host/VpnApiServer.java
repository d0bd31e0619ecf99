// Stand-in for the VPN API server, which can't be had here. POST /api/validate-hardware takes a
// ValidationRequest. The issued access IDs come from a data file, one a line. The first request for
// an issued ID binds it to that hardware ID and issues a token; the same pair gets the same token
// again, another hardware ID gets 403, and an ID never issued gets status "error" with a message.
// Run: VpnApiServer PORT ACCESS_IDS_FILE
package com.example.phoenixnet.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class VpnApiServer {
  private static final Gson GSON = new Gson();

  private final Set<String> issuedIds;
  private final Map<String, String> boundHardware = new HashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final HttpServer server;

  private VpnApiServer(int port, Path accessIdsFile) throws IOException {
    issuedIds = Files.readAllLines(accessIdsFile).stream()
        .map(String::trim)
        .filter(line -> !line.isEmpty() && !line.startsWith("#"))
        .collect(Collectors.toSet());
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/validate-hardware", this::validate);
    server.start();
  }

  /** Starts on loopback; port 0 takes a free one. */
  public static VpnApiServer start(int port, Path accessIdsFile) throws IOException {
    return new VpnApiServer(port, accessIdsFile);
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void validate(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      reply(exchange, 405, error("Método não permitido."));
      return;
    }
    String accessId;
    String hwId;
    try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
      JsonObject request = GSON.fromJson(body, JsonObject.class);
      accessId = request.get("accessId").getAsString();
      hwId = request.get("hwId").getAsString();
    } catch (RuntimeException e) {
      reply(exchange, 400, error("Requisição inválida."));
      return;
    }
    if (!issuedIds.contains(accessId)) {
      reply(exchange, 200, error("ID de acesso não encontrado."));
      return;
    }
    String token;
    synchronized (this) {
      String bound = boundHardware.putIfAbsent(accessId, hwId);
      if (bound != null && !bound.equals(hwId)) {
        reply(exchange, 403, error("Hardware não confere com o ID de acesso."));
        return;
      }
      token = tokens.computeIfAbsent(accessId, id -> UUID.randomUUID().toString().replace("-", ""));
    }
    JsonObject answer = new JsonObject();
    answer.addProperty("status", "success");
    answer.addProperty("token", token);
    reply(exchange, 200, answer);
  }

  private static JsonObject error(String message) {
    JsonObject answer = new JsonObject();
    answer.addProperty("status", "error");
    answer.addProperty("message", message);
    return answer;
  }

  static void reply(HttpExchange exchange, int code, JsonObject answer) throws IOException {
    byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    VpnApiServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("VPN API stand-in at " + server.url());
  }
}
