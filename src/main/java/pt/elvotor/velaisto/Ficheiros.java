package pt.elvotor.velaisto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/* Expõe por content:// os ficheiros guardados na pasta "f" da cache privada
   da app; inserir, alterar e apagar não fazem nada. */
public class Ficheiros extends ContentProvider {

    /**
     * uri() builds addresses with this authority, so it has to equal the authority this provider
     * is registered under.
     */
    public static final String AUTH = "pt.elvotor.velaisto.ficheiros";

    /** Pasta dos ficheiros, criada se ainda não existir. */
    public static File dir(Context c) {
        // The folder is in the cache directory, so the system may delete its files when storage
        // runs low.
        File d = new File(c.getCacheDir(), "f");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static Uri uri(String nome) {
        return Uri.parse("content://" + AUTH + "/" + nome);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String nome = uri.getLastPathSegment();
        // Names containing other characters, such as "a b.jpg", throw FileNotFoundException.
        if (nome == null || !nome.matches("[A-Za-z0-9_.-]+")) throw new FileNotFoundException();
        return new File(dir(getContext()), nome);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns mode strings such as "r" or "rw" into open flags.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        // A rejected name gives a null cursor; the projection is ignored and the length is 0 if
        // the file does not exist.
        File f; try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        MatrixCursor cur = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cur.addRow(new Object[]{f.getName(), f.length()});
        return cur;
    }

    @Override
    public String getType(Uri uri) {
        String nome = uri.getLastPathSegment();
        // The match ignores case; every other name, including one without an extension, is
        // reported as image/jpeg.
        if (nome != null && nome.toLowerCase().endsWith(".apk")) return "application/vnd.android.package-archive";
        if (nome != null && nome.toLowerCase().endsWith(".pdf")) return "application/pdf";
        return "image/jpeg";
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
