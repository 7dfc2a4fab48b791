/*
 * Lets other apps read saved downloads, and read or write camera captures, through the content
 * addresses that uriFor builds. MainActivity calls folder and uriFor to place a file and name it.
 * An outside app then comes back through openFile, query or getType, and openFile and query map
 * the address back to a file with resolve. Nothing is cached between calls: each call looks up the
 * folders from the context again.
 */
package ru.selmevik.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Hands the app's saved downloads and camera captures to other apps as content:// addresses
 * (content://ru.selmevik.app.files/FOLDER/NAME). A download's name must be one that
 * AsarSecurityUtils.sanitizeFileName keeps as it is (the rule that named it); a capture's goes through
 * AsarSecurityUtils.resolveSafeCaptureFile. So nothing outside the two folders can be opened.
 */
public final class AsarFileProvider extends ContentProvider {

    static final String AUTHORITY = "ru.selmevik.app.files";
    static final String DOWNLOADS = "downloads";
    static final String CAPTURES = "captures";

    /**
     * Maps a folder name to its directory. Downloads uses the app's external Downloads directory,
     * falling back to internal files when getExternalFilesDir returns null. Captures is a
     * subfolder of the cache, and any other name gives null.
     */
    static File folder(Context context, String name) {
        File dir;
        if (DOWNLOADS.equals(name)) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = context.getFilesDir();
            }
        } else if (CAPTURES.equals(name)) {
            dir = new File(context.getCacheDir(), CAPTURES);
        } else {
            return null;
        }
        // Created on every lookup, so a camera app writing a new capture finds its folder; the
        // mkdirs result is not checked.
        dir.mkdirs();
        return dir;
    }

    /**
     * Only the file's name goes into the address, so resolve can find the file again only if it
     * sits directly in the named folder. For example, photo.jpg in the captures folder becomes the
     * path captures/photo.jpg.
     */
    static Uri uriFor(String folderName, File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(folderName).appendPath(file.getName()).build();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File file = null;
        // Anything other than exactly a folder and a name, such as a nested path, leaves file null
        // and ends in FileNotFoundException.
        if (segments.size() == 2) {
            File dir = folder(getContext(), segments.get(0));
            String name = segments.get(1);
            // Every folder other than downloads goes to resolveSafeCaptureFile. A download name is
            // used only when sanitizeFileName, given no MIME type, returns it unchanged.
            file = !DOWNLOADS.equals(segments.get(0)) ? AsarSecurityUtils.resolveSafeCaptureFile(dir, name)
                    : name.equals(AsarSecurityUtils.sanitizeFileName(name, null)) ? new File(dir, name) : null;
        }
        if (file == null) {
            throw new FileNotFoundException("Нет доступа: " + uri);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, because folders are resolved from getContext on each request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The caller's mode is used as parsed, which is how a camera app writes a capture to the
        // address passed as EXTRA_OUTPUT.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = resolve(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // The projection is ignored, and the single row always carries the name and byte size. An
        // address that resolve rejects yields null instead of a cursor.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Guessed from the last path segment alone; the file itself is not looked up.
        return AsarSecurityUtils.mimeTypeForFilename(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
