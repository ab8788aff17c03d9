package hr.gardavia.taksimetar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Izrada PDF dokumenata iz HTML-a preko skrivenog WebView-a. Gotov PDF sprema se
 * u cache mapu (i u Preuzimanja na Androidu 10+), može se poslati drugoj aplikaciji
 * ili ispisati preko Android-ovog PrintManagera.
 */
final class Dokument {

  static final int A4_SIRINA = 794;   // A4 širina u CSS pikselima (210 mm @ 96 dpi)
  static final int PT_W = 595;        // A4 širina u PostScript točkama
  static final int PT_H = 842;        // A4 visina u PostScript točkama
  /**
   * Together with PT_W and PT_H, this keeps each page slice at the A4 aspect ratio.
   */
  static final int A4_VISINA = 1123;  // A4 visina u CSS pikselima (297/210·794)

  interface Javi { void poruka(String tekst); }

  private final Activity activity;
  private final FrameLayout korijen;
  private final Javi javi;
  private WebView pdfWeb;

  Dokument(Activity activity, FrameLayout korijen, Javi javi) {
    this.activity = activity;
    this.korijen = korijen;
    this.javi = javi;
  }

  /**
   * The folder is created on demand; DatotekaProvider resolves shared URIs against this same
   * folder.
   */
  static File mapa(Context ctx) {
    File m = new File(ctx.getCacheDir(), "dijeli");
    if (!m.exists()) m.mkdirs();
    return m;
  }

  /**
   * Runs of separators, wildcard characters and line breaks become one dash, so the result is a
   * single file name: "a/b:c" becomes "a-b-c.pdf", and null or empty input becomes "dokument.pdf".
   */
  static String sigurnoIme(String naziv) {
    String n = (naziv == null ? "" : naziv).replaceAll("[\\\\/:*?\"<>|\\n\\r]+", "-").trim();
    if (n.isEmpty()) n = "dokument";
    if (!n.toLowerCase().endsWith(".pdf")) n += ".pdf";
    return n;
  }

  /**
   * Renderira [html] u A4 PDF preko skrivenog WebView-a; [radnja]: "ispisi" → PrintManager,
   * "posalji" → spremanje i slanje, inače samo spremanje. [stranice] = broj A4 stranica html-a.
   * Istodobno se izrađuje samo jedan dokument.
   */
  void izradi(String html, String naziv, String radnja, int stranice) {
    // Because only zatvori clears pdfWeb, this also rejects a request made during the 900 ms delay
    // or while drawing.
    if (pdfWeb != null) {
      javi.poruka("Pričekajte trenutak – izrađuje se drugi dokument.");
      return;
    }
    final String imeF = sigurnoIme(naziv);
    // At least one page is laid out, even when stranice is zero or negative.
    final int brojStranica = Math.max(1, stranice);
    final float gustoca = activity.getResources().getDisplayMetrics().density;
    // Width in device pixels: at density 2.0 it is 1588 px, and the view's height becomes pages ×
    // 1123 × 2.
    final int sirina = Math.round(A4_SIRINA * gustoca);
    pdfWeb = new WebView(activity);
    pdfWeb.setBackgroundColor(Color.WHITE);
    pdfWeb.getSettings().setAllowFileAccess(true);
    pdfWeb.getSettings().setJavaScriptEnabled(false);
    pdfWeb.getSettings().setTextZoom(100);
    pdfWeb.getSettings().setUseWideViewPort(false);
    pdfWeb.getSettings().setLoadWithOverviewMode(false);
    pdfWeb.setVerticalScrollBarEnabled(false);
    pdfWeb.setTranslationX(-10f * sirina); // izvan ekrana; nikad se ne vidi
    // Index 0 places the view beneath its siblings; the fixed size makes the layout independent of
    // the screen.
    korijen.addView(pdfWeb, 0, new FrameLayout.LayoutParams(sirina,
        Math.round(brojStranica * A4_VISINA * gustoca)));
    pdfWeb.setWebViewClient(new WebViewClient() {
      // The flag makes sure drawing is scheduled only once, even if onPageFinished fires again for
      // the same load.
      boolean gotovo = false;
      @Override public void onPageFinished(WebView v, String url) {
        if (gotovo) return;
        gotovo = true;
        // kratka pauza da se sadržaj stigne iscrtati
        v.postDelayed(() -> nacrtaj(v, imeF, brojStranica, gustoca, sirina, radnja), 900);
      }
    });
    // With this base URL, relative references in the HTML resolve to the app's assets.
    pdfWeb.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
  }

  private void crtaj(OutputStream izlaz, WebView web, int stranice, float gustoca, int sirina) throws IOException {
    PdfDocument pdf = new PdfDocument();
    try {
      // Svaki A4 isječak WebView-a (sirina × A4_VISINA·gustoca) skalira se
      // na jednu PDF stranicu od PT_W×PT_H točaka.
      float m = (float) PT_W / sirina, visST = A4_VISINA * gustoca;
      for (int i = 0; i < stranice; i++) {
        PdfDocument.Page stranica = pdf.startPage(
            new PdfDocument.PageInfo.Builder(PT_W, PT_H, i + 1).create());
        Canvas canvas = stranica.getCanvas();
        canvas.scale(m, m);
        canvas.translate(0, -i * visST);
        canvas.clipRect(0, i * visST, sirina, (i + 1) * visST);
        web.draw(canvas);
        pdf.finishPage(stranica);
      }
      // The finally block closes the document even when writing fails.
      pdf.writeTo(izlaz);
    } finally {
      pdf.close();
    }
  }

