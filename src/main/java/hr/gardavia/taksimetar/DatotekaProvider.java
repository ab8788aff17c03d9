/*
 * Serves PDFs from the cache subfolder given by Dokument.mapa to other apps. datoteka maps the
 * URI's last segment to a file in that folder. openFile hands that file out read-only, and query
 * reports its name and size so a receiving app can label it. The write operations return null or 0
 * and change nothing.
 */
package hr.gardavia.taksimetar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ContentProvider za dijeljenje izrađenih PDF-ova iz cache mape preko content:// URI-ja.
 * Samo čitanje prema van; upisivanja i brisanja nema, a putanje izvan mape
 * (../ i slično) se odbijaju.
 */
public class DatotekaProvider extends ContentProvider {

  /**
   * Only the last path segment is used. The canonical-path check then rejects anything that still
   * resolves outside the folder: a segment of ".." gives the parent folder, whose path lacks the
   * trailing separator and fails the prefix test.
   */
  private File datoteka(Uri uri) throws FileNotFoundException {
    File mapa = Dokument.mapa(getContext());
    String ime = uri.getLastPathSegment();
    if (ime == null) throw new FileNotFoundException();
    File f = new File(mapa, ime);
    try {
      // Osiguraj da je putanja zaista unutar našeg cache direktorija (bez ../ trikova).
      if (!f.getCanonicalPath().startsWith(mapa.getCanonicalPath() + File.separator)) {
        throw new FileNotFoundException();
      }
    } catch (IOException e) { throw new FileNotFoundException(); }
    // A missing file also raises FileNotFoundException, which query turns into a null cursor.
    if (!f.exists()) throw new FileNotFoundException(ime);
    return f;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is ignored, so every descriptor handed out is read-only.
    return ParcelFileDescriptor.open(datoteka(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) { return "application/pdf"; }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
    File f;
    try { f = datoteka(uri); } catch (FileNotFoundException e) { return null; }
    // With no projection, both display name and size are returned; any other requested column
    // stays null in the single row.
    if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor c = new MatrixCursor(projection, 1);
    Object[] red = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) red[i] = f.getName();
      else if (OpenableColumns.SIZE.equals(projection[i])) red[i] = f.length();
    }
    c.addRow(red);
    return c;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
  @Override public boolean onCreate() { return true; }
}
