// Stand-in for the radio's stream server and the upload endpoint, which can't be had here.
// Run: java stubs/StandInServer.java FOLDER [PORT]   (port 8089 by default, as res/ names it)
// GET serves FOLDER's files; POST stores the body as FOLDER/<Base64-decoded file-name header>
// and the request's headers beside it in <name>.headers.
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        final Path folder = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            byte[] answer;
            try (InputStream body = exchange.getRequestBody()) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    String name = new String(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("file-name")), "UTF-8");
                    Files.copy(body, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                    Files.write(folder.resolve(name + ".headers"), exchange.getRequestHeaders().entrySet().toString().getBytes("UTF-8"));
                    answer = ("stored " + name).getBytes("UTF-8");
                } else {
                    answer = Files.readAllBytes(folder.resolve(exchange.getRequestURI().getPath().substring(1)));
                }
            } catch (Exception e) {
                status = e instanceof NoSuchFileException ? 404 : 400;
                answer = e.toString().getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("stand-in server: http://localhost:" + port + "/ on " + folder);
    }
}
