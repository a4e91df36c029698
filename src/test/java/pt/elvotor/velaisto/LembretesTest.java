/*
 * Robolectric tests for Lembretes, which keeps its reminders as a JSON list in the "lembretes"
 * preferences, each with an alarm. The tests schedule reminders, fire alarms or send a boot
 * broadcast, then check the stored keys, the alarm count and the posted notifications. The main
 * looper is idled after each firing so the receiver runs before the assertions.
 */
package pt.elvotor.velaisto;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LembretesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmes = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager avisos = Shadows.shadowOf(app.getSystemService(NotificationManager.class));

    private static JSONObject lembrete(String chave, String carta, long quando, String canal) throws Exception {
        // "texto" repeats the key, so a notification's text shows which reminder posted it.
        return new JSONObject().put("chave", chave).put("carta", carta).put("quando", quando)
                .put("titulo", "Prazo").put("texto", chave).put("canal", canal);
    }

    private String chaves() throws Exception {
        JSONArray a = Lembretes.lista(app);
        StringBuilder s = new StringBuilder();
        // The keys are joined by spaces in stored order; an empty list gives "".
        for (int i = 0; i < a.length(); i++) s.append(a.getJSONObject(i).getString("chave")).append(' ');
        return s.toString().trim();
    }

    @Test
    public void alarmeMostraNoCanalCerto() throws Exception {
        long hora = System.currentTimeMillis() + 3600_000L;
        Lembretes.agendar(app, lembrete("cal-1", "", hora, "consultas"));
        // This one fires 1 ms later, so the first alarm to fire is "cal-1".
        Lembretes.agendar(app, lembrete("p-1", "f-1", hora + 1, "outro"));
        assertEquals(2, alarmes.getScheduledAlarms().size());
        assertEquals(hora, alarmes.peekNextScheduledAlarm().triggerAtTime);
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A fired reminder leaves the list, and its notification uses its own channel,
        // "consultas".
        assertEquals("p-1", chaves());
        List<Notification> n = avisos.getAllNotifications();
        assertEquals(1, n.size());
        assertEquals("consultas", n.get(0).getChannelId());
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", chaves());
        // The unknown channel "outro" falls back to Lembretes.CANAL. The notification id is the
        // key's hashCode.
        assertEquals(Lembretes.CANAL, avisos.getNotification("p-1".hashCode()).getChannelId());
    }

    @Test
    public void cancelarTiraOsSeus() throws Exception {
        long hora = System.currentTimeMillis() + 3600_000L;
        Lembretes.agendar(app, lembrete("p-1", "f-1", hora, ""));
        Lembretes.agendar(app, lembrete("cal-1", "", hora, ""));
        Lembretes.agendar(app, lembrete("cal-2", "", hora, ""));
        Lembretes.agendar(app, lembrete("p-2", "f-2", hora, ""));
        Lembretes.cancelarCarta(app, "f-1");
        // cancelarCarta removes the reminders of letter "f-1", and cancelarPrefixo removes every
        // key starting with "cal-".
        Lembretes.cancelarPrefixo(app, "cal-");
        assertEquals("p-2", chaves());
        assertEquals(1, alarmes.getScheduledAlarms().size());
    }

    @Test
    public void arranqueRearmaEMostraOsPerdidos() throws Exception {
        long agora = System.currentTimeMillis();
        JSONArray lista = new JSONArray().put(lembrete("futuro", "", agora + 3600_000L, ""))
                .put(lembrete("perdido", "", agora - 2 * 3600_000L, ""))
                .put(lembrete("velho", "", agora - 30 * 3600_000L, ""));
        // The list is written straight into preferences with no alarms, as if the device had just
        // restarted.
        app.getSharedPreferences("lembretes", 0).edit().putString("lista", lista.toString()).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Of the three reminders, the future one is re-armed, the one two hours late is shown as a
        // notification, and the one thirty hours late is dropped without a notification.
        assertEquals("futuro", chaves());
        assertEquals(1, alarmes.getScheduledAlarms().size());
        assertEquals(1, avisos.size());
        assertEquals("perdido", avisos.getNotification("perdido".hashCode()).extras.getString(Notification.EXTRA_TEXT));
    }
}
