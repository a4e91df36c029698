/*
 * Tests that the Ficheiros provider serves files from its folder: a query on a file's uri returns
 * its name and byte size, and openInputStream returns its contents. The MIME type is taken from
 * the extension without regard to case, with image/jpeg when there is none. A name containing a
 * space gets a null cursor and a FileNotFoundException.
 */
package pt.elvotor.velaisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FicheirosTest {

    @Test
    public void serveOsFicheirosDaPasta() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        try (FileOutputStream o = new FileOutputStream(new java.io.File(Ficheiros.dir(app), "conta.pdf"))) {
            o.write("abc".getBytes());
        }
        try (Cursor c = cr.query(Ficheiros.uri("conta.pdf"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("conta.pdf", c.getString(0));
            // Column 0 holds the name and column 1 the size: "abc" is 3 bytes.
            assertEquals(3, c.getLong(1));
        }
        assertEquals("application/pdf", cr.getType(Ficheiros.uri("conta.pdf")));
        assertEquals("application/vnd.android.package-archive", cr.getType(Ficheiros.uri("A.APK")));
        assertEquals("image/jpeg", cr.getType(Ficheiros.uri("foto")));
        try (InputStream i = cr.openInputStream(Ficheiros.uri("conta.pdf"))) {
            assertEquals("abc", new String(i.readAllBytes()));
        }
        assertNull(cr.query(Ficheiros.uri("a b.pdf"), null, null, null, null));
        try {
            cr.openInputStream(Ficheiros.uri("a b.pdf"));
            fail();
        } catch (FileNotFoundException esperado) { }
    }
}
