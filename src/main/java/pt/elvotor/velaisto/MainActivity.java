/*
 * The app's one screen, built in code: the JSON configs of Calendario and Familia in two fields,
 * "Guardar" to store both, "Apagar eventos" to remove the app's calendar events, and a text with
 * the calendar state and the appointments of the next 72 hours. Opened from a notification, it
 * shows the "falar" extra and speaks it, and shows the "carta" extra and drops its reminders.
 */
package pt.elvotor.velaisto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private EditText cfgCalendario, cfgFamilia;
    private TextView aviso, estado;
    private TextToSpeech voz;

    /**
     * Builds the screen as a ScrollView around one vertical column. MainActivityTest finds each
     * field by its position in that column, so adding or reordering views here breaks its indexes.
     */
    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        setTitle(R.string.app_name);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(32, 32, 32, 32);
        col.setBackgroundColor(getResources().getColor(R.color.bg));
        // aviso is the column's first child and shows the text that abrir takes from a
        // notification's extras.
        aviso = new TextView(this);
        col.addView(aviso);
        cfgCalendario = campo(col);
        cfgFamilia = campo(col);
        botao(col, "Guardar").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { guardar(); }
        });
        botao(col, "Apagar eventos").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Calendario.apagarTodos(MainActivity.this); atualizar(); }
        });
        estado = new TextView(this);
        col.addView(estado);
        ScrollView pagina = new ScrollView(this);
        pagina.setBackgroundColor(getResources().getColor(R.color.bg));
        pagina.addView(col);
        setContentView(pagina);

        // These calls must stay after the views exist, because mostrarConfigs fills the two fields
        // and abrir writes into aviso.
        pedirPermissoes();
        // MainActivityTest expects this to schedule no alarm while no Familia config has been
        // saved.
        Familia.agendar(this);
        mostrarConfigs();
        abrir(getIntent());
    }

    private EditText campo(LinearLayout col) {
        EditText e = new EditText(this);
        e.setBackgroundColor(getResources().getColor(R.color.paper));
        e.setPadding(16, 16, 16, 16);
        col.addView(e);
        return e;
    }

    private Button botao(LinearLayout col, String palavra) {
        Button b = new Button(this);
        b.setText(palavra);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(getResources().getColor(R.color.accent));
        col.addView(b);
        return b;
    }

    private void pedirPermissoes() {
        // Runtime permissions exist only from API 23, so older devices skip the request. The
        // notification permission is asked for only from API 33.
        if (Build.VERSION.SDK_INT < 23) return;
        List<String> faltam = new ArrayList<>();
        List<String> pedidas = new ArrayList<>();
        pedidas.add(Manifest.permission.READ_CALENDAR);
        pedidas.add(Manifest.permission.WRITE_CALENDAR);
        if (Build.VERSION.SDK_INT >= 33) pedidas.add(Manifest.permission.POST_NOTIFICATIONS);
        for (String p : pedidas)
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) faltam.add(p);
        // Only the missing permissions are requested, and request code 1 is not checked when the
        // answers arrive.
        if (!faltam.isEmpty()) requestPermissions(faltam.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int pedido, String[] permissoes, int[] respostas) {
        // Any answer just refreshes the state text, which reports whether calendar reading and
        // writing are allowed.
        atualizar();
    }

    private void guardar() {
        Calendario.gravarConfig(this, cfgCalendario.getText().toString());
        Familia.configurar(this, cfgFamilia.getText().toString());
        // os avisos das consultas seguem a nova configuração
        Calendario.consultas(this);
        // The fields are refilled from what was stored, not left as typed. In MainActivityTest a
        // second save giving group g1 "desde" 300 still shows the stored 500.
        mostrarConfigs();
        atualizar();
    }

    private void mostrarConfigs() {
        cfgCalendario.setText(Calendario.config(this).toString());
        cfgFamilia.setText(Familia.config(this).toString());
    }

    private void atualizar() {
        // The text is estado's JSON, a newline, then proximas' list of appointments starting
        // within 72 hours.
        estado.setText(Calendario.estado(this) + "\n" + Calendario.proximas(this, 72));
    }

    @Override
    protected void onResume() {
        super.onResume();
        atualizar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // first started the activity.
        setIntent(intent);
        abrir(intent);
    }

    /* Vindo de uma notificação: mostra e diz o texto; a carta fica lida. */
    private void abrir(Intent intent) {
        final String falar = intent.getStringExtra("falar");
        String carta = intent.getStringExtra("carta");
        StringBuilder texto = new StringBuilder();
        // With neither extra present, aviso is set to empty text.
        if (falar != null) texto.append(falar);
        if (carta != null) {
            // The newline is added only when falar text came first. With both extras the screen
            // shows, for example, "Paga a água\nf-1".
            texto.append(texto.length() > 0 ? "\n" : "").append(carta);
            // MainActivityTest expects this to remove the pending reminders whose carta is this
            // one and to keep the others.
            Lembretes.cancelarCarta(this, carta);
        }
        aviso.setText(texto);
        if (falar == null) return;
        // Shutting down the earlier engine first keeps a second notification from leaving two
        // engines running.
        if (voz != null) voz.shutdown();
        // Speech waits for onInit because the engine is not ready when the constructor returns.
        // falar is final so the listener can read it.
        voz = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            public void onInit(int estado) {
                // QUEUE_FLUSH drops anything still queued. If the engine fails to start, nothing
                // is spoken.
                if (estado == TextToSpeech.SUCCESS) voz.speak(falar, TextToSpeech.QUEUE_FLUSH, null, "falar");
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (voz != null) voz.shutdown();
        super.onDestroy();
    }
}
