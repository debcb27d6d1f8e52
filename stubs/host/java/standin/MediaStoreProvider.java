package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device stand-in for Android's media provider (authority "media"), which Robolectric lacks. It
 * answers queries on the files table from one folder on disk: each file's MIME type comes from its
 * extension, its title is its name without the extension. It reads the column _data, the selection
 * "mime_type=?" and the order "title" (ASC or DESC). The tests and the start example register it; the app's manifest does not.
 */
public class MediaStoreProvider extends ContentProvider {

    private File folder;

    /**
     * Registers the provider over the folder and gives the MIME table the PDF type, as a device
     * has it.
     */
    public static MediaStoreProvider install(File folder) {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.folder = folder;
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{"_data"};
        String wantedType = null;
        if (selection != null) {
            // Only this one selection is accepted, and any other throws. The real media provider
            // takes any SQL selection over its columns.
            if (!selection.replace(" ", "").equalsIgnoreCase("mime_type=?") || selectionArgs == null
                    || selectionArgs.length != 1) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            wantedType = selectionArgs[0];
        }
        List<File> files = new ArrayList<>();
        File[] all = folder == null ? null : folder.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && (wantedType == null || wantedType.equals(mimeType(file)))) {
                    files.add(file);
                }
            }
        }
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            if (!order[0].equalsIgnoreCase("title")) {
                throw new IllegalArgumentException("Unsupported order: " + sortOrder);
            }
            files.sort((a, b) -> title(a).compareToIgnoreCase(title(b)));
            if (order.length > 1 && order[1].equalsIgnoreCase("DESC")) {
                Collections.reverse(files);
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File file : files) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = column(file, columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object column(File file, String column) {
        // Only _data is served here. The real files table also has columns such as title and
        // mime_type.
        if (!column.equals("_data")) {
            throw new IllegalArgumentException("Unsupported column: " + column);
        }
        return file.getAbsolutePath();
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Read-only here, while the real provider accepts inserts, updates and deletes.
        throw new UnsupportedOperationException("The media stand-in is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in is read-only");
    }
}
