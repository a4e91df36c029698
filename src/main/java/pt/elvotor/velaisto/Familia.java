/*
 * Polls a configured server on a repeating alarm, about every two hours, and downloads the new
 * items of each family group. Each item is decrypted with that group's AES-GCM key and, if another
 * member wrote it, handed to Calendario.docFamilia and shown through Lembretes.mostrar when it
 * carries an aviso. The server address, app key and group list live as one JSON string in the
 * "familia" preferences. configurar and visto change each group's "desde" cursor under the class
 * lock and never move it backwards. onReceive runs verificar on a worker thread for its own alarm
 * action and only reschedules for any other action.
 */
package pt.elvotor.velaisto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/* Partilha com a família: consulta periodicamente o servidor configurado e
   decifra os itens de cada grupo com a chave desse grupo (AES-GCM). */
public class Familia extends BroadcastReceiver {

    /**
     * Action of the periodic alarm; onReceive uses it to tell its own alarm from other broadcasts.
     */
    static final String ACAO = "pt.elvotor.velaisto.FAMILIA";
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms between alarm repeats.
     */
    static final long INTERVALO = 2 * 60 * 60 * 1000L;   // 2 h

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("familia", Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparseable value yields an empty object, so callers see empty strings, zero
     * longs and null arrays from the opt getters.
     */
    static JSONObject config(Context c) {
        try { return new JSONObject(prefs(c).getString("cfg", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * apply() writes to disk in the background, but later config() calls in the process already
     * read the new string.
     */
    private static void gravar(Context c, JSONObject cfg) {
        prefs(c).edit().putString("cfg", cfg.toString()).apply();
    }

    /* Grava o novo cfg (servidor e grupos), mantendo para cada grupo já
       conhecido o maior "desde" entre o antigo e o novo. */
    static synchronized void configurar(Context c, String texto) {
        // Any exception, such as malformed text, is swallowed, so the old configuration and alarm
        // stay as they were.
        try {
            JSONObject novo = new JSONObject(texto);
            JSONArray antigos = config(c).optJSONArray("grupos");
            JSONArray gs = novo.optJSONArray("grupos");
            if (gs == null) gs = new JSONArray();
            // Example: old group "a" has desde 500 and the new text gives "a" desde 300, so 500 is
            // stored. New groups keep their own desde, and old groups missing from the new text
            // are dropped.
            for (int i = 0; i < gs.length(); i++) {
                JSONObject g = gs.getJSONObject(i);
                if (antigos != null) for (int j = 0; j < antigos.length(); j++) {
                    JSONObject ja = antigos.getJSONObject(j);
                    if (ja.optString("grupo").equals(g.optString("grupo")))
                        g.put("desde", Math.max(g.optLong("desde"), ja.optLong("desde")));
                }
            }
            novo.put("grupos", gs);
            gravar(c, novo);
            // Rescheduling right away cancels the alarm if the new list is empty and
            // Calendario.precisaDeRelogio returns false.
            agendar(c);
        } catch (Exception e) { }
    }

    /* Marca um grupo como "li até aqui" — o desde é monotónico: nunca volta atrás. */
    static synchronized void visto(Context c, String grupo, long quando) {
        // Read-modify-write of the whole config; being synchronized with configurar keeps one call
        // from overwriting the other's change.
        try {
            JSONObject cfg = config(c);
            JSONArray gs = cfg.optJSONArray("grupos");
            if (gs == null) return;
            for (int i = 0; i < gs.length(); i++) {
                JSONObject g = gs.getJSONObject(i);
                if (!g.optString("grupo").equals(grupo)) continue;
                // Example: with desde 1000, quando 900 leaves it at 1000 and quando 1200 stores
                // 1200; every entry with this group name is updated.
                if (quando > g.optLong("desde")) g.put("desde", quando);
            }
            gravar(c, cfg);
        } catch (Exception e) { }
    }

    /**
     * The fixed request code 7001 and fixed action give the same PendingIntent on each call, so a
     * new schedule replaces the old one and cancel finds it.
     */
    private static PendingIntent alarme(Context c) {
        Intent i = new Intent(c, Familia.class);
        i.setAction(ACAO);
        return PendingIntent.getBroadcast(c, 7001, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Keeps the alarm while there is at least one group or Calendario.precisaDeRelogio is true,
     * and cancels it otherwise.
     */
    static void agendar(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        JSONArray gs = config(c).optJSONArray("grupos");
        if ((gs == null || gs.length() == 0) && !Calendario.precisaDeRelogio(c)) {
            am.cancel(alarme(c));       // sem grupos e sem horas: nem acorda a app
            return;
        }
        // First run about 20 minutes from now, then every INTERVALO; the inexact repeat lets the
        // system batch wakeups, and RTC_WAKEUP wakes the device.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 20 * 60 * 1000L, INTERVALO, alarme(c));
    }

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        // Any other action re-arms the alarm and calls Calendario.consultas synchronously on the
        // main thread.
        if (!ACAO.equals(intent.getAction())) { agendar(ctx); Calendario.consultas(ctx); return; }
        // goAsync keeps the broadcast alive while network work runs off the main thread;
        // pr.finish() in the finally ends it even if both calls fail.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(new Runnable() { public void run() {
            // Separate try blocks let Calendario.consultas run even when verificar throws.
            try { verificar(ctx); } catch (Exception e) { }
            try { Calendario.consultas(ctx); } catch (Exception e) { }
            finally { pr.finish(); }
        } }).start();
    }

    /**
     * For each group it sends up to three POST requests and advances a local desde cursor from
     * each reply's "ultimo". It then saves the cursor through visto, so unfinished pages are
     * fetched on the next alarm.
     */
    static void verificar(Context c) throws Exception {
        JSONObject cfg = config(c);
        // Stripping trailing slashes lets a server value ending in one or more '/' join the path
        // without doubling it.
        String servidor = cfg.optString("servidor").replaceAll("/+$", "");
        JSONArray gs = cfg.optJSONArray("grupos");
        if (servidor.length() == 0 || gs == null) return;

        for (int i = 0; i < gs.length(); i++) {
            JSONObject g = gs.getJSONObject(i);
            long desde = g.optLong("desde");
            // no máximo 3 páginas por grupo em cada volta
            for (int pagina = 0; pagina < 3; pagina++) {
                JSONObject pedido = new JSONObject()
                        .put("grupo", g.optString("grupo"))
                        .put("token", g.optString("token"))
                        .put("desde", desde)
                        .put("semGrandes", true);
                JSONObject resp = post(servidor + "/familia/novidades", cfg.optString("appKey"), pedido.toString());
                // A failed or not-ok reply ends this group's pages, but the group is still saved
                // with whatever desde earlier pages reached.
                if (resp == null || !resp.optBoolean("ok")) break;
                JSONArray itens = resp.optJSONArray("itens");
                if (itens != null) for (int j = 0; j < itens.length(); j++) {
                    JSONObject item = itens.getJSONObject(j);
                    if (item.optBoolean("grande")) continue;    // itens grandes ficam de fora
                    try {
                        // A wrong key or altered data throws here and only this item is skipped,
                        // while desde still moves past it.
                        String doc = decifrar(g.optString("chave"), item.optString("dados"));
                        JSONObject o = new JSONObject(doc);
                        /* itens publicados por outro membro vão para o calendário
                           e, se trouxerem aviso, geram uma notificação */
                        if (!o.optString("autor").equals(g.optString("eu"))) Calendario.docFamilia(c, g.optString("nome", ""), o);
                        // The key "fam-" plus the item id gives each server item its own
                        // notification id, so a repeated delivery replaces rather than duplicates
                        // it.
                        if (!o.optString("autor").equals(g.optString("eu")) && o.optString("aviso").length() != 0) {
                            JSONObject lb = new JSONObject();
                            lb.put("chave", "fam-" + item.optString("id"));
                            lb.put("carta", o.optString("doc").length() > 0 ? "f-" + o.optString("doc") : "");
                            lb.put("titulo", g.optString("nome", "Família"));
                            lb.put("texto", o.optString("aviso"));
                            lb.put("canal", "familia");
                            Lembretes.mostrar(c, lb);
                        }
                    } catch (Exception e) { /* doc ilegível: ignora este, não trava a fila */ }
                }
                // optLong gives 0 when "ultimo" is absent, and the max keeps the cursor from going
                // back.
                desde = Math.max(desde, resp.optLong("ultimo"));
                if (!resp.optBoolean("mais")) break;
            }
            visto(c, g.optString("grupo"), desde);
        }
    }

    /* ---------- HTTP ---------- */

    private static JSONObject post(String urlStr, String appKey, String json) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urlStr).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-App-Key", appKey);
            OutputStream os = con.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.close();
            // Codes of 400 and above read the error stream, so a JSON error body is still parsed
            // and returned.
            InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            return new JSONObject(bo.toString("UTF-8"));
        } catch (Exception e) {
            // Every failure, including timeouts (15 s to connect, 60 s to read) and non-JSON
            // bodies, returns null, which verificar treats like a not-ok reply.
            return null;
        } finally { if (con != null) con.disconnect(); }
    }

