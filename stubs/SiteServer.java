/*
 * Stand-in for the site's server script and file server, on this machine's loopback address.
 * GET serves the files of its folder with their length. POST at the script's path takes
 * UploadFile's multipart blocks: ACTION CREATE makes USERDIR/filename, APPEND adds to it, and the
 * answer is ACCEPTED;KEY (KEY names the stored file); what it can't take is answered REJECTED.
 * It prints each request's form fields.
 * Usage: java -cp target/classes SiteServer PORT FOLDER SCRIPTPATH
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class SiteServer {
  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
    System.out.println("serving " + args[1] + " at http://localhost:" + server.getAddress().getPort() + "/, script " + args[2]);
  }
  
  static HttpServer start(int port, Path folder, String script) throws IOException {
    Path root = folder.toAbsolutePath().normalize();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] answer = null;
      if (exchange.getRequestMethod().equals("POST") && path.equals(script)) {
        answer = upload(root, exchange).getBytes(ISO_8859_1);
      } else {
        Path file = root.resolve(path.substring(1)).normalize();
        if (file.startsWith(root) && Files.isRegularFile(file)) answer = Files.readAllBytes(file);
      }
      exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
      if (answer != null) exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    return server;
  }
  
  static String upload(Path root, HttpExchange exchange) throws IOException {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
    Map<String, String> form = new LinkedHashMap<>();
    String filename = null, data = null;
    int boundary = type.indexOf("boundary=");
    if (boundary < 0) return "REJECTED";
    for (String part : body.split(Pattern.quote("--" + type.substring(boundary + 9)))) {
      int end = part.indexOf("\r\n\r\n");
      if (end < 0 || !part.endsWith("\r\n")) continue;
      String head = part.substring(0, end), value = part.substring(end + 4, part.length() - 2);
      int file = head.indexOf("filename=\"") + 10, name = head.indexOf("name=\"") + 6;
      if (file >= 10) {
        filename = head.substring(file, head.indexOf('"', file));
        data = value;
      } else if (name >= 6) {
        form.put(head.substring(name, head.indexOf('"', name)), value);
      }
    }
    System.out.println(form);
    String action = form.get("ACTION"), dir = form.get("USERDIR");
    if (dir == null || filename == null || filename.isEmpty()) return "REJECTED";
    Path target = root.resolve(dir).resolve(filename).normalize();
    if (!target.startsWith(root)) return "REJECTED";
    if ("CREATE".equals(action)) {
      Files.createDirectories(target.getParent());
      Files.write(target, data.getBytes(ISO_8859_1));
    } else if ("APPEND".equals(action) && Files.isRegularFile(target)) {
      Files.write(target, data.getBytes(ISO_8859_1), StandardOpenOption.APPEND);
    } else {
      return "REJECTED";
    }
    return "ACCEPTED;" + root.relativize(target).toString().replace('\\', '/');
  }
}
