package com.pririvex.wemeet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Test helper: the phone's gallery, which hands back content Uris. Asked for no columns, it
 * answers all of its own, with the file path not in the second one.
 */
public class Gallery extends ContentProvider {
	/**
	 * A path's index in this list is the id in its Uri; the first pick is ".../media/0".
	 */
	private static final List<String> paths = new ArrayList<>();

	/** The content Uri the gallery hands back when `file` is picked. */
	static Uri pick(File file) {
		// Registers the provider under the "media" authority, again on every pick.
		Robolectric.setupContentProvider(Gallery.class, "media");
		paths.add(file.getAbsolutePath());
		return Uri.parse("content://media/external/images/media/" + (paths.size() - 1));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] columns = projection != null ? projection : new String[] { "_id", "_display_name", "_data" };
		MatrixCursor cursor = new MatrixCursor(columns);
		String id = uri.getLastPathSegment();
		// The id comes from the last path segment. A non-number or unknown id throws.
		String path = paths.get(Integer.parseInt(id));
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			// _data gets the path, _id the id string, and any other column the file name.
			row[i] = columns[i].equals("_data") ? path : columns[i].equals("_id") ? id : new File(path).getName();
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Always PNG, whatever the Uri.
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
