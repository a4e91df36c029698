/*
 * Keeps two features on the device calendar provider, both switched by a JSON config saved in
 * private SharedPreferences. With "fam" on, docFamilia turns a family document's deadline into a
 * payload for prazo, which writes an all-day event into the best-scoring writable calendar chosen
 * by escolher. With "consultas" on, consultas reads timed instances from the next three days and
 * hands notices to Lembretes, and proximas lists upcoming ones as JSON. The id of each created
 * event is remembered under "ev:" plus the document key, so later calls update or delete that same
 * event. Most methods catch every exception, so a failure means no change or an empty result.
 */
package pt.elvotor.velaisto;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// O calendário do telemóvel:
//  · FAMÍLIA — o prazo de cada documento partilhado vira um evento
//    todo-o-dia, com um lembrete na véspera;
//  · CONSULTAS — uma leitura dos próximos dias que agenda avisos
//    para as marcações encontradas.
public class Calendario {

    /**
     * One preferences file holds both the config under "cfg" and the event ids under "ev:" keys;
     * apagarTodos tells them apart only by that prefix.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("calendario", Context.MODE_PRIVATE);
    }

    static JSONObject config(Context ctx) {
        try {
            // A missing or unparsable config becomes an empty object, so every optBoolean flag
            // reads false and both features stay off.
            return new JSONObject(prefs(ctx).getString("cfg", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static void gravarConfig(Context ctx, String json) {
        try {
            // The parse only serves to throw on malformed JSON; in that case the previous config
            // is kept and the caller gets no signal.
            new JSONObject(json); // valida antes de guardar
            prefs(ctx).edit().putString("cfg", json).apply();
        } catch (Exception ignored) {}
    }

    static boolean podeLer(Context ctx) {
        return ctx.checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean podeEscrever(Context ctx) {
        // Writing also requires READ_CALENDAR, because escolher queries the calendar list before
        // any insert.
        return podeLer(ctx) && ctx.checkCallingOrSelfPermission(
                Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /** O calendário escolhido: entre os visíveis e com escrita, o que mais pontua
     *  (conta Google, calendário do próprio dono, acesso de dono). */
    static long[] escolher(Context ctx, String[] nomeDevolvido) {
        // Callers treat null as "no usable calendar" and skip their work.
        if (!podeEscrever(ctx)) return null;
        Cursor c = null;
        try {
            // Only visible calendars with at least contributor access are returned, i.e. ones that
            // accept new events.
            c = ctx.getContentResolver().query(
                    CalendarContract.Calendars.CONTENT_URI,
                    new String[]{
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.OWNER_ACCOUNT,
                        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
                    },
                    CalendarContract.Calendars.VISIBLE + "=1 AND "
                            + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
                            + ">=" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                    null, null);
            // Scoring: a Google account adds 2, account name equal to owner account adds 3, owner
            // access adds 1, for at most 6. Because melhorPontos starts at -1, a lone calendar
            // scoring 0 still wins; the strict > keeps the first row on ties.
            long melhor = -1;
            int melhorPontos = -1;
            String nome = "";
            while (c != null && c.moveToNext()) {
                int pontos = 0;
                if ("com.google".equals(c.getString(2))) pontos += 2;
                if (c.getString(3) != null && c.getString(3).equals(c.getString(4))) pontos += 3;
                if (c.getInt(5) >= CalendarContract.Calendars.CAL_ACCESS_OWNER) pontos += 1;
                if (pontos > melhorPontos) { melhorPontos = pontos; melhor = c.getLong(0); nome = c.getString(1); }
            }
            if (melhor < 0) return null;
            // The name comes back through a one-slot array used as an out parameter; estado passes
            // one, prazo passes null.
            if (nomeDevolvido != null && nomeDevolvido.length > 0) nomeDevolvido[0] = nome;
            return new long[]{melhor};
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- A FAMÍLIA NO CALENDÁRIO -------------------------------------

    /** Cria/atualiza o evento de um prazo (chave estável = id do documento).
     *  Chave vazia ou data inválida: remove o evento, se existia. */
    static void prazo(Context ctx, JSONObject p) {
        try {
            // Returns quietly unless the family feature is enabled and both permissions are
            // granted.
            if (!config(ctx).optBoolean("fam") || !podeEscrever(ctx)) return;
            String chaveDoc = p.optString("chave");
            String data = p.optString("data");
            // Only the shape is checked; an out-of-range month such as 13 passes the regex and the
            // lenient Calendar rolls it into the next year.
            if (chaveDoc.length() == 0 || data.length() != 10 || !data.matches("\\d{4}-\\d{2}-\\d{2}")) {
                apagar(ctx, chaveDoc);
                return;
            }
            // If no calendar qualifies, the method stops here, so even an already stored event is
            // left unchanged.
            long[] calendario = escolher(ctx, null);
            if (calendario == null) return;

            String[] pt = data.split("-");
            // All-day events are stored at UTC midnight with timezone UTC; clear() zeroes the time
            // fields so only year, month and day remain, month being zero-based.
            Calendar dia = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dia.clear();
            dia.set(Integer.parseInt(pt[0]), Integer.parseInt(pt[1]) - 1, Integer.parseInt(pt[2]));
            long allDayUtc = dia.getTimeInMillis();

            ContentValues v = new ContentValues();
            v.put(CalendarContract.Events.TITLE, p.optString("titulo"));
            v.put(CalendarContract.Events.DESCRIPTION,
                    p.optString("descricao") + "\n\n— Vê Lá Isto");
            v.put(CalendarContract.Events.DTSTART, allDayUtc);
            // The end is exactly one day (86400000 ms) after the start.
            v.put(CalendarContract.Events.DTEND, allDayUtc + 86400000L);
            v.put(CalendarContract.Events.ALL_DAY, 1);
            v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");

            // The stored id is tried first; if update touches 0 rows (for example the user deleted
            // the event), execution falls through and inserts a new event whose id replaces the
            // old one.
            long eventoId = prefs(ctx).getLong("ev:" + chaveDoc, -1);
            if (eventoId >= 0) {
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventoId);
                // A successful update returns before the reminder step, so a reminder is only
                // added once, when the event is created.
                if (ctx.getContentResolver().update(uri, v, null, null) > 0) return;
            }
            // CALENDAR_ID is set only for inserts, so an updated event stays in the calendar it
            // was created in.
            v.put(CalendarContract.Events.CALENDAR_ID, calendario[0]);
            Uri novo = ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
            if (novo == null) return;
            long id = ContentUris.parseId(novo);
            prefs(ctx).edit().putLong("ev:" + chaveDoc, id).apply();
            // um lembrete na véspera (15 h antes do início do dia)
            ContentValues r = new ContentValues();
            r.put(CalendarContract.Reminders.EVENT_ID, id);
            // The offset is 15 * 60 = 900 minutes before the event's start.
            r.put(CalendarContract.Reminders.MINUTES, 15 * 60);
            r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            ctx.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
        } catch (Exception ignored) {}
    }

    static void apagar(Context ctx, String chaveDoc) {
        try {
            // No remembered id means the app never created an event for this key, so there is
            // nothing to do.
            long eventoId = prefs(ctx).getLong("ev:" + chaveDoc, -1);
            if (eventoId < 0) return;
            // Without write permission the provider event is left in place, but the mapping below
            // is still removed, so the app forgets it.
            if (podeEscrever(ctx)) {
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventoId);
                ctx.getContentResolver().delete(uri, null, null);
            }
            prefs(ctx).edit().remove("ev:" + chaveDoc).apply();
        } catch (Exception ignored) {}
    }