  private void zatvori(WebView web) {
    korijen.removeView(web);
    web.destroy();
    pdfWeb = null;
  }

  /**
   * Runs on the UI thread via postDelayed. The WebView is removed and destroyed on both paths:
   * before the error message on failure, and before the file is used on success.
   */
  private void nacrtaj(WebView web, String naziv, int stranice, float gustoca, int sirina, String radnja) {
    File izlaz = new File(mapa(activity), naziv);
    try (FileOutputStream fos = new FileOutputStream(izlaz)) {
      crtaj(fos, web, stranice, gustoca, sirina);
    } catch (Exception e) {
      javi.poruka("PDF nije izrađen: " + e.getMessage());
      zatvori(web);
      return;
    }
    zatvori(web);
    // Printing skips the Downloads copy and the final message.
    if ("ispisi".equals(radnja)) { ispisi(izlaz, stranice); return; }
    // PDF se sprema i u Preuzimanja (Android 10+).
    boolean spremljen = spremiUPreuzimanja(izlaz);
    // Sharing uses the cache file whether or not the Downloads copy succeeded.
    if ("posalji".equals(radnja)) posalji(izlaz);
    javi.poruka(spremljen
        ? "PDF spremljen u Preuzimanja › " + mapaPreuzimanja() + " (" + naziv + ")"
        : "PDF je spreman");
  }

  /** Naziv podmape u Preuzimanjima — ime aplikacije. */
  private String mapaPreuzimanja() { return activity.getString(R.string.app_name); }

  /** Android 10+: kopija u Preuzimanja preko MediaStorea, bez posebne dozvole;
   * na starijima false = cache ostaje jedini put. */
  private boolean spremiUPreuzimanja(File izlaz) {
    // API 29 is Android 10, the first level with MediaStore.Downloads and RELATIVE_PATH.
    if (Build.VERSION.SDK_INT < 29) return false;
    try {
      android.content.ContentValues cv = new android.content.ContentValues();
      cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, izlaz.getName());
      cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/pdf");
      cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
          android.os.Environment.DIRECTORY_DOWNLOADS + "/" + mapaPreuzimanja());
      Uri uri = activity.getContentResolver().insert(
          android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) return false;
      try (FileInputStream ulaz = new FileInputStream(izlaz);
           OutputStream ostream = activity.getContentResolver().openOutputStream(uri)) {
        kopiraj(ulaz, ostream);
      }
      // Any failure, including a null output stream from the resolver, is caught and yields false.
      return true;
    } catch (Exception e) { return false; }
  }

  private void posalji(File izlaz) {
    // The authority is the package name plus ".datoteke", and the last segment is the encoded file
    // name, which DatotekaProvider maps back to a file in mapa.
    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".datoteke/"
        + Uri.encode(izlaz.getName()));
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("application/pdf");
    send.putExtra(Intent.EXTRA_STREAM, uri);
    // The subject is the name without ".pdf" and with dashes as spaces: "a-b.pdf" becomes "a b".
    send.putExtra(Intent.EXTRA_SUBJECT, izlaz.getName().replace(".pdf", "").replace('-', ' '));
    // Eksplicitan ClipData, da odabrana aplikacija iz chooser-a dobije dozvolu
    // čitanja content:// URI-ja (DatotekaProvider).
    send.setClipData(android.content.ClipData.newRawUri(izlaz.getName(), uri));
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(Intent.createChooser(send, "Pošalji: " + izlaz.getName()));
    } catch (Exception e) {
      javi.poruka("Nema aplikacije za slanje datoteke.");
    }
  }

  /**
   * brojStranica is the page count from izradi and is reported to the print framework. onWrite
   * ignores the requested ranges, streams the whole PDF and reports all pages as written.
   */
  private void ispisi(File datoteka, int brojStranica) {
    PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
    final String ime = datoteka.getName();
    PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
      @Override public void onLayout(PrintAttributes stari, PrintAttributes novi,
                                     android.os.CancellationSignal signal, LayoutResultCallback cb, Bundle b) {
        if (signal.isCanceled()) { cb.onLayoutCancelled(); return; }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(ime)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(brojStranica).build();
        // Layout counts as changed on the first call or when the attributes differ, which makes
        // the framework ask for a fresh write.
        cb.onLayoutFinished(info, stari == null || !stari.equals(novi));
      }
      @Override public void onWrite(PageRange[] stranice, ParcelFileDescriptor dest,
                                    android.os.CancellationSignal signal, WriteResultCallback cb) {
        try (FileInputStream ulaz = new FileInputStream(datoteka);
             OutputStream ostream = new FileOutputStream(dest.getFileDescriptor())) {
          kopiraj(ulaz, ostream);
          cb.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
        } catch (Exception e) { cb.onWriteFailed(e.getMessage()); }
      }
    };
    pm.print(ime, adapter, new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
  }

  /**
   * Copies until read returns -1; the callers close both streams.
   */
  private static void kopiraj(InputStream ulaz, OutputStream izlaz) throws IOException {
    byte[] buf = new byte[16384];
    int r;
    while ((r = ulaz.read(buf)) > 0) izlaz.write(buf, 0, r);
  }
}
