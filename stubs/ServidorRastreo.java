// Stand-in for the restaurant's tracking server: an HTTP server on loopback that refuses a wrong
// apikey, keeps every position POSTed for each delivery token, and answers {"activo": …} from the
// deliveries it holds open; POST /cerrar/<token> closes one, as the restaurant does on delivery.
// Alone: java stubs/ServidorRastreo.java <port> <apikey> <open token>...  (prints what it receives)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorRastreo implements Closeable {
    private static final Pattern TOKEN = Pattern.compile("\"p_token\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer http;
    private final String apikey;
    private final Set<String> abiertas = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> posiciones = new ConcurrentHashMap<>();

    public ServidorRastreo(int puerto, String apikey, String... abiertas) throws IOException {
        this.apikey = apikey;
        this.abiertas.addAll(Arrays.asList(abiertas));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    /** The JSON bodies received for a token, in order. */
    public List<String> posiciones(String token) {
        return posiciones.getOrDefault(token, List.of());
    }

    /** The delivery is done: the next answer for it says activo false. */
    public void cerrar(String token) {
        abiertas.remove(token);
    }

    private void atender(HttpExchange ex) throws IOException {
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(ex.getRequestMethod()) || !apikey.equals(ex.getRequestHeaders().getFirst("apikey"))) {
            responder(ex, 401, "{\"error\":\"no autorizado\"}");
            return;
        }
        String ruta = ex.getRequestURI().getPath();
        if (ruta.startsWith("/cerrar/")) {
            cerrar(ruta.substring("/cerrar/".length()));
            responder(ex, 200, "{}");
            return;
        }
        Matcher token = TOKEN.matcher(cuerpo);
        if (!token.find()) {
            responder(ex, 400, "{\"error\":\"sin p_token\"}");
            return;
        }
        posiciones.computeIfAbsent(token.group(1), t -> new CopyOnWriteArrayList<>()).add(cuerpo);
        System.out.println("posición: " + cuerpo);
        responder(ex, 200, "{\"activo\": " + abiertas.contains(token.group(1)) + "}");
    }

    private static void responder(HttpExchange ex, int codigo, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream salida = ex.getResponseBody()) {
            salida.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ServidorRastreo servidor = new ServidorRastreo(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Servidor de rastreo en http://127.0.0.1:" + servidor.puerto() + "/");
    }
}
