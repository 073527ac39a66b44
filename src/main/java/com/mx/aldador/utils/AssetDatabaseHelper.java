/*
 * Ships a prebuilt SQLite database in the app's assets and opens it from the app's files directory
 * instead of letting SQLiteOpenHelper create one. prepareDatabase must run before openDatabase: it
 * deletes files left by older database names, then copies the asset into place when the current
 * file can't be opened. databaseName is both the asset name and the file name on disk, so a new
 * name forces a fresh copy on the next start. onCreate and onUpgrade do no schema work.
 */
package com.mx.aldador.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AssetDatabaseHelper extends SQLiteOpenHelper {

	private String databasePath = "";
	private final Context context;

	public AssetDatabaseHelper(Context context) {
		super(context, databaseName, null, databaseVersion);

		this.context = context;
		// The path ends in a slash so the file name can be appended directly; it lies under
		// getFilesDir, not the databases directory SQLiteOpenHelper uses by default.
		this.databasePath = context.getFilesDir().getPath() + "/databases/";
	}

	/**
	 * A file counts as present only if it opens read-write; a missing or unreadable file raises
	 * SQLiteException, returns false and makes prepareDatabase copy over it.
	 */
	private boolean databaseExists() {
		SQLiteDatabase database = null;
		try {
			database = SQLiteDatabase.openDatabase(this.databasePath + databaseName, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
		}

		if (database != null) {
			database.close();
		}

		return database != null;
	}

	/**
	 * Copies in 1 KB chunks until read stops returning bytes; both streams are closed even when a
	 * write throws.
	 */
	private void copyDatabaseFromAssets() throws IOException {
		InputStream inputStream = this.context.getAssets().open(databaseName);
		OutputStream outputStream =
				new FileOutputStream(this.databasePath + databaseName);

		byte buffer[] = new byte[1024];
		int length;

		try {
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			outputStream.flush();
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}

	public void prepareDatabase()  {
		deleteOldDatabases();
		if (!databaseExists()) {
			File folder = new File(this.databasePath);
			if (!folder.exists()) {
				// mkdir creates only the last level, which is enough because getFilesDir already
				// exists.
				folder.mkdir();
			}

			try {
				this.copyDatabaseFromAssets();
			} catch(IOException e) {
				// The partial copy is removed. Error is unchecked and not caught here, so a failed
				// copy reaches the caller of the DatabaseAccess constructor.
				new File(this.databasePath + databaseName).delete();
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Returns null instead of throwing when the file can't be opened, so callers must check for
	 * null.
	 */
	public SQLiteDatabase openDatabase() {
		SQLiteDatabase db = null;
		try {

			db = SQLiteDatabase.openDatabase(this.databasePath + databaseName, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLException e) {
		}
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Downgrades go through onUpgrade, so a lower version number does nothing instead of
		// raising the default downgrade error.
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
	}

	private static int databaseVersion = 8;

	/**
	 * Shipping a new asset under a new name here makes databaseExists fail on the next start, so
	 * the new file is copied and older files sharing the prefix are removed.
	 */
	private static String databaseName = "AppDataBasev10_55.db";

	/**
	 * Deletes every file whose name contains "AppDataBasev10_" but not the current databaseName,
	 * so files such as the current name plus "-journal" are kept. A missing folder (first run) has
	 * nothing to delete.
	 */
	public void deleteOldDatabases() {
		try {
			ArrayList<String> databases = new ArrayList<String>();
			File f = new File(this.databasePath);
			File[] databasesList = f.listFiles();
			for (int i = 0; databasesList != null && i < databasesList.length; i++) {
				File file = databasesList[i];
				if (!file.isDirectory()) {
					String fileName = file.getName();
					if (fileName.contains("AppDataBasev10_") && !fileName.contains(databaseName)) {
						file.delete();
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
