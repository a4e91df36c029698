/*
 * Stand-in for the family server that Familia.verificar polls: a small HTTP server on this
 * machine answering POST /familia/novidades. It checks the X-App-Key header and the group's
 * token, and returns the items after "desde", a page at a time, leaving out the data of large
 * items when "semGrandes" is true. Items are added with item(grupo, id, dados, grande).
 */
package pt.elvotor.velaisto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServidorFamilia {

    private final HttpServer http;
    private final String appKey;
    private final int porPagina;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, TreeMap<Long, JSONObject>> itens = new HashMap<>();

    /** Porta 0 escolhe uma livre. */
    public ServidorFamilia(int porta, String appKey, int porPagina) throws Exception {
        this.appKey = appKey;
        this.porPagina = porPagina;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext("/familia/novidades", this::novidades);
        http.start();
    }

    public String endereco() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public synchronized void grupo(String grupo, String token) {
        tokens.put(grupo, token);
        itens.putIfAbsent(grupo, new TreeMap<>());
    }

    public synchronized void item(String grupo, long id, String dados, boolean grande) throws Exception {
        itens.get(grupo).put(id, new JSONObject().put("id", id).put("dados", dados).put("grande", grande));
    }

    public void parar() {
        http.stop(0);
    }

    private synchronized JSONObject responder(String appKeyPedido, JSONObject pedido) throws Exception {
        String grupo = pedido.optString("grupo");
        if (!appKey.equals(appKeyPedido) || !tokens.containsKey(grupo)
                || !tokens.get(grupo).equals(pedido.optString("token")))
            return new JSONObject().put("ok", false);
        long desde = pedido.optLong("desde");
        JSONArray pagina = new JSONArray();
        long ultimo = desde;
        boolean mais = false;
        for (JSONObject it : itens.get(grupo).tailMap(desde, false).values()) {
            if (pagina.length() == porPagina) { mais = true; break; }
            JSONObject saida = new JSONObject(it.toString());
            if (it.optBoolean("grande") && pedido.optBoolean("semGrandes")) saida.remove("dados");
            pagina.put(saida);
            ultimo = it.optLong("id");
        }
        return new JSONObject().put("ok", true).put("itens", pagina).put("ultimo", ultimo).put("mais", mais);
    }

    private void novidades(HttpExchange troca) {
        try {
            JSONObject pedido = new JSONObject(new String(troca.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            JSONObject resposta = responder(troca.getRequestHeaders().getFirst("X-App-Key"), pedido);
            byte[] corpo = resposta.toString().getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json");
            troca.sendResponseHeaders(resposta.optBoolean("ok") ? 200 : 403, corpo.length);
            try (OutputStream os = troca.getResponseBody()) { os.write(corpo); }
        } catch (Exception e) {
            troca.close();
        }
    }
}
