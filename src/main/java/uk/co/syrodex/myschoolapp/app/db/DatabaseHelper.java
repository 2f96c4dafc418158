/*
 * SQLiteOpenHelper for the file msa_config.db. onCreate runs only when that file does not exist
 * yet, and it creates the single config table.
 */
package uk.co.syrodex.myschoolapp.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The config database: one key/value table that DaoConfig reads and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "msa_config.db";
  /**
   * Raising this number makes the helper call onUpgrade on existing files.
   */
  private static final int DATABASE_VERSION = 1;

  public DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Because key is the PRIMARY KEY, each key is unique, and putValS's replace-on-conflict relies
    // on that.
    db.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
