package uk.co.syrodex.myschoolapp.app;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

import uk.co.syrodex.myschoolapp.app.db.DaoConfig;
import uk.co.syrodex.myschoolapp.app.db.DatabaseHelper;
import uk.co.syrodex.myschoolapp.app.localization.Translation;

/**
 * The application as the screens and view models see it: its handles and the loaded translations.
 * The current translation is the one whose language code is the config "lang", else the first.
 */
public abstract class AppDefinition extends Application {

  public static AppDefinition instance;

  private List<Translation> mTranslations = new ArrayList<>();

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // On a device Firebase's init provider has done this already; then the existing app is returned.
    FirebaseApp.initializeApp(this);
  }

  public static AppDefinition getInstance() {
    return instance;
  }

  public List<Translation> getTranslations() {
    return mTranslations;
  }

  public void setTranslations(List<Translation> translations) {
    mTranslations = translations;
  }

  public Translation getCurrentTranslation() {
    String lang = new DaoConfig().getValS("lang", getDb());
    for (Translation translation : mTranslations) {
      if (translation.getCode() != null && translation.getCode().equals(lang)) {
        return translation;
      }
    }
    return mTranslations.isEmpty() ? null : mTranslations.get(0);
  }

  public Translation getLanguage() {
    return getCurrentTranslation();
  }

  public abstract DatabaseHelper getCtx();

  public abstract SQLiteDatabase getDb();

  public abstract SQLiteDatabase getDb1();

  public abstract MSAApi getApi();

  public abstract Bundle getGlobalData();

  public abstract void clearGlobalData();

  public abstract void putBitmap(Bitmap bmp);

  public abstract Bitmap getBitmap();
}
