/*
 * Runs MediaStoreExport.export against a fake MediaStore provider. It checks where the files land,
 * that the main file's content URI reads back, that no row is left pending, that a repeated export
 * reuses what is already there, and that a failed copy keeps only rows for files that were copied.
 * FakeMediaStore keeps its rows in memory and maps each row to a real file under the public
 * storage root, so tests can assert both the provider's state and the files on disk.
 */
package com.lanrevan.app.data;

import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.IS_PENDING;
import static android.provider.MediaStore.MediaColumns.RELATIVE_PATH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J17 on API 29+: a finished task lands in Download/Ampel/<task>/<its folders>. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreExportTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * Set in setUp, so each test gets a fresh provider with no rows.
   */
  private FakeMediaStore store;

  @Before public void setUp() {
    // Registering under MediaStore.AUTHORITY routes the exporter's resolver calls to the fake.
    store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
  }

  @Test public void exportLandsUnderDownloadAmpelWithSubfolderAndReadableUri() throws Exception {
    File src = tmp.newFolder("Show S01");
    File ep = write(new File(src, "ep1.mkv"), "episode one");
    // A nested file, so the export must recreate the Extras subfolder.
    File extra = write(new File(src, "Extras/making of.mp4"), "extra");

    // The arguments are the source folder, the files to copy, the main file and the task name.
    PublicExport.Result r = MediaStoreExport.export(ctx, src, Arrays.asList(ep, extra), ep, "Show S01");

    // r.error serves as the failure message.
    assertTrue(r.error, r.ok);
    File dir = new File(PublicStorage.publicRoot(), "Show S01");
    assertEquals(new File(Environment.getExternalStoragePublicDirectory("Download"), "Ampel/Show S01").getAbsolutePath(), r.dirPath);
    assertEquals(new File(dir, "ep1.mkv").getAbsolutePath(), r.mainPath);
    assertEquals("extra", text(new File(dir, "Extras/making of.mp4")));
    // Reading through the content URI goes through FakeMediaStore.openFile.
    assertEquals("episode one", read(Uri.parse(r.mainUri)));
    // Every row must have IS_PENDING cleared once the export finishes.
    for (ContentValues v : store.rows.values()) assertEquals(Integer.valueOf(0), v.getAsInteger(IS_PENDING));

    // A retry finds the same bytes already there and makes no second copy.
    PublicExport.Result again = MediaStoreExport.export(ctx, src, Arrays.asList(ep, extra), ep, "Show S01");
    assertEquals(r.mainUri, again.mainUri);
    // There are still two rows, one per file, so the retry inserted nothing.
    assertEquals(2, store.rows.size());
  }

  @Test public void failedCopyLeavesNoRow() throws Exception {
    File src = tmp.newFolder("Broken");
    File ok = write(new File(src, "a.mp4"), "aaa");
    // This file is never written, so opening it fails partway through the export.
    File gone = new File(src, "b.mp4"); // listed but vanished before the copy

    PublicExport.Result r = MediaStoreExport.export(ctx, src, Arrays.asList(ok, gone), ok, "Broken");

    assertFalse(r.ok);
    assertFalse(r.error.isEmpty());
    // Only the row for the file that was copied stays.
    assertEquals(1, store.rows.size());
    assertFalse(new File(PublicStorage.publicRoot(), "Broken/b.mp4").exists());
  }

  /**
   * Creates the parent folders first, so nested paths can be written.
   */
  private static File write(File f, String s) throws Exception {
    f.getParentFile().mkdirs();
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes(StandardCharsets.UTF_8)); }
    return f;
  }

  private static String text(File f) throws Exception {
    return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private String read(Uri uri) throws Exception {
    try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PublicExport.copyStream(in, out);
      return out.toString("UTF-8");
    }
  }

  /**
   * Stands in for the MediaStore provider: one row per insert, its file at RELATIVE_PATH +
   * DISPLAY_NAME under the storage root, the parent of the public Download directory (Robolectric's
   * getExternalStorageDirectory is elsewhere).
   */
  public static class FakeMediaStore extends ContentProvider {
    /**
     * Package-visible so tests can inspect the rows; keyed by the id that ends each row's URI.
     */
    final Map<Long, ContentValues> rows = new HashMap<>();
    private long nextId = 1;

    private static File fileOf(ContentValues v) {
      File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
      // RELATIVE_PATH is joined to DISPLAY_NAME with no separator, so the relative path must end
      // with one.
      return new File(root, v.getAsString(RELATIVE_PATH) + v.getAsString(DISPLAY_NAME));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
      long id = nextId++;
      // A copy is stored, so later changes to the caller's values do not alter the row.
      rows.put(id, new ContentValues(v));
      // Only the folder is made; the file itself appears when it is written through openFile.
      fileOf(v).getParentFile().mkdirs();
      return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) {
      // Merges the new values into the stored row; the id must already exist.
      rows.get(ContentUris.parseId(uri)).putAll(v);
      return 1;
    }

    @Override public int delete(Uri uri, String sel, String[] args) {
      ContentValues v = rows.remove(ContentUris.parseId(uri));
      // The row's file is removed along with the row; an unknown id returns 0.
      if (v != null) fileOf(v).delete();
      return v == null ? 0 : 1;
    }

    /** Only the lookup by RELATIVE_PATH and DISPLAY_NAME that the exporter makes. */
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
      MatrixCursor c = new MatrixCursor(proj);
      for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
        ContentValues v = e.getValue();
        // The selection string is ignored; args[0] must be the relative path and args[1] the
        // display name.
        if (!args[0].equals(v.getAsString(RELATIVE_PATH)) || !args[1].equals(v.getAsString(DISPLAY_NAME))) continue;
        Object[] row = new Object[proj.length];
        for (int i = 0; i < proj.length; i++) {
          // _ID comes from the map key and SIZE from the file's current length, so a lookup sees
          // how many bytes were really written; other columns come from the stored values.
          row[i] = MediaStore.MediaColumns._ID.equals(proj[i]) ? e.getKey()
              : MediaStore.MediaColumns.SIZE.equals(proj[i]) ? fileOf(v).length() : v.get(proj[i]);
        }
        c.addRow(row);
      }
      return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      ContentValues v = rows.get(ContentUris.parseId(uri));
      if (v == null) throw new FileNotFoundException(uri.toString());
      // Opens the row's file with the mode string parsed into open flags.
      return ParcelFileDescriptor.open(fileOf(v), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override public String getType(Uri uri) { return null; }
  }
}
