/*
 * Serves read-only files out of the app's main expansion zip on external storage. Each openFile
 * looks the uri's path up as a zip entry, extracts that entry into the cache directory under the
 * same relative path, and hands back a read-only descriptor of the copy. The other provider calls
 * do nothing and return null or 0.
 */
package com.gardeza.engine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves content://<authority>/<path> as the file at <path> in the game's data zip, the APK
 * expansion file main.<versionCode>.<package>.obb.
 */
public class KissContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath().substring(1);
		File file = new File(getContext().getCacheDir(), path);
		// The zip is opened anew on each call and closed by try-with-resources, and the cached
		// copy is written again even if one is already there.
		try (ZipFile zip = new ZipFile(dataZip())) {
			ZipEntry entry = zip.getEntry(path);
			if (entry == null)
				throw new FileNotFoundException(path + " is not in " + zip.getName());
			// Entries in subfolders need their folders in the cache before the FileOutputStream
			// can be made.
			file.getParentFile().mkdirs();
			try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is itself an IOException, so it is caught first to keep its
			// message; other I/O and package lookup errors are wrapped, since openFile may only
			// throw FileNotFoundException.
			throw e;
		} catch (IOException | PackageManager.NameNotFoundException e) {
			throw new FileNotFoundException(e.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private File dataZip() throws PackageManager.NameNotFoundException {
		Context context = getContext();
		String name = context.getPackageName();
		// The name follows the installed versionCode: package com.x at version 12 reads
		// Android/obb/com.x/main.12.com.x.obb.
		int version = context.getPackageManager().getPackageInfo(name, 0).versionCode;
		return new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + name + "/main." + version + "." + name + ".obb");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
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
