// Stand-in for the geo-IP service, which can't be had here. GET /json answers the caller's address
// as query, with the country, countryCode and city that a range table (a CSV data file: first
// address, last address, country, country code, city) gives for it; an address outside the table,
// or not IPv4, gets null fields.
// Run: GeoIpServer PORT RANGES_CSV
package com.example.phoenixnet.host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class GeoIpServer {
  private final List<String[]> ranges;
  private final HttpServer server;

  private GeoIpServer(int port, Path rangesFile) throws IOException {
    ranges = Files.readAllLines(rangesFile).stream()
        .filter(line -> !line.isBlank() && !line.startsWith("#"))
        .map(line -> line.split(",", -1))
        .collect(Collectors.toList());
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/json", this::lookup);
    server.start();
  }

  /** Starts on loopback; port 0 takes a free one. */
  public static GeoIpServer start(int port, Path rangesFile) throws IOException {
    return new GeoIpServer(port, rangesFile);
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  private void lookup(HttpExchange exchange) throws IOException {
    InetAddress caller = exchange.getRemoteAddress().getAddress();
    JsonObject answer = new JsonObject();
    answer.addProperty("query", caller.getHostAddress());
    if (caller instanceof Inet4Address) {
      long address = toNumber(caller.getHostAddress());
      for (String[] range : ranges) {
        if (toNumber(range[0]) <= address && address <= toNumber(range[1])) {
          answer.addProperty("country", range[2]);
          answer.addProperty("countryCode", range[3]);
          answer.addProperty("city", range[4]);
          break;
        }
      }
    }
    VpnApiServer.reply(exchange, 200, answer);
  }

  private static long toNumber(String dotted) {
    long number = 0;
    for (String part : dotted.trim().split("\\.")) {
      number = number * 256 + Integer.parseInt(part);
    }
    return number;
  }

  public static void main(String[] args) throws IOException {
    GeoIpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("Geo-IP stand-in at " + server.url());
  }
}
