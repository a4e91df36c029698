/*
 * Robolectric tests for Calendario against a fake calendar provider that is registered, with both
 * calendar permissions granted, before each test. The static helpers insert calendars and events
 * straight into the content resolver and count rows, and FamiliaTest reuses them. Each test writes
 * the Calendario config with gravarConfig before the call it checks, because the "fam" and
 * "consultas" switches decide whether anything happens. The assertions pin down the chosen
 * calendar, the exact shape of the family deadline events, the keys and times of appointment
 * reminders, and the JSON list of upcoming appointments.
 */
package pt.elvotor.velaisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CalendarioTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** O calendário do telemóvel, com as permissões dadas. */
    static void preparar(Application app) {
        // The provider must be registered before any helper inserts into CalendarContract URIs.
        Robolectric.setupContentProvider(CalendarioDispositivo.class, CalendarContract.AUTHORITY);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
    }

    static long calendario(Application app, String nome, String tipo, String conta, String dono,
                           int acesso, int visivel) {
        ContentValues v = new ContentValues();
        v.put("calendar_displayName", nome);
        v.put("account_type", tipo);
        v.put("account_name", conta);
        v.put("ownerAccount", dono);
        v.put("calendar_access_level", acesso);
        v.put("visible", visivel);
        // The row id of the new calendar comes from the inserted URI, so tests can target it with
        // evento.
        return ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v));
    }

    /**
     * Events last one hour from inicio. The optional coluna is stored as the string form of valor,
     * so, for example, allDay 1 is stored as "1".
     */
    static long evento(Application app, long cal, String titulo, long inicio, String coluna, Object valor) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", cal);
        v.put("title", titulo);
        v.put("eventLocation", "Centro");
        v.put("dtstart", inicio);
        v.put("dtend", inicio + 3600_000L);
        if (coluna != null) v.put(coluna, String.valueOf(valor));
        return ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, v));
    }

    static int contar(Application app, Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Before
    public void antes() {
        preparar(app);
    }

    @Test
    public void estadoEscolheOCalendario() throws Exception {
        // Only read permission is denied here, yet both flags are expected false.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        assertEquals("{\"ler\":false,\"escrever\":false}", Calendario.estado(app));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Neither a hidden calendar nor the one with level 200 gets chosen: estado then carries no
        // "calendario" key.
        calendario(app, "Escondido", "com.google", "a@x", "a@x", 700, 0);
        calendario(app, "Só leitura", "com.google", "a@x", "a@x", 200, 1);
        assertEquals("{\"ler\":true,\"escrever\":true}", Calendario.estado(app));
        // Each new calendar is expected to beat the previous one. "Zero" is taken first, then
        // "Dono" with level 700, then an account of type "com.google", and last "Meu", whose
        // account name equals its owner.
        calendario(app, "Zero", "LOCAL", "z", "outro", 500, 1);
        assertEquals("Zero", new JSONObject(Calendario.estado(app)).getString("calendario"));
        calendario(app, "Dono", "LOCAL", "l", "outro", 700, 1);
        assertEquals("Dono", new JSONObject(Calendario.estado(app)).getString("calendario"));
        calendario(app, "Google", "com.google", "g", "outro", 500, 1);
        assertEquals("Google", new JSONObject(Calendario.estado(app)).getString("calendario"));
        calendario(app, "Meu", "LOCAL", "m", "m", 500, 1);
        assertEquals("Meu", new JSONObject(Calendario.estado(app)).getString("calendario"));
    }

    private static JSONObject doc(String id, String prazo) throws Exception {
        // Builds a family document with id, deadline, title, summary and amount; "prazo" is the
        // date the event is placed on.
        return new JSONObject().put("tipo", "doc").put("doc", id).put("a", new JSONObject()
                .put("prazo", prazo).put("titulo", "Água").put("resumo", "Conta").put("valor", "12 €"));
    }

    private static long utc(int ano, int mes, int dia) {
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // clear resets the time fields, so the result is midnight UTC of that day; the month
        // argument is 1-based and converted for Calendar.
        c.clear();
        c.set(ano, mes - 1, dia);
        return c.getTimeInMillis();
    }

    @Test
    public void docFamiliaCriaEAtualizaOEvento() throws Exception {
        long cal = calendario(app, "Casa", "LOCAL", "m", "m", 700, 1);
        // The "prazo" value in the config becomes the title's prefix, as "Fim: Água (Casa)" shows,
        // with the group name in parentheses.
        Calendario.gravarConfig(app, "{\"fam\":true,\"prazo\":\"Fim\"}");
        Calendario.docFamilia(app, "Casa", doc("7", "2027-03-05"));
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(cal, c.getLong(c.getColumnIndex("calendar_id")));
            assertEquals("Fim: Água (Casa)", c.getString(c.getColumnIndex("title")));
            // Summary, amount, a blank line, then the signature. The ignorados case with this
            // signature shows that such events are left out of reminders and the list.
            assertEquals("Conta\n12 €\n\n— Vê Lá Isto", c.getString(c.getColumnIndex("description")));
            assertEquals(utc(2027, 3, 5), c.getLong(c.getColumnIndex("dtstart")));
            // An all-day event in UTC runs from the deadline's midnight to the next midnight:
            // 2027-03-05 gives the range up to 2027-03-06.
            assertEquals(utc(2027, 3, 6), c.getLong(c.getColumnIndex("dtend")));
            assertEquals(1, c.getInt(c.getColumnIndex("allDay")));
            assertEquals("UTC", c.getString(c.getColumnIndex("eventTimezone")));
        }
        // The same document id with a new deadline updates the existing event instead of adding a
        // second one.
        Calendario.docFamilia(app, "Casa", doc("7", "2027-04-01"));
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(utc(2027, 4, 1), c.getLong(c.getColumnIndex("dtstart")));
        }
        try (Cursor c = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // One reminder, not two, survives the update. 900 minutes before midnight UTC is 09:00
            // UTC of the previous day (1440 − 900 = 540 minutes).
            assertEquals(900, c.getInt(c.getColumnIndex("minutes")));
        }
    }

    @Test
    public void docFamiliaApagaOuNaoFazNada() throws Exception {
        calendario(app, "Casa", "LOCAL", "m", "m", 700, 1);
        Calendario.docFamilia(app, "Casa", doc("1", "2027-03-05"));
        assertEquals(0, contar(app, Events.CONTENT_URI));     // "fam" desligado

        Calendario.gravarConfig(app, "{\"fam\":true}");
        Calendario.docFamilia(app, "Casa", doc("1", "2027-03-05"));
        Calendario.docFamilia(app, "Casa", doc("2", "2027-03-06"));
        Calendario.docFamilia(app, "Casa", doc("3", "2027-03-07"));
        // Of the three events, an "apagado" item removes doc 1 and an empty deadline removes doc
        // 2, so only doc 3 is left.
        Calendario.docFamilia(app, "Casa", new JSONObject().put("tipo", "apagado").put("doc", "1"));
        Calendario.docFamilia(app, "Casa", doc("2", ""));
        assertEquals(1, contar(app, Events.CONTENT_URI));

        // This event carries no signature in its description, and apagarTodos is expected to leave
        // it while removing the app's events.
        long meu = evento(app, 1, "Jantar", System.currentTimeMillis(), null, null);
        Calendario.apagarTodos(app);
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(meu, c.getLong(c.getColumnIndex("_id")));
        }
    }

    /** Daqui a dois dias, à hora dada (hora local). */
    private static long depoisDeAmanha(int hora, int minuto) {
        // The time is local and the seconds and milliseconds are zeroed, so the expected reminder
        // times below match exactly.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 2);
        c.set(Calendar.HOUR_OF_DAY, hora);
        c.set(Calendar.MINUTE, minuto);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Os eventos que nem os avisos nem a lista contam. */
    private void ignorados(long cal) {
        long dia = depoisDeAmanha(11, 0);
        long escondido = calendario(app, "Escondido", "LOCAL", "e", "e", 700, 0);
        // A hidden calendar, an all-day event, a cancelled event, an event the user declined, and
        // an event carrying the app's signature.
        evento(app, escondido, "Invisível", dia, null, null);
        evento(app, cal, "Todo o dia", dia, "allDay", 1);
        evento(app, cal, "Cancelado", dia, "eventStatus", Events.STATUS_CANCELED);
        evento(app, cal, "Recusado", dia, "selfAttendeeStatus", CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
        evento(app, cal, "Prazo", dia, "description", "x\n\n— Vê Lá Isto");
        // This event started ten minutes ago (600 000 ms) and is still running, yet it is expected
        // to be skipped.
        evento(app, cal, "Começado", System.currentTimeMillis() - 600_000L, null, null);
    }

    @Test
    public void consultasAgendaOsAvisos() throws Exception {
        long cal = calendario(app, "Casa", "LOCAL", "m", "m", 700, 1);
        ignorados(cal);
        // A stale "cal-" reminder. The exact map comparison at the end expects consultas to remove
        // it.
        Lembretes.agendar(app, new JSONObject().put("chave", "cal-velho").put("quando", System.currentTimeMillis() + 60_000L));
        long dez = depoisDeAmanha(10, 0), oito = depoisDeAmanha(8, 0), sete = depoisDeAmanha(7, 0);
        long a = evento(app, cal, "Dentista", dez, null, null);
        long b = evento(app, cal, "Análises", oito, null, null);
        long c = evento(app, cal, "Vacina", sete, null, null);
        Calendario.gravarConfig(app, "{\"consultas\":true}");
        Calendario.consultas(app);

        Calendar vespera = Calendar.getInstance();
        vespera.setTimeInMillis(depoisDeAmanha(19, 0));
        vespera.add(Calendar.DAY_OF_MONTH, -1);
        Map<String, Long> esperado = new HashMap<>();
        // Keys read "cal-<event id>-<start>-v" for the eve reminder at 19:00 the day before, and
        // "-d" for the day itself.
        esperado.put("cal-" + a + "-" + dez + "-v", vespera.getTimeInMillis());
        esperado.put("cal-" + b + "-" + oito + "-v", vespera.getTimeInMillis());
        esperado.put("cal-" + c + "-" + sete + "-v", vespera.getTimeInMillis());
        // Worked times: 10:00 gives 08:00, two hours earlier; 08:00 gives 07:30 and 07:00 gives
        // 06:30, thirty minutes earlier.
        esperado.put("cal-" + a + "-" + dez + "-d", dez - 2 * 3600_000L);
        esperado.put("cal-" + b + "-" + oito + "-d", depoisDeAmanha(7, 30));
        esperado.put("cal-" + c + "-" + sete + "-d", sete - 30 * 60_000L);
        Map<String, Long> agendados = new HashMap<>();
        JSONArray lista = Lembretes.lista(app);
        for (int i = 0; i < lista.length(); i++) {
            JSONObject l = lista.getJSONObject(i);
            agendados.put(l.getString("chave"), l.getLong("quando"));
            assertEquals("consultas", l.getString("canal"));
            if (l.getString("chave").equals("cal-" + a + "-" + dez + "-v"))
                assertEquals("Amanhã às 10:00: Dentista · Centro", l.getString("texto"));
            if (l.getString("chave").equals("cal-" + c + "-" + sete + "-d"))
                assertEquals("Hoje às 7:00: Vacina · Centro", l.getString("falar"));
        }
        assertEquals(esperado, agendados);
    }

    @Test
    public void proximasListaAsMarcacoes() throws Exception {
        long cal = calendario(app, "Casa", "LOCAL", "m", "m", 700, 1);
        ignorados(cal);
        long dez = depoisDeAmanha(10, 0), oito = depoisDeAmanha(8, 0);
        evento(app, cal, "Dentista ", dez, null, null);
        evento(app, cal, "Análises", oito, null, null);
        // With "consultas" off the list is empty even though events exist.
        assertEquals("[]", Calendario.proximas(app, 72));
        Calendario.gravarConfig(app, "{\"consultas\":true}");
        JSONArray esperado = new JSONArray()
                .put(new JSONObject().put("inicio", oito).put("titulo", "Análises").put("local", "Centro"))
                .put(new JSONObject().put("inicio", dez).put("titulo", "Dentista").put("local", "Centro"));
        // Sorted by start, so 08:00 "Análises" comes before 10:00 "Dentista". The title's trailing
        // space is trimmed.
        assertEquals(esperado.toString(), Calendario.proximas(app, 72));
        // A one-hour window excludes events two days away.
        assertFalse(Calendario.proximas(app, 1).contains("Dentista"));
    }
}
