/*
 * Stand-in for the browser drivers (chromedriver, geckodriver, msedgedriver), run by the launchers
 * beside it. It starts Debian's /usr/bin/chromedriver on a free port and forwards every WebDriver
 * request and answer; a new session is made a headless Chrome session, so the Chrome, Edge and
 * Firefox drivers all run on Chromium. The environment variable WEBDRIVER_STANDIN_HOST_RULES, when
 * set, is handed to Chromium as --host-resolver-rules.
 */

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class WebDriverStandIn
{
  private static final HttpClient httpClient = HttpClient.newHttpClient();
  private static String chromedriverUrl;

  public static void main(String[] args) throws Exception
  {
    int port = 0;
    for (String arg : args)
    {
      if (arg.startsWith("--port="))
      {
        // Only --port= is read and all other arguments are ignored; without it the system picks
        // the port, whereas the real drivers have a fixed default port.
        port = Integer.parseInt(arg.substring("--port=".length()));
      }
    }
    int chromedriverPort;
    try (ServerSocket serverSocket = new ServerSocket(0))
    {
      chromedriverPort = serverSocket.getLocalPort();
    }
    chromedriverUrl = "http://127.0.0.1:" + chromedriverPort;
    Process chromedriver = new ProcessBuilder("/usr/bin/chromedriver", "--port=" + chromedriverPort).inheritIO().start();
    // Selenium stops this process when it stops the driver service; chromedriver stops with it.
    Runtime.getRuntime().addShutdownHook(new Thread(chromedriver::destroy));

    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", WebDriverStandIn::forward);
    server.start();
  }

  private static void forward(HttpExchange exchange) throws IOException
  {
    try (exchange)
    {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().toString();
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (method.equals("POST") && path.equals("/session"))
      {
        body = toChromeSession(body);
      }
      HttpRequest request = HttpRequest.newBuilder(URI.create(chromedriverUrl + path))
        .method(method, body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
        .header("Content-Type", "application/json; charset=utf-8")
        .build();
      HttpResponse<byte[]> response;
      try
      {
        response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
      }
      catch (IOException | InterruptedException ex)
      {
        // chromedriver is not up yet: Selenium keeps polling /status until it is
        exchange.sendResponseHeaders(503, -1);
        return;
      }
      response.headers().firstValue("Content-Type").ifPresent(value -> exchange.getResponseHeaders().set("Content-Type", value));
      exchange.sendResponseHeaders(response.statusCode(), response.body().length == 0 ? -1 : response.body().length);
      exchange.getResponseBody().write(response.body());
    }
  }

  /**
   * Merges alwaysMatch and the first firstMatch entry, drops the moz: and ms: options and makes the
   * result a headless Chrome session.
   */
  private static byte[] toChromeSession(byte[] body)
  {
    JsonObject capabilities = Json.parse(new String(body, StandardCharsets.UTF_8)).asObject().get("capabilities").asObject();
    JsonObject merged = new JsonObject();
    if (capabilities.get("alwaysMatch") != null)
    {
      merged.merge(capabilities.get("alwaysMatch").asObject());
    }
    if (capabilities.get("firstMatch") != null && !capabilities.get("firstMatch").asArray().isEmpty())
    {
      // Only the first firstMatch entry is used, whereas the real drivers try each entry in turn
      // until one matches.
      merged.merge(capabilities.get("firstMatch").asArray().get(0).asObject());
    }
    JsonObject chromeCapabilities = new JsonObject();
    for (JsonObject.Member member : merged)
    {
      if (!member.getName().startsWith("moz:") && !member.getName().startsWith("ms:"))
      {
        chromeCapabilities.add(member.getName(), member.getValue());
      }
    }
    chromeCapabilities.set("browserName", "chrome");
    JsonValue chromeOptions = chromeCapabilities.get("goog:chromeOptions");
    JsonObject chromeOptionsObject = (chromeOptions == null) ? new JsonObject() : chromeOptions.asObject();
    JsonArray chromeArgs = (chromeOptionsObject.get("args") == null) ? new JsonArray() : chromeOptionsObject.get("args").asArray();
    chromeArgs.add("--headless=new").add("--no-sandbox").add("--ignore-certificate-errors");
    if (System.getenv("WEBDRIVER_STANDIN_HOST_RULES") != null)
    {
      chromeArgs.add("--host-resolver-rules=" + System.getenv("WEBDRIVER_STANDIN_HOST_RULES"));
    }
    chromeOptionsObject.set("args", chromeArgs);
    chromeCapabilities.set("goog:chromeOptions", chromeOptionsObject);
    JsonObject session = new JsonObject().add("capabilities", new JsonObject().add("alwaysMatch", chromeCapabilities));
    return session.toString().getBytes(StandardCharsets.UTF_8);
  }
}