    /** Apaga todos os eventos criados pela app. */
    static void apagarTodos(Context ctx) {
        // Each "ev:" key has its 3-character prefix stripped to recover the document key that
        // apagar expects.
        for (String chave : prefs(ctx).getAll().keySet()) {
            if (chave.startsWith("ev:")) apagar(ctx, chave.substring(3));
        }
    }

    /** Atualiza o evento de prazo de um único documento familiar. */
    static void docFamilia(Context ctx, String casa, JSONObject doc) {
        try {
            JSONObject cfg = config(ctx);
            if (!cfg.optBoolean("fam")) return;
            // The "f-" prefix plus the document id gives a key that stays the same across updates
            // of that document, so it maps to one event.
            String chave = "f-" + doc.optString("doc");
            // Deleted documents drop their event; any other type except "doc" is ignored.
            if ("apagado".equals(doc.optString("tipo"))) { apagar(ctx, chave); return; }
            if (!"doc".equals(doc.optString("tipo"))) return;
            JSONObject dados = doc.optJSONObject("a");
            if (dados == null) return;
            String prazo = dados.optString("prazo", "");
            // optString turns a JSON null into the text "null", hence the extra check; a missing
            // or null deadline removes the event.
            if (prazo.length() == 0 || "null".equals(prazo)) { apagar(ctx, chave); return; }
            JSONObject p = new JSONObject();
            p.put("chave", chave);
            p.put("data", prazo);
            // With no "prazo" label in the config, title "Água" and house "Casa" give "Prazo: Água
            // (Casa)".
            p.put("titulo", cfg.optString("prazo", "Prazo") + ": "
                    + dados.optString("titulo") + " (" + casa + ")");
            // The value is appended on its own line only when it is non-empty and not the text
            // "null".
            p.put("descricao", dados.optString("resumo")
                    + (dados.optString("valor").length() > 0 && !"null".equals(dados.optString("valor"))
                            ? "\n" + dados.optString("valor") : ""));
            // prazo checks the flag and permissions again and validates the date before writing.
            prazo(ctx, p);
        } catch (Exception ignored) {}
    }

