/*
 * Start of the app without a device: does the host's part under Robolectric (registers the
 * calendar stand-in, starts the family server stand-in, grants the calendar permissions and
 * points the family config at that server), launches MainActivity and prints what it shows.
 * Run with: mvn -q test -Dtest=Arranque
 */
package pt.elvotor.velaisto;

import android.Manifest;
import android.app.Application;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarioDispositivo.class, CalendarContract.AUTHORITY);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        ServidorFamilia servidor = new ServidorFamilia(0, "app", 50);
        try {
            Familia.configurar(app, "{\"servidor\":\"" + servidor.endereco() + "\",\"appKey\":\"app\",\"grupos\":[]}");
            MainActivity ecra = Robolectric.buildActivity(MainActivity.class).setup().get();
            mostrar(ecra.getWindow().getDecorView());
        } finally {
            servidor.parar();
        }
    }

    private static void mostrar(View v) {
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) mostrar(((ViewGroup) v).getChildAt(i));
    }
}
