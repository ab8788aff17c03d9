/*
 * Stand-in for the host's native PDF writer, which Robolectric lacks (robolectric.properties names
 * it): PdfDocument's native calls are handed on to PDFBox, which writes one page of the given size
 * for each page. What is drawn on a page's canvas is not rendered.
 */
package hr.gardavia.taksimetar.zamjena;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PdfDocument.class)
public class PdfZamjena {
    private static final Map<Long, PDDocument> DOKUMENTI = new ConcurrentHashMap<>();
    private static final AtomicLong BROJ = new AtomicLong();

    @Implementation
    protected long nativeCreateDocument() {
        long dokument = BROJ.incrementAndGet();
        DOKUMENTI.put(dokument, new PDDocument());
        return dokument;
    }

    /** The page's canvas is the host's canvas without a bitmap, so it draws nowhere. */
    @Implementation
    protected static long nativeStartPage(long dokument, int sirina, int visina,
            int lijevo, int vrh, int desno, int dno) throws ReflectiveOperationException {
        DOKUMENTI.get(dokument).addPage(new PDPage(new PDRectangle(sirina, visina)));
        Method platno = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        platno.setAccessible(true);
        return (long) platno.invoke(null, 0L);
    }

    @Implementation
    protected void nativeWriteTo(long dokument, OutputStream izlaz, byte[] blok) throws IOException {
        DOKUMENTI.get(dokument).save(izlaz);
    }

    @Implementation
    protected void nativeClose(long dokument) throws IOException {
        DOKUMENTI.remove(dokument).close();
    }
}
