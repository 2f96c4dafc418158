/*
 * Typed reads and writes over the config table of whatever database the caller passes in. Every
 * typed getter and setter goes through getValS or putValS as text: booleans as "1" or "0", and
 * numbers as decimal text.
 */
package uk.co.syrodex.myschoolapp.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Key/value config on the given database. Each key holds one text value, so a value can be read
 * back under another type than it was written with.
 */
public class DaoConfig {

  public String getValS(String key, SQLiteDatabase db) {
    try (Cursor cursor = db.query("config", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null)) {
      // key is the table's primary key, so there is at most one row and only the first is read.
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  public Integer getValInt(String key, SQLiteDatabase db) {
    Long val = getValI(key, db);
    // intValue keeps only the low 32 bits; for example, 4294967297 reads as 1.
    return val != null ? val.intValue() : null;
  }

  public Long getValI(String key, SQLiteDatabase db) {
    String val = getValS(key, db);
    try {
      return val != null ? Long.valueOf(val) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public boolean getValB(String key, SQLiteDatabase db) {
    // A missing key, or any text other than "1" such as "true", reads as false.
    return "1".equals(getValS(key, db));
  }

  public boolean putValS(String key, String val, SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("value", val);
    // CONFLICT_REPLACE overwrites the existing row for the key; the result is false only when the
    // insert returns -1.
    return db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
  }

  public boolean putValI(String key, long val, SQLiteDatabase db) {
    return putValS(key, String.valueOf(val), db);
  }

  public boolean putValB(String key, boolean val, SQLiteDatabase db) {
    return putValS(key, val ? "1" : "0", db);
  }

  public boolean deleteVal(String key, SQLiteDatabase db) {
    // Returns true only when a row was actually removed.
    return db.delete("config", "key = ?", new String[]{key}) > 0;
  }

  public void deleteAllItem(SQLiteDatabase db) {
    db.delete("config", null, null);
  }
}
