/*
 * Stand-in for the chat server: HTTPS POST /v1 on this machine, with a self-signed RSA certificate
 * that the running JDK's keytool makes at start, naming only DNS:localhost. It prints its port and
 * the pin of that certificate (SHA-256 of the leaf's DER bytes, URL-safe Base64) and sends each
 * request body back as the reply; an empty body gets 400.
 * Run: java stubs/cove/chat/Server.java [port]
 */
package cove.chat;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
  private final HttpsServer http;
  final String pin;

  Server(int port) throws Exception {
    File store = new File(Files.createTempDirectory("cove").toFile(), "server.p12");
    char[] password = "changeit".toCharArray();
    Process keytool = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
        "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
    if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, password);
    }
    pin = Base64.getUrlEncoder().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("server").getEncoded()));
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.setHttpsConfigurator(new HttpsConfigurator(context));
    http.createContext("/v1", exchange -> {
      byte[] request = exchange.getRequestBody().readAllBytes();
      // The reply is the request itself; an empty request is refused.
      exchange.sendResponseHeaders(request.length == 0 ? 400 : 200, request.length == 0 ? -1 : request.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(request);
      }
    });
    http.start();
  }

  int port() {
    return http.getAddress().getPort();
  }

  void stop() {
    http.stop(0);
  }

  public static void main(String[] args) throws Exception {
    Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
    System.out.println("port " + server.port() + " pin " + server.pin);
  }
}
