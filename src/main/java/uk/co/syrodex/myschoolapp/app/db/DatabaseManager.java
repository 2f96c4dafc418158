/*
 * initializeInstance must run before getInstance, or getInstance throws an IllegalStateException.
 * openDatabase opens the writable database on first use and then returns that same object to every
 * caller until it is closed.
 */
package uk.co.syrodex.myschoolapp.app.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Process-wide holder of the config database helper; every caller shares one open connection.
 */
public class DatabaseManager {

  private static DatabaseManager instance;
  /**
   * The helper is static, so calling initializeInstance again replaces it for every caller.
   */
  private static DatabaseHelper mDatabaseHelper;
  private SQLiteDatabase mDatabase;

  public static synchronized void initializeInstance(DatabaseHelper helper) {
    instance = new DatabaseManager();
    mDatabaseHelper = helper;
  }

  public static synchronized DatabaseManager getInstance() {
    if (instance == null) {
      throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) first.");
    }
    return instance;
  }

  public static DatabaseHelper getHelper() {
    return mDatabaseHelper;
  }

  public synchronized SQLiteDatabase openDatabase(String tag) {
    // A database closed elsewhere is opened again here instead of returning the closed object.
    if (mDatabase == null || !mDatabase.isOpen()) {
      mDatabase = mDatabaseHelper.getWritableDatabase();
    }
    return mDatabase;
  }
}
