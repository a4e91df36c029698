/*
 * Robolectric tests that sync one family group with a local ServidorFamilia. Before each test the
 * calendar is prepared with a "Casa" calendar and "fam" on, and the server is created with one
 * group "g1" and token "tok". The server is stopped after each test. Items are encrypted with
 * Familia.cifrar and stored on the server with a sequence number. The tests then check which items
 * become calendar events and notifications, and how far the group's "desde" moves.
 */
package pt.elvotor.velaisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.util.Base64;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FamiliaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A 16-byte key encoded as URL-safe Base64 with no padding or line breaks, as the config's
     * "chave" expects.
     */
    private final String chave = Base64.encodeToString(new byte[16],
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    private ServidorFamilia servidor;

    @Before
    public void antes() throws Exception {
        CalendarioTest.preparar(app);
        CalendarioTest.calendario(app, "Casa", "LOCAL", "m", "m", 700, 1);
        Calendario.gravarConfig(app, "{\"fam\":true}");
        servidor = new ServidorFamilia(0, "app", 2);
        servidor.grupo("g1", "tok");
    }

    @After
    public void depois() {
        servidor.parar();
    }

    private String config(String appKey, String token) {
        // The config names the local user "ana", so items with that author count as the user's
        // own.
        return "{\"servidor\":\"" + servidor.endereco() + "/\",\"appKey\":\"" + appKey + "\",\"grupos\":"
                + "[{\"grupo\":\"g1\",\"token\":\"" + token + "\",\"chave\":\"" + chave
                + "\",\"eu\":\"ana\",\"nome\":\"Avós\",\"desde\":0}]}";
    }

    private String doc(String autor, String id, String aviso) throws Exception {
        // The deadline is "2027-01-1" followed by the id, so id "1" gives 2027-01-11, and the
        // title is "T" followed by the id.
        return new JSONObject().put("autor", autor).put("tipo", "doc").put("doc", id).put("aviso", aviso)
                .put("a", new JSONObject().put("prazo", "2027-01-1" + id).put("titulo", "T" + id)).toString();
    }

    @Test
    public void alarmeTrazOsItensDosOutros() throws Exception {
        servidor.item("g1", 1, Familia.cifrar(chave, doc("rui", "1", "Paga a água")), false);
        // Among the five items, the one by "ana", the one under another key and the one flagged
        // true are expected to give no event. Item 5 has an empty aviso, so it gives an event but
        // no notification.
        servidor.item("g1", 2, Familia.cifrar(chave, doc("ana", "2", "Meu")), false);
        servidor.item("g1", 3, Familia.cifrar("AQEBAQEBAQEBAQEBAQEBAQ", doc("rui", "3", "Ilegível")), false);
        servidor.item("g1", 4, Familia.cifrar(chave, doc("rui", "4", "Grande")), true);
        servidor.item("g1", 5, Familia.cifrar(chave, doc("rui", "5", "")), false);
        Familia.configurar(app, config("app", "tok"));

        ShadowAlarmManager alarmes = Shadows.shadowOf(app.getSystemService(android.app.AlarmManager.class));
        // Configuring schedules an alarm, and firing it delivers the broadcast. The receiver
        // finishes asynchronously, so its pending result is awaited, for at most 30 seconds.
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int corridas = 0;
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver r = w.getBroadcastReceiver();
            if (r instanceof Familia && Shadows.shadowOf(r).wentAsync()) {
                Shadows.shadowOf(Shadows.shadowOf(r).getOriginalPendingResult()).getFuture().get(30, TimeUnit.SECONDS);
                corridas++;
            }
        }
        // Exactly one run of the receiver is expected.
        assertEquals(1, corridas);

        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, null, null, null, "title")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Prazo: T1 (Avós)", c.getString(c.getColumnIndex("title")));
            c.moveToNext();
            assertEquals("Prazo: T5 (Avós)", c.getString(c.getColumnIndex("title")));
        }
        List<Notification> avisos = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, avisos.size());
        assertEquals("familia", avisos.get(0).getChannelId());
        Intent abrir = Shadows.shadowOf(avisos.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
        assertEquals("f-1", abrir.getStringExtra("carta"));
        // "desde" advances to 5, the highest sequence number served, even though items 2 to 4
        // yielded nothing.
        assertEquals(5, Familia.config(app).getJSONArray("grupos").getJSONObject(0).getLong("desde"));
    }

    @Test
    public void chaveOuTokenErradosNaoMudamNada() throws Exception {
        servidor.item("g1", 1, Familia.cifrar(chave, doc("rui", "1", "Paga a água")), false);
        // A wrong app key, then a wrong token: neither may move "desde", add events or post
        // notifications.
        for (String cfg : new String[]{config("outra", "tok"), config("app", "outro")}) {
            Familia.configurar(app, cfg);
            Familia.verificar(app);
            assertEquals(0, Familia.config(app).getJSONArray("grupos").getJSONObject(0).getLong("desde"));
        }
        assertEquals(0, CalendarioTest.contar(app, Events.CONTENT_URI));
        assertTrue(Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
