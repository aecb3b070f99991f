/*
 * Serves two read-only files to other apps through content URIs: a bundled raw resource at a fixed
 * path, and the app's private log.txt, which is reachable only under a path that starts with a
 * token previously registered through allowToken. getType, openFile and query all decide with the
 * same path tests. openFile streams content through a pipe, with writeDataToPipe as the copier.
 * query reports name and size so that receiving apps can display the attachment.
 */
package talreTo.remotePhone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RemotePhoneContentProvider extends ContentProvider 
	implements ContentProvider.PipeDataWriter<InputStream> {
	
	private static final String LOG_TAG = "RemotePhone";

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Returns the zip type for the fixed resource path and text/plain for any path ending in
	 * /log.txt, with no token check here; every other path yields null.
	 */
	@Override
	public String getType(Uri uri) {
		String path = uri.getPath();
		String result = null;
		if("/CallCenter.msi.zip".equals(path))
		{
			return "application/zip";
		}
		else if(path.endsWith("/log.txt")) {
			result = "text/plain";
		}
		Log.d(LOG_TAG, "ContentProvider.getType: " + result);
		return result;
	}

	/**
	 * Hands out the read end of a pipe; the framework's pipe helper runs writeDataToPipe on a
	 * separate thread, which copies the opened stream into the write end. The mode argument is not
	 * consulted. Unmatched paths, or log paths with an unknown token, return null.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		String path = uri.getPath();
		if("/CallCenter.msi.zip".equals(path)) {
			Log.d(LOG_TAG, "ContentProvider.openFile: written: " + path);
			Resources resources = getContext().getResources();
			if(resources != null) {
				return new ParcelFileDescriptor(
						openPipeHelper(uri, "application/zip", null,
								resources.openRawResource(R.raw.callcenter_msi), this));
			}
		}
		else if(path.endsWith("/log.txt") && path.length() > 8) {
			Log.d(LOG_TAG, "ContentProvider.openFile: written: " + path);
			// Strips the leading slash and the trailing "/log.txt" (8 characters), e.g.
			// "/abc/log.txt" has length 12, giving substring(1, 4) = "abc". The length > 8 test
			// keeps the end index at least 1, so the call cannot throw.
			String token = path.substring(1, path.length() - 7 - 1);
			if(allowedTokens.contains(token)) {
				return new ParcelFileDescriptor(
						openPipeHelper(uri, "text/plain", null,
								getContext().openFileInput("log.txt"), this));
			}
		}
		
		return null;
	}

	/**
	 * Columns returned when the caller passes a null projection, matching the name and size
	 * columns that receiving apps commonly ask for.
	 */
	private static final String[] defaultProjection = 
		new String[] {"_display_name", "_size"}; 
	
	/**
	 * Produces a single-row cursor describing the file behind the URI, using the same path and
	 * token rules as openFile; it returns null when the path matches neither.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		long filesize = 0;
		String fileName = null;
		if("/CallCenter.msi.zip".equals(path)) {
			
			// The size of the raw resource is read from its asset descriptor, which is closed at
			// once because only its length is needed.
			AssetFileDescriptor fd = getContext().getResources().openRawResourceFd(
					R.raw.callcenter_msi);
			filesize = fd.getLength();
			try{fd.close();}catch(IOException e){e.printStackTrace();}
			fileName = "CallCenter.msi.zip";
		}
		else if(path.endsWith("/log.txt") && path.length() > 8) {
			String token = path.substring(1, path.length() - 7 - 1);
			if(allowedTokens.contains(token)) {
			
				filesize = (new File(getContext().getFilesDir(), "log.txt")).length();
				fileName = "log.txt";
			}
		}
		if(fileName != null) {
			Log.d(LOG_TAG, "ContentProvider.query: file: " + fileName + ", size: " + filesize);
			if(projection == null) {
				projection = defaultProjection;
			}
			String[] availableProjection = new String[projection.length];
			Object[] availableObjects = new Object[projection.length];
			int availableCount = 0;
			// Requested columns are kept in the caller's order and unknown names are dropped. For
			// example, {"_size", "title"} yields the single column "_size" with the file length.
			for(String s : projection) {
				if("_display_name".equals(s)) {
					availableProjection[availableCount] = "_display_name";
					availableObjects[availableCount] = fileName;
					++availableCount;
				} else if("_size".equals(s)) {
					availableProjection[availableCount] = "_size";
					availableObjects[availableCount] = filesize;
					++availableCount;
				}
			}
			// Trims both arrays to the number of recognized columns so that the column names and
			// the row values line up.
			availableProjection = Arrays.copyOf(availableProjection, availableCount);
			availableObjects = Arrays.copyOf(availableObjects, availableCount);
			
			MatrixCursor cursor = new MatrixCursor(availableProjection, 1);
			cursor.addRow(availableObjects);
			return cursor;
		} else {
			return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	/**
	 * Copies the input to the pipe in 8192-byte chunks until read reports end of stream. A read or
	 * write error stops the copy early and is only printed; both streams are always closed in
	 * finally, which signals end of data to the reader.
	 */
	@Override
	public void writeDataToPipe(ParcelFileDescriptor output, Uri uri,
			String mimeType, Bundle opts, InputStream input) {
		
		byte[] buffer = new byte[8192];
		FileOutputStream fos = new FileOutputStream(output.getFileDescriptor());
		long written = 0;
		
		try {
			
			for(;;) {
				int len = input.read(buffer);
				if(len < 0)
					break;
				fos.write(buffer, 0, len);
				written += len;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				input.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		Log.d(LOG_TAG, "ContentProvider.writeDataToPipe: written: " + written);
		
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Tokens that unlock the log path; the set is static and private, and nothing in this class
	 * removes entries, so each registered token stays valid for the life of the process.
	 */
	private static final Set<String> allowedTokens = new HashSet<String>();
	
	public static void allowToken(String token) {
		allowedTokens.add(token);
	}
}
