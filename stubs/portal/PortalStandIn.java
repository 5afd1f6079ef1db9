/*
 * Stand-in for the portal that the sample tests open (https://portal.testsite.example/): a home page
 * with a "Technical Experts" link to a page of .d-flex elements, each holding a .btn. It serves over
 * HTTPS with a self-signed certificate made by keytool at start, on the port given as its argument.
 * The browser reaches it through the host rule MAP portal.testsite.example 127.0.0.1:<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStandIn
{
  private static final char[] PASSWORD = "portal".toCharArray();

  public static void main(String[] args) throws Exception
  {
    File keyStoreFile = new File(Files.createTempDirectory("portal").toFile(), "portal.p12");
    keyStoreFile.getParentFile().deleteOnExit();
    keyStoreFile.deleteOnExit();
    String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    // Self-signed and valid for 2 days, unlike a public site's CA-issued certificate; browsers
    // accept it only because certificate errors are ignored.
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=portal.testsite.example", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
    if (process.waitFor() != 0)
    {
      throw new IOException("keytool failed");
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream fis = new FileInputStream(keyStoreFile))
    {
      keyStore.load(fis, PASSWORD);
    }
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, PASSWORD);
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    server.createContext("/", exchange -> respond(exchange, "Portal", "<a href=\"/technical-experts\">Technical Experts</a>"));
    server.createContext("/technical-experts", exchange -> respond(exchange, "Technical Experts",
      "<div><div class=\"d-flex\"><a class=\"btn\" href=\"/contact\">Contact expert 1</a></div>"
      + "<div class=\"d-flex\"><a class=\"btn\" href=\"/contact\">Contact expert 2</a></div></div>"));
    server.createContext("/contact", exchange -> respond(exchange, "Contact", "<p>Thank you.</p>"));
    server.start();
    System.out.println("Portal stand-in listening on https://127.0.0.1:" + args[0] + "/");
  }

  private static void respond(HttpExchange exchange, String title, String content) throws IOException
  {
    byte[] page = ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    exchange.sendResponseHeaders(200, page.length);
    exchange.getResponseBody().write(page);
    exchange.close();
  }
}
