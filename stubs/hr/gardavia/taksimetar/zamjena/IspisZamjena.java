/*
 * Stand-in for the system's print spooler, which Robolectric lacks (robolectric.properties names
 * it): PrintManager.print runs the app's adapter as the spooler would, layout and then write, and
 * the written document becomes the file zadnji, named after the job.
 */
package hr.gardavia.taksimetar.zamjena;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class IspisZamjena {
    public static volatile File zadnji;

    @Implementation
    protected PrintJob print(String ime, PrintDocumentAdapter adapter, PrintAttributes atributi) {
        adapter.onStart();
        // Layout, write and finish all run inside this call, while the real spooler calls the
        // adapter back later, after print has returned.
        adapter.onLayout(null, atributi, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean promjena) {
                        File ispis = new File(System.getProperty("java.io.tmpdir"), ime);
                        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(ispis,
                                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY
                                        | ParcelFileDescriptor.MODE_TRUNCATE)) {
                            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd,
                                    new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                                        @Override
                                        public void onWriteFinished(PageRange[] stranice) {
                                            zadnji = ispis;
                                        }
                                    });
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }, null);
        adapter.onFinish();
        // Gives null where PrintManager.print returns the PrintJob it created.
        return null;
    }
}
