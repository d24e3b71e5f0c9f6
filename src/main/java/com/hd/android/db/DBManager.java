/*
 * Opens the SQLite database kept at "/HDNet/DB/message.db" under the app's private files
 * directory. If that file is missing, getDatabase first copies it in, from a legacy copy on
 * external storage if one exists and otherwise from the bundled "message" asset. The legacy copy
 * is deleted once the copy succeeds. The opened handle is kept in a field that closeDB later
 * closes.
 */
package com.hd.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager
{
	/**
	 * Chunk size for the copy loop, in bytes.
	 */
	private final int BUFFER_SIZE = 1024;
	private final String fullDatabaseName = "/HDNet/DB/message.db";
	private final String dirName = "/HDNet/DB/";
	private final String databaseName = "message";
	private SQLiteDatabase database;
	private Context context;

	public DBManager(Context context)
	{
		this.context = context;
	}

	public SQLiteDatabase getDatabase()
	{
		File databaseFile;
		File appFile = context.getFilesDir();
		databaseFile = new File(appFile.getPath() + fullDatabaseName);
		if (!databaseFile.exists())
		{

			InputStream is = null;
			FileOutputStream fos = null;
			try
			{
				File pmsPaht = new File(appFile.getPath() + dirName);
				// Parent directories must exist before FileOutputStream can create the target
				// file.
				pmsPaht.mkdirs();
				File sdFile = Environment.getExternalStorageDirectory();
				File legacyFile = sdFile == null ? null : new File(sdFile.getPath() + fullDatabaseName);
				// The legacy copy is used only if it is a regular file; a null storage directory
				// falls back to the asset.
				boolean fromLegacy = legacyFile != null && legacyFile.isFile();
				is = fromLegacy ? new FileInputStream(legacyFile) : context.getAssets().open(databaseName);
				fos = new FileOutputStream(databaseFile);
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((count = is.read(buffer)) > 0)
				{
					fos.write(buffer, 0, count);
				}
				fos.flush();
				fos.close();
				is.close();
				// Deleted only after both streams closed without error, so a failed copy keeps the
				// source.
				if (fromLegacy)
				{
					legacyFile.delete();
				}
			} catch (IOException e)
			{
				closeQuietly(fos);
				// Removes the partial file so the next call copies again instead of opening a
				// truncated database.
				databaseFile.delete();
				Log.e("IOException", "数据库异常，" + e.toString());
				e.printStackTrace();
				// Callers must handle null when the copy fails.
				return null;
			} finally
			{
				// Second close of already closed streams; closeQuietly swallows any error from it.
				closeQuietly(fos);
				closeQuietly(is);
			}
		}

		// Replaces the cached field, so closeDB closes only the handle from the latest call.
		database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
		return database;
	}

	private static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			} catch (IOException e)
			{
				// ignored
			}
		}
	}

	public void closeDB()
	{
		// Does nothing if getDatabase never succeeded or the handle is already closed.
		if (database != null && database.isOpen())
		{
			database.close();
		}
	}

}
