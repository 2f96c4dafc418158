/*
 * Base activity that, in onCreate, caches the Application's SQLite connection and API client, and
 * then offers typed read and write helpers over a key-value config table. Each config helper
 * builds a new DaoConfig and passes it the cached connection from getDb. These helpers therefore
 * only work after onCreate has run, because getDb returns null before then. The colour getters
 * fall back to fixed defaults when a key has no stored integer. getDatabase and getDbx go through
 * MSA2Database via the application singleton instead of the cached connection.
 */
package uk.co.syrodex.myschoolapp.app;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;

import com.mmaso.uitoolkit2.AppCompatActivityExt;

import uk.co.syrodex.myschoolapp.app.db.DaoConfig;
import uk.co.syrodex.myschoolapp.app.db.MSA2Database;
import uk.co.syrodex.myschoolapp.app.db.MSAStore;

public class AppCompatActivityExt2
    extends AppCompatActivityExt {

  private SQLiteDatabase mDb;
  private MSAApi mApi;

  public AppCompatActivityExt2() {
  }

  @Override
  protected void onCreate (Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // The Application object must be an AppDefinition, or these casts throw ClassCastException;
    // both values are fetched once per activity creation.
    mDb = ((AppDefinition)getApplication()).getDb();
    mApi = ((AppDefinition)getApplication()).getApi();
  }

  public MSAStore getDatabase() {
    return MSA2Database.get(MSAApplication.getInstance().getApplicationContext()).msa2Store();
  }
  public MSA2Database getDbx() {
    return MSA2Database.get(MSAApplication.getInstance().getApplicationContext());
  }


  /* region: CONFIG_VALUES */

  public Integer getConfigValColor(String key, int defaultColor) {

    DaoConfig daoConfig = new DaoConfig();
    Integer integer = daoConfig.getValInt(key, getDb());
    // getValInt yields null for a missing key, and the default replaces it, so an unset
    // primary_color returns Color.WHITE.
    return (integer!=null)? integer : defaultColor;

  }
  public Integer getPrimaryColor() {
    return getConfigValColor("primary_color", Color.WHITE);
  }
  public Integer getPrimaryTextColor() {
    return getConfigValColor("primary_text_color", Color.BLACK);
  }
  public Integer getSecondaryColor() {
    return getConfigValColor("secondary_color", Color.WHITE);
  }
  public Integer getSecondaryTextColor() {
    return getConfigValColor("secondary_text_color", Color.BLACK);
  }
  public Integer getCalendarPrimaryColor() {
    return getConfigValColor("calendar_primary_color", Color.WHITE);
  }
  public Integer getCalendarPrimaryTextColor() {
    return getConfigValColor("calendar_primary_text_color", Color.BLACK);
  }

  public String getConfigValS(String key) {

    DaoConfig daoConfig = new DaoConfig();
    return daoConfig.getValS(key, getDb());

  }
  public boolean setConfigValS(String key, String val) {

    DaoConfig daoConfig = new DaoConfig();
    return daoConfig.putValS(key, val, getDb());

  }
  public Integer getConfigValI(String key) {

    DaoConfig daoConfig = new DaoConfig();
    return daoConfig.getValInt(key, getDb());

  }
  public boolean setConfigValI(String key, Integer val) {

    DaoConfig daoConfig = new DaoConfig();
    // val.intValue() unboxes, so a null val throws NullPointerException before the DAO is reached.
    return daoConfig.putValI(key, val.intValue(), getDb());

  }
  public boolean setConfigValB(String key, boolean val) {

    DaoConfig daoConfig = new DaoConfig();
    return daoConfig.putValB(key, val, getDb());

  }
  public Long getConfigValL(String key) {
    DaoConfig daoConfig = new DaoConfig();
    // Long values go through getValI and the putValI overload taking a Long, unlike the Integer
    // pair above, which reads with getValInt.
    return daoConfig.getValI(key, getDb());
  }
  public boolean setConfigValL(String key, Long val) {
    DaoConfig daoConfig = new DaoConfig();
    return daoConfig.putValI(key, val, getDb());
  }

  public boolean deleteVal(String key) {
    DaoConfig daoConfig = new DaoConfig();
    return daoConfig.deleteVal(key, getDb());
  }


  /* endregion: CONFIG_VALUES */



  /* region: GETTERS */

  public SQLiteDatabase getDb() {
    // Null until onCreate has assigned it from the Application.
    return mDb;
  }

  public MSAApi getApi() {
    return mApi;
  }

  /* endregion: GETTERS */

}
