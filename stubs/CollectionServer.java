/*
 * Stand-in for the collection server that PageTracker posts its page views to: that server
 * can't be reached from here. It listens on a loopback port, takes the form POST at /mag/,
 * records each hit's fields in order, prints them and answers 200 with the hit's number.
 * Runs on its own (java stubs/CollectionServer.java PORT) or in-process from tests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CollectionServer {

   private final HttpServer server;
   private final BlockingQueue<Map<String, String>> hits = new LinkedBlockingQueue<>();
   private int count = 0;

   public CollectionServer(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/mag/", this::handle);
      server.start();
   }

   // the address to point the setting pagetracker.address at
   public String address() {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/mag/";
   }

   // the next hit that arrives, or null when none does within the time limit
   public Map<String, String> nextHit(long seconds) throws InterruptedException {
      return hits.poll(seconds, TimeUnit.SECONDS);
   }

   public void stop() {
      server.stop(0);
   }

   private void handle(HttpExchange exchange) throws IOException {
      if (!"POST".equals(exchange.getRequestMethod())) {
         exchange.sendResponseHeaders(405, -1);
         exchange.close();
         return;
      }
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<String, String> hit = new LinkedHashMap<>();
      for (String pair : body.split("&")) {
         if (pair.isEmpty()) {
            continue;
         }
         int eq = pair.indexOf('=');
         String name = eq < 0 ? pair : pair.substring(0, eq);
         String value = eq < 0 ? "" : pair.substring(eq + 1);
         hit.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
      int number;
      synchronized (this) {
         number = ++count;
      }
      StringBuilder printed = new StringBuilder("hit " + number + "\n");
      hit.forEach((name, value) -> printed.append("  ").append(name).append(": ").append(value).append('\n'));
      System.out.print(printed);
      hits.add(hit);

      byte[] reply = ("OK hit " + number + " (" + hit.size() + " fields)\n").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(reply);
      }
   }

   public static void main(String[] args) throws IOException {
      CollectionServer server = new CollectionServer(Integer.parseInt(args[0]));
      System.out.println("collection server stand-in at " + server.address());
   }
}
