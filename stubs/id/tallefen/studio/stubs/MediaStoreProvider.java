/*
 * Stand-in for the device's MediaStore provider (authority "media") under Robolectric: rows in an
 * SQLite table, each file at external storage/<relative_path>/<display name>. Only the calls that
 * LocalExport and StudioActivity make: insert, query, update and delete of one row, openFile.
 */
package id.tallefen.studio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase rows;

    @Override
    public boolean onCreate() {
        rows = SQLiteDatabase.create(null);
        rows.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT,"
            + " mime_type TEXT, is_pending INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The uri is ignored and only the selection filters rows, whereas MediaStore also limits a
        // query on an item URI to that item.
        return rows.query("files", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, rows.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only the id in the uri picks the row; selection and args are ignored, whereas MediaStore
        // applies them too.
        return rows.update("files", values, "_id=?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        var file = file(uri);
        if (file != null) file.delete();
        return rows.delete("files", "_id=?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        var file = file(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private File file(Uri uri) {
        try (var row = rows.query("files", new String[] {"relative_path", "_display_name"}, "_id=?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (!row.moveToFirst()) return null;
            return new File(new File(Environment.getExternalStorageDirectory(), row.getString(0)), row.getString(1));
        }
    }
}