    /* ---------- criptografia (AES-GCM; iv 12 bytes à frente do ciphertext) ---------- */

    private static byte[] chave(String k) {
        // Keys are URL-safe Base64 without padding; decoded lengths other than 16, 24 or 32 bytes
        // make Cipher.init throw.
        return android.util.Base64.decode(k, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
    }

    /**
     * Produces standard Base64 of iv ‖ ciphertext ‖ 16-byte tag. Example: 10 text bytes give 12 +
     * 10 + 16 = 38 bytes, which encode to 52 characters.
     */
    static String cifrar(String chaveB64, String texto) throws Exception {
        byte[] iv = new byte[12];
        new java.security.SecureRandom().nextBytes(iv);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chave(chaveB64), "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = ci.doFinal(texto.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
    }

    /**
     * Reverses cifrar: the first 12 bytes are the IV and the rest is ciphertext plus tag. doFinal
     * throws if the tag does not match.
     */
    static String decifrar(String chaveB64, String blob) throws Exception {
        byte[] in = android.util.Base64.decode(blob, android.util.Base64.NO_WRAP);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(chave(chaveB64), "AES"), new GCMParameterSpec(128, in, 0, 12));
        return new String(ci.doFinal(in, 12, in.length - 12), "UTF-8");
    }

    /**
     * Returns the digest as 64 lowercase hex characters, two per byte.
     */
    static String sha256(String s) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : h) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
