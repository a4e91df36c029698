/*
 * Keeps dated reminders as a JSON array in the "lembretes" preferences, one entry per "chave".
 * Each entry has an exact alarm whose intent carries the entry itself. agendar replaces an entry
 * and arms its alarm, and the cancel methods remove entries and their alarms. When the alarm
 * action arrives, onReceive shows the notification and drops the entry. Any other action re-arms
 * future entries, shows ones missed in the last day and discards the rest. mostrar is also called
 * directly to show an immediate notification.
 */
package pt.elvotor.velaisto;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/* Lembretes datados: cada um fica guardado nas preferências e tem um alarme
   que, na hora marcada, mostra a notificação. Noutras ações o receiver rearma
   os que ainda faltam a partir deste armazém. */
public class Lembretes extends BroadcastReceiver {

    static final String ACAO = "pt.elvotor.velaisto.LEMBRETE";
    /**
     * Default notification channel id, used when an item's "canal" is neither "familia" nor
     * "consultas".
     */
    static final String CANAL = "prazos";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lembretes", Context.MODE_PRIVATE);
    }

    /**
     * A missing or corrupted value becomes an empty list.
     */
    static JSONArray lista(Context c) {
        try { return new JSONArray(prefs(c).getString("lista", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    private static void gravar(Context c, JSONArray a) {
        prefs(c).edit().putString("lista", a.toString()).apply();
    }

    /**
     * The data URI makes each chave's intent distinct even when two chaves share a hashCode. The
     * extra carries the whole item, so onReceive does not need the store to show it.
     */
    private static PendingIntent alarme(Context c, JSONObject it) {
        Intent i = new Intent(c, Lembretes.class);
        i.setAction(ACAO);
        i.setData(Uri.parse("velaisto://lembrete/" + it.optString("chave")));
        i.putExtra("item", it.toString());
        return PendingIntent.getBroadcast(c, it.optString("chave").hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void armar(Context c, JSONObject it) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long quando = it.optLong("quando");
        // From API 23 the alarm can fire during Doze; a quando already past makes the alarm fire
        // promptly. From API 31 the exact form needs the user's leave, else the inexact one is used.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, alarme(c, it));
        else if (Build.VERSION.SDK_INT >= 23)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, alarme(c, it));
        else
            am.setExact(AlarmManager.RTC_WAKEUP, quando, alarme(c, it));
    }

    /* Substitui o lembrete com a mesma chave, grava e arma o alarme. */
    static void agendar(Context c, JSONObject it) {
        // Example: with chaves a and b stored, scheduling a new b keeps a and puts the new b last.
        // Its alarm replaces the old one because the PendingIntent matches and FLAG_UPDATE_CURRENT
        // refreshes the extra.
        try {
            JSONArray a = lista(c);
            JSONArray nova = new JSONArray();
            for (int i = 0; i < a.length(); i++)
                if (!a.getJSONObject(i).optString("chave").equals(it.optString("chave"))) nova.put(a.get(i));
            nova.put(it);
            gravar(c, nova);
            armar(c, it);
        } catch (Exception e) { }
    }

    /* Tira os lembretes da carta e cancela os seus alarmes. */
    static void cancelarCarta(Context c, String carta) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            JSONArray a = lista(c), nova = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.getJSONObject(i);
                // Cancelling rebuilds the same PendingIntent from the stored item; the match
                // depends on action, data and request code, not on the extra.
                if (it.optString("carta").equals(carta)) { if (am != null) am.cancel(alarme(c, it)); }
                else nova.put(it);
            }
            gravar(c, nova);
        } catch (Exception e) { }
    }

    /* Tira os lembretes cuja chave começa pelo prefixo e cancela os seus alarmes. */
    static void cancelarPrefixo(Context c, String prefixo) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            JSONArray a = lista(c), nova = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.getJSONObject(i);
                // Example: prefix "fam-" drops every item whose chave starts with "fam-".
                if (it.optString("chave").startsWith(prefixo)) { if (am != null) am.cancel(alarme(c, it)); }
                else nova.put(it);
            }
            gravar(c, nova);
        } catch (Exception e) { }
    }

    /**
     * Leaves the alarm alone because it is only used after that alarm has fired.
     */
    private static void remover(Context c, String chave) {
        try {
            JSONArray a = lista(c), nova = new JSONArray();
            for (int i = 0; i < a.length(); i++)
                if (!a.getJSONObject(i).optString("chave").equals(chave)) nova.put(a.get(i));
            gravar(c, nova);
        } catch (Exception e) { }
    }

    static void mostrar(Context c, JSONObject it) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b;
            // Creating a channel whose id already exists only updates its name and description, so
            // this runs safely before every notification.
            if (Build.VERSION.SDK_INT >= 26) {
                /* NotificationChannel e Builder(Context, String) só existem a partir
                   do Android 8 — usados por reflexão depois desta verificação. */
                Class<?> ch = Class.forName("android.app.NotificationChannel");
                String canal = it.optString("canal"), nome, desc;
                if ("familia".equals(canal)) { nome = "Família"; desc = "Documentos novos e avisos da família"; }
                else if ("consultas".equals(canal)) { nome = "Consultas e marcações"; desc = "Avisos das marcações do calendário, na véspera e no dia"; }
                else { canal = CANAL; nome = "Prazos dos documentos"; desc = "Avisos antes do fim dos prazos dos documentos"; }
                Object canalObj = ch.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(canal, nome, NotificationManager.IMPORTANCE_HIGH);
                ch.getMethod("setDescription", String.class).invoke(canalObj, desc);
                NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, canalObj);
                b = (Notification.Builder) Notification.Builder.class
                        .getConstructor(Context.class, String.class).newInstance(c, canal);
            } else {
                b = new Notification.Builder(c);
                b.setPriority(Notification.PRIORITY_HIGH);
                b.setDefaults(Notification.DEFAULT_ALL);
            }
            // CLEAR_TOP brings an existing MainActivity forward, which then receives the carta and
            // falar extras if they are non-empty.
            Intent open = new Intent(c, MainActivity.class);
            if (it.optString("carta").length() > 0) open.putExtra("carta", it.optString("carta"));
            if (it.optString("falar").length() > 0) open.putExtra("falar", it.optString("falar"));
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(c, it.optString("chave").hashCode(), open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.setSmallIcon(R.drawable.ic_notif)
             .setColor(0xff1d4e89)
             .setContentTitle(it.optString("titulo"))
             .setContentText(it.optString("texto"))
             .setStyle(new Notification.BigTextStyle().bigText(it.optString("texto")))
             .setAutoCancel(true)
             .setContentIntent(pi);
            // Using the chave's hashCode as the id means a later notification with the same chave
            // replaces the earlier one.
            nm.notify(it.optString("chave").hashCode(), b.build());
        } catch (Exception e) { }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (ACAO.equals(intent.getAction())) {
            try {
                // The item is read from the intent extra, so it is shown even if the store has
                // since changed.
                JSONObject it = new JSONObject(intent.getStringExtra("item"));
                mostrar(c, it);
                // Removing it after showing stops the re-arming pass from showing it a second
                // time.
                remover(c, it.optString("chave"));
            } catch (Exception e) { }
        } else {
            /* Outras ações: rearma o que ainda falta e mostra o que foi
               perdido há menos de um dia. */
            try {
                // Example at time T: an item due at T+1h is re-armed and kept, one due at T−2h is
                // shown and dropped, and one due at T−30h is dropped without showing.
                long agora = System.currentTimeMillis();
                JSONArray a = lista(c), nova = new JSONArray();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject it = a.getJSONObject(i);
                    long q = it.optLong("quando");
                    if (q > agora) { armar(c, it); nova.put(it); }
                    else if (agora - q < 24 * 3600 * 1000L) mostrar(c, it);  // perdido há menos de 1 dia
                }
                gravar(c, nova);
            } catch (Exception e) { }
        }
    }
}