    // --- CONSULTAS (leitura, nunca escrita) ---------------------------

    /** Relê o calendário dos próximos 3 dias e agenda dois avisos por
     *  marcação: na véspera às 19:00 e 2 h antes no próprio dia. Ignora
     *  eventos todo-o-dia, invisíveis, cancelados, recusados e os criados
     *  pela app. */
    static void consultas(Context ctx) {
        // limpa sempre os avisos anteriores (eventos mudam)
        Lembretes.cancelarPrefixo(ctx, "cal-");
        // The cancel above runs before this check, so turning the feature off or losing permission
        // also clears old notices.
        JSONObject cfg = config(ctx);
        if (!cfg.optBoolean("consultas") || !podeLer(ctx)) return;

        long agora = System.currentTimeMillis();
        // The Instances URI takes start and end millis as path segments and expands recurring
        // events, here over 72 hours from now.
        long fim = agora + 3 * 86400000L;
        Uri.Builder qb = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(qb, agora);
        ContentUris.appendId(qb, fim);
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(qb.build(),
                    new String[]{
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.EVENT_LOCATION,
                        CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.DESCRIPTION,
                        CalendarContract.Instances.STATUS,
                        CalendarContract.Instances.SELF_ATTENDEE_STATUS,
                        CalendarContract.Instances.VISIBLE
                    }, null, null,
                    CalendarContract.Instances.BEGIN + " ASC");
            // At most 30 instances that pass the filters are processed; one counts even if both of
            // its notice times are already past.
            int agendados = 0;
            while (c != null && c.moveToNext() && agendados < 30) {
                if (c.getInt(4) == 1) continue;                 // todo-o-dia
                if (c.getInt(8) == 0) continue;                 // invisível
                if (c.getInt(6) == CalendarContract.Events.STATUS_CANCELED) continue;
                if (c.getInt(7) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) continue;
                String notas = c.getString(5) == null ? "" : c.getString(5);
                if (notas.contains("Vê Lá Isto")) continue;     // criado pela app
                long inicio = c.getLong(1);
                // Instances overlapping the window are returned too, so ones already started are
                // skipped.
                if (inicio <= agora) continue;

                String titulo = c.getString(2) != null && c.getString(2).trim().length() != 0
                        ? c.getString(2).trim() : cfg.optString("titulo", "Marcação");
                String local = c.getString(3) == null ? "" : c.getString(3).trim();
                String detalhe = titulo + (local.length() > 0 ? " · " + local : "");

                // Times use the device's default timezone.
                Calendar quando = Calendar.getInstance();
                quando.setTimeInMillis(inicio);
                // Hours are not zero-padded: 9:05 formats as "9:05".
                String hora = String.format(Locale.ROOT, "%d:%02d",
                        quando.get(Calendar.HOUR_OF_DAY), quando.get(Calendar.MINUTE));
                // Event id plus start time keeps each occurrence of a recurring event distinct;
                // "-v" and "-d" then separate its two notices.
                String chave = "cal-" + c.getLong(0) + "-" + inicio;

                // aviso na véspera às 19:00
                Calendar vespera = (Calendar) quando.clone();
                // For a start at 10:00 tomorrow this gives 19:00 today, scheduled only while still
                // in the future.
                vespera.add(Calendar.DAY_OF_MONTH, -1);
                vespera.set(Calendar.HOUR_OF_DAY, 19);
                vespera.set(Calendar.MINUTE, 0);
                vespera.set(Calendar.SECOND, 0);
                vespera.set(Calendar.MILLISECOND, 0);
                if (vespera.getTimeInMillis() > agora)
                    aviso(ctx, chave + "-v", vespera.getTimeInMillis(),
                            cfg.optString("titulo", "Marcação"),
                            preencher(cfg.optString("amanha", "Amanhã às {h}: {t}"), hora, detalhe));
                // no próprio dia: 2 h antes, nunca antes das 7:30; se isso
                // não ficar antes da consulta, 30 min antes
                Calendar noDia = (Calendar) quando.clone();
                // Examples: start 8:00 gives 6:00, raised to 7:30; start 7:45 gives 7:30; start
                // 7:00 gives 7:30, which is not before the start, so 6:30 is used.
                noDia.add(Calendar.HOUR_OF_DAY, -2);
                Calendar minimo = (Calendar) quando.clone();
                minimo.set(Calendar.HOUR_OF_DAY, 7);
                minimo.set(Calendar.MINUTE, 30);
                minimo.set(Calendar.SECOND, 0);
                if (noDia.before(minimo)) noDia = minimo;
                if (noDia.getTimeInMillis() >= inicio)
                    noDia.setTimeInMillis(inicio - 30 * 60_000L);
                if (noDia.getTimeInMillis() > agora)
                    aviso(ctx, chave + "-d", noDia.getTimeInMillis(),
                            cfg.optString("titulo", "Marcação"),
                            preencher(cfg.optString("hoje", "Hoje às {h}: {t}"), hora, detalhe));
                agendados++;
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
    }

    /** As próximas consultas (até 10) nas próximas {@code horas} horas, em JSON. */
    static String proximas(Context ctx, int horas) {
        // When disabled or unreadable the result is "[]".
        JSONArray out = new JSONArray();
        if (!config(ctx).optBoolean("consultas") || !podeLer(ctx)) return out.toString();
        long agora = System.currentTimeMillis();
        Uri.Builder qb = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(qb, agora);
        ContentUris.appendId(qb, agora + horas * 3600_000L);
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(qb.build(),
                    new String[]{ CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.STATUS,
                        CalendarContract.Instances.SELF_ATTENDEE_STATUS, CalendarContract.Instances.VISIBLE },
                    null, null, CalendarContract.Instances.BEGIN + " ASC");
            // Same filters as consultas, but every column index is one lower because EVENT_ID is
            // not projected; at most 10 entries are collected.
            while (c != null && c.moveToNext() && out.length() < 10) {
                if (c.getInt(3) == 1) continue;
                if (c.getInt(7) == 0) continue;
                if (c.getInt(5) == CalendarContract.Events.STATUS_CANCELED) continue;
                if (c.getInt(6) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) continue;
                String notas = c.getString(4) == null ? "" : c.getString(4);
                if (notas.contains("Vê Lá Isto")) continue;
                if (c.getLong(0) <= agora) continue;
                out.put(new JSONObject()
                        .put("inicio", c.getLong(0))
                        .put("titulo", c.getString(1) == null ? "" : c.getString(1).trim())
                        .put("local", c.getString(2) == null ? "" : c.getString(2).trim()));
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return out.toString();
    }

    private static String preencher(String modelo, String hora, String detalhe) {
        // Every occurrence of each placeholder is replaced; "Hoje às {h}: {t}" with "9:05" and
        // "Dentista · Centro" gives "Hoje às 9:05: Dentista · Centro".
        return modelo.replace("{h}", hora).replace("{t}", detalhe);
    }

    /**
     * Builds the Lembretes payload with an empty "carta", the same text for display and speech,
     * and the "consultas" channel; any failure drops the notice silently.
     */
    private static void aviso(Context ctx, String chave, long quando, String titulo, String texto) {
        try {
            JSONObject l = new JSONObject();
            l.put("chave", chave);
            l.put("carta", "");
            l.put("quando", quando);
            l.put("titulo", titulo);
            l.put("texto", texto);
            l.put("falar", texto);
            l.put("canal", "consultas");
            Lembretes.agendar(ctx, l);
        } catch (Exception ignored) {}
    }

    /** Permissões e nome do calendário escolhido, em JSON. */
    static String estado(Context ctx) {
        try {
            // "calendario" is added only when escolher finds a calendar, so its absence means none
            // qualifies.
            String[] nome = {""};
            JSONObject o = new JSONObject()
                    .put("ler", podeLer(ctx))
                    .put("escrever", podeEscrever(ctx));
            if (podeEscrever(ctx)) {
                long[] c = escolher(ctx, nome);
                if (c != null) o.put("calendario", nome[0]);
            }
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** As consultas precisam de avisos agendados. */
    static boolean precisaDeRelogio(Context ctx) {
        // Depends only on the config flag, not on whether read permission is granted.
        return config(ctx).optBoolean("consultas");
    }

    @SuppressWarnings("unused")
    static JSONArray vazio() {
        // Returns a new empty array on each call.
        return new JSONArray();
    }
}
