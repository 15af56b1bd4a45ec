/*
 * Sends a JSON request as an HTTPS POST to /v1 and returns the reply body as a string. The TLS
 * peer is accepted only when the SHA-256 digest of its leaf certificate equals a pin given in
 * URL-safe Base64. post splits an optional endpoint from the server name and falls back to the
 * server when the endpoint attempt throws an IOException. send builds and runs one connection,
 * with limits on host, port, body and reply size. factory builds one socket factory per pin and
 * keeps it in a small shared cache guarded by the class lock.
 */
package cove.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class Transport {
  /**
   * Maps a pin string to its socket factory and is read and written only inside the synchronized
   * factory method.
   */
  private static final Map<String, SSLSocketFactory> cache = new LinkedHashMap<>();

  /**
   * Returns the cached factory for this pin or builds a new one; a pin that does not decode to
   * exactly 32 bytes throws CertificateException before anything is cached.
   */
  private static synchronized SSLSocketFactory factory(String pin) throws Exception {
    SSLSocketFactory got = cache.get(pin);
    if (got != null) return got;
    byte[] pinned = Base64.getUrlDecoder().decode(pin);
    if (pinned.length != 32) throw new CertificateException();
    // Trusts only a server whose leaf certificate hashes to the pinned SHA-256 value.
    X509TrustManager trust = new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
        throw new CertificateException("Unsupported client certificate");
      }

      public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException();
        // An expired or not-yet-valid leaf fails before the digest check, and only chain[0] is
        // examined.
        chain[0].checkValidity();
        try {
          // The digest covers the whole DER-encoded leaf certificate, not just its key.
          if (!MessageDigest.isEqual(
              MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()),
              pinned)) throw new CertificateException("Unexpected server");
        } catch (NoSuchAlgorithmException e) {
          throw new CertificateException(e);
        }
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[]{trust}, null);
    // With eight pins cached, the whole map is emptied before adding, so a ninth distinct pin
    // clears all eight and becomes the only entry.
    if (cache.size() >= 8) cache.clear();
    SSLSocketFactory next = context.getSocketFactory();
    cache.put(pin, next);
    return next;
  }

  public static String post(String host, int port, String pin, String request) throws Exception {
    // Either "server" or "server|endpoint": the endpoint is tried first, then the server directly.
    String[] parts = host.split("\\|", -1);
    if (parts.length == 1) return send(host, host, port, pin, request);
    // A limit of -1 keeps empty fields, so "a|b|c" yields three parts and is rejected, while an
    // empty endpoint part is left for send to reject.
    if (parts.length != 2 || !parts[0].matches("[A-Za-z0-9.-]{1,152}"))
      throw new IllegalArgumentException();
    try {
      return send(parts[1], parts[0], port, pin, request);
    } catch (IOException direct) {
      return send(parts[0], parts[0], port, pin, request);
    }
  }

  private static String send(String endpoint, String server, int port, String pin, String request) throws Exception {
    // Only letters, digits, dots and hyphens are allowed, up to 152 characters, which keeps a "|"
    // or a path out of the URL.
    if (!endpoint.matches("[A-Za-z0-9.-]{1,152}") || port < 1 || port > 65535)
      throw new IllegalArgumentException();
    URL url = new URL("https", endpoint, port, "/v1");
    // NO_PROXY makes the connection go straight to the endpoint, ignoring any system proxy
    // settings.
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
    connection.setSSLSocketFactory(factory(pin));
    // When dialling the server itself, the default hostname verifier applies.
    if (!endpoint.equalsIgnoreCase(server)) {
      // The pinned certificate must also name the real server (DNS or IP entry).
      connection.setHostnameVerifier((name, session) -> {
        try {
          if (!endpoint.equalsIgnoreCase(name)) return false;
          X509Certificate leaf = (X509Certificate) session.getPeerCertificates()[0];
          leaf.checkValidity();
          if (!MessageDigest.isEqual(
              MessageDigest.getInstance("SHA-256").digest(leaf.getEncoded()),
              Base64.getUrlDecoder().decode(pin))) return false;
          for (List<?> subjectName : leaf.getSubjectAlternativeNames()) {
            // Type 2 is a DNS name and 7 an IP address; the second element holds the name as a
            // string.
            int kind = ((Number) subjectName.get(0)).intValue();
            if ((kind == 2 || kind == 7)
                && server.equalsIgnoreCase(String.valueOf(subjectName.get(1)))) return true;
          }
          return false;
        } catch (Exception e) {
          // Any failure rejects the host, including a null list from getSubjectAlternativeNames,
          // which makes the loop throw.
          return false;
        }
      });
    }
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    // An endpoint attempt gets 3.5 s to connect instead of 6 s, so a failing endpoint hands over
    // to the direct attempt sooner.
    connection.setConnectTimeout(endpoint.equals(server) ? 6000 : 3500);
    connection.setReadTimeout(9000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    byte[] body = request.getBytes(StandardCharsets.UTF_8);
    // The limit counts UTF-8 bytes, not characters.
    if (body.length > 270000) throw new IOException("Request too long");
    connection.setFixedLengthStreamingMode(body.length);
    try {
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      // Any non-200 status, including an unfollowed redirect, becomes an IOException.
      if (connection.getResponseCode() != 200) throw new IOException("Server unavailable");
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        byte[] buffer = new byte[8192];
        while ((c = in.read(buffer)) != -1) {
          // The check runs before each write, so the buffer never exceeds 2,600,000 bytes, and a
          // reply of exactly that size is accepted.
          if (out.size() + c > 2600000) throw new IOException("Reply too long");
          out.write(buffer, 0, c);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
    } finally {
      // Runs on every path, including errors.
      connection.disconnect();
    }
  }
}
