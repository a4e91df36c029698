/*
 * Robolectric tests that drive MainActivity through its views: one saves both configs with the
 * "Guardar" button, the other opens the screen from a notification intent. Views are found by
 * index in the column below the ScrollView.
 */
package pt.elvotor.velaisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A coluna do ecrã: aviso, as duas configurações, "Guardar", "Apagar eventos", estado. */
    private static ViewGroup coluna(MainActivity a) {
        ViewGroup conteudo = a.findViewById(android.R.id.content);
        // The content frame's first child is the ScrollView, and its first child is the column.
        return (ViewGroup) ((ViewGroup) conteudo.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void guardarGravaAsConfiguracoes() throws Exception {
        Calendario.gravarConfig(app, "{\"fam\":false}");
        ViewGroup col = coluna(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("{\"fam\":false}", ((EditText) col.getChildAt(1)).getText().toString());
        // With nothing saved, the Familia field shows an empty object and no alarm is scheduled.
        assertEquals("{}", ((EditText) col.getChildAt(2)).getText().toString());
        ShadowAlarmManager alarmes = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        assertTrue(alarmes.getScheduledAlarms().isEmpty());

        ((EditText) col.getChildAt(1)).setText("{\"fam\":true}");
        ((EditText) col.getChildAt(2)).setText("{\"grupos\":[{\"grupo\":\"g1\",\"desde\":500}]}");
        // The button at index 3 is "Guardar". The second save keeps g1's stored "desde" of 500 but
        // takes 10 for the new group g2.
        col.getChildAt(3).performClick();
        ((EditText) col.getChildAt(2)).setText("{\"grupos\":[{\"grupo\":\"g1\",\"desde\":300},{\"grupo\":\"g2\",\"desde\":10}]}");
        col.getChildAt(3).performClick();

        assertTrue(Calendario.config(app).getBoolean("fam"));
        JSONArray grupos = Familia.config(app).getJSONArray("grupos");
        assertEquals(500, grupos.getJSONObject(0).getLong("desde"));
        assertEquals(10, grupos.getJSONObject(1).getLong("desde"));
        // After saving, the pending alarm carries the Familia.ACAO action.
        assertEquals(Familia.ACAO, Shadows.shadowOf(alarmes.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals(Familia.config(app).toString(), ((EditText) col.getChildAt(2)).getText().toString());
    }

    @Test
    public void abertoPorUmAvisoFalaELeACarta() throws Exception {
        long hora = System.currentTimeMillis() + 3600_000L;
        Lembretes.agendar(app, new JSONObject().put("chave", "p-1").put("carta", "f-1").put("quando", hora));
        Lembretes.agendar(app, new JSONObject().put("chave", "p-2").put("carta", "f-2").put("quando", hora));
        Intent i = new Intent(app, MainActivity.class).putExtra("falar", "Paga a água").putExtra("carta", "f-1");
        ViewGroup col = coluna(Robolectric.buildActivity(MainActivity.class, i).setup().get());

        assertEquals("Paga a água\nf-1", ((TextView) col.getChildAt(0)).getText().toString());
        TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init callback is triggered by hand, since speaking waits for it.
        Shadows.shadowOf(voz).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Paga a água", Shadows.shadowOf(voz).getLastSpokenText());
        // Opening letter "f-1" removed its reminder and left the one for "f-2".
        assertEquals(1, Lembretes.lista(app).length());
        assertEquals("f-2", Lembretes.lista(app).getJSONObject(0).getString("carta"));
    }
}
