/*
 * Build step after aapt: aapt always gives the "attr" type the first type id, while R.java numbers
 * the types color, drawable, mipmap, string, style from 0x01 with no attr among them. This moves
 * attr to the last id and every other type one id down, in the resources.arsc of the resource apk
 * given as the only argument. public.xml therefore pins each id one type higher than R.java's.
 * The app's values hold no references to its own resources, so in resources.arsc only the ids of
 * the type chunks and the order of the type names change; the compiled AndroidManifest.xml has its
 * references to the app's resources moved one type down as well.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class AttrLast {

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream zo = new ZipOutputStream(out)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                ZipEntry n = new ZipEntry(e.getName());
                if (e.getName().equals("AndroidManifest.xml"))
                    moveReferences(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                if (e.getName().equals("resources.arsc")) {
                    moveAttr(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zo.putNextEntry(n);
                zo.write(data);
                zo.closeEntry();
            }
        }
        Files.write(apk, out.toByteArray());
    }

    private static void moveAttr(ByteBuffer b) {
        for (int pkg = b.getShort(2); pkg < b.limit(); pkg += b.getInt(pkg + 4)) {
            if (b.getShort(pkg) != 0x0200) continue;          // RES_TABLE_PACKAGE_TYPE
            // The type names: rotate the pool's offsets so that "attr" comes last.
            int pool = pkg + b.getInt(pkg + 268);
            int count = b.getInt(pool + 8), offsets = pool + b.getShort(pool + 2);
            int attrOffset = b.getInt(offsets);
            for (int i = 0; i < count - 1; i++) b.putInt(offsets + 4 * i, b.getInt(offsets + 4 * i + 4));
            b.putInt(offsets + 4 * (count - 1), attrOffset);
            // The type spec and type chunks carry their type id in the byte at offset 8.
            int end = pkg + b.getInt(pkg + 4);
            for (int c = pkg + b.getShort(pkg + 2); c < end; c += b.getInt(c + 4)) {
                if (b.getShort(c) != 0x0201 && b.getShort(c) != 0x0202) continue;
                int id = b.get(c + 8) & 0xff;
                b.put(c + 8, (byte) (id == 1 ? count : id - 1));
            }
        }
    }

    private static void moveReferences(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            if (b.getShort(c) != 0x0102) continue;            // RES_XML_START_ELEMENT_TYPE
            int ext = c + b.getShort(c + 2);
            int first = ext + b.getShort(ext + 8), size = b.getShort(ext + 10);
            for (int a = first; a < first + size * b.getShort(ext + 12); a += size) {
                int data = b.getInt(a + 16);
                // A reference (data type 1) to one of the app's resources, of a type after attr.
                if (b.get(a + 15) == 1 && data >>> 24 == 0x7f && (data >> 16 & 0xff) > 1)
                    b.putInt(a + 16, data - 0x10000);
            }
        }
    }
}
