/*
 * Launch activity that prepares config state and then hands off to the next screen. onCreate sets
 * up observers on ApiViewModel, clears the config table on the very first run, and records the
 * installed version in the default SharedPreferences. onResume sets a DB_VER marker, logs the
 * signing key hash, and fetches the Firebase messaging token into the config table and a keys.txt
 * file. It then asks the view model to load translations. When a non-empty translation list
 * arrives, processTranslationResponse stores it and starts PushNotificationActivity or
 * LoginActivity before finishing this activity.
 */
package uk.co.syrodex.myschoolapp.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mmaso.uitoolkit2.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;

import uk.co.syrodex.myschoolapp.app.db.DaoConfig;
import uk.co.syrodex.myschoolapp.app.localization.Translation;
import uk.co.syrodex.myschoolapp.app.push.PushNotificationActivity;
import uk.co.syrodex.myschoolapp.app.util.Utils;
import uk.co.syrodex.myschoolapp.app.viewmodels.ApiViewModel;

public class StartupActivity extends AppCompatActivityExt2
{
  private static final String TAG = "StartupActivity";

  private ApiViewModel mApiModel;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mApiModel = new ViewModelProvider(this).get(ApiViewModel.class);
    mApiModel.getTranslations().observe(this, new Observer<List<Translation>>() {
      @Override
      public void onChanged(@Nullable List<Translation> result) {
        // Null or empty results are ignored, so navigation happens only once a non-empty
        // translation list arrives.
        if (null != result && result.size() > 0) {
          processTranslationResponse(result);
        }
      }
    });
    mApiModel.getToken().observe(this, token -> {
      if (TextUtils.isEmpty(token)) {
      }
    });
    String currentAppVersion = PreferenceManager.getDefaultSharedPreferences(this).getString(MSAApplication.SP_CURRENT_APP_VERSION, null);
    // -1 means no version code was ever stored, which the next check treats as the first start.
    int currentAppVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt(MSAApplication.SP_CURRENT_APP_VERSION_CODE, -1);
    // First start: clear stored config
    if (currentAppVersionCode == -1) {
      new DaoConfig().deleteAllItem(getDb());
    }
    try {
      String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      Log.i(TAG, "App version: " + versionName);
      Integer versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      Log.i(TAG, "App versionCode: " + versionCode);
      // Only a newer installed code rewrites the stored values; with a stored 10 and an installed
      // 11, both name and code are saved, while an equal or lower code leaves them as they were.
      if (versionCode > currentAppVersionCode) {
        //New version installed
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(MSAApplication.SP_CURRENT_APP_VERSION, versionName);
        editor.putInt(MSAApplication.SP_CURRENT_APP_VERSION_CODE, versionCode);
        // apply writes the preferences asynchronously and does not report failure.
        editor.apply();
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "App version cannot be found!");
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    mApiModel.getFCMToken();
    try {

      // DB_VER marks a one-time step. When it is absent, LAST_UPDATE_NEWS_EXT is deleted and
      // DB_VER set to 1, so later resumes skip the delete. The first-run wipe in onCreate also
      // removes DB_VER, so a fresh install takes this branch.
      Integer dbVer = getConfigValI("DB_VER");
      if (null == dbVer) {
        // not in db yet
        deleteVal("LAST_UPDATE_NEWS_EXT");
        setConfigValI("DB_VER", 1);
      }
      else if (null != dbVer && dbVer == 1) {

      }

    } catch (Exception e) {
      // Any failure in the config store is logged, and startup continues.
      Logger.logError("DB_VER", e);
    }

    Logger.logInfo("=== ");
    // Held in a local variable so the asynchronous listener below can use it, which Java allows
    // because the variable is effectively final.
    String appSignKeyHash = Utils.getAppSignKeyHash(this);
    if (!TextUtils.isEmpty(appSignKeyHash))
      Logger.logInfo("=== App Sign key hash: " + appSignKeyHash);
    // Get token
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
      @Override
      public void onComplete(@NonNull Task<String> task) {
        // On failure the listener logs and returns, leaving the stored token unchanged.
        if (!task.isSuccessful()) {
          Log.w(TAG, "Fetching FCM registration token failed", task.getException());
          return;
        }
        if (task.isSuccessful()) {
          String token = task.getResult();
          if (!TextUtils.isEmpty(token)) {
            Logger.logInfo("=== FCM token received");
            try {
              // The file holds two CRLF-terminated lines, HASH then TOKEN, written as UTF-8 to
              // internal storage with an empty completion callback.
              String text = "";
              text+= "HASH: " + appSignKeyHash + "\r\n";
              text+= "TOKEN: " + token + "\r\n";
              byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
              Utils.saveFileInternalAsync(StartupActivity.this, bytes, "keys.txt", result -> {

              });
            }
            catch (Exception e) {
              Logger.logError("store token", e);
            }
            try {
              // Each successful fetch overwrites the token key in the config table.
              setConfigValS("token", token);
            }
            catch (Exception e) {
              Log.i("FCM", "Token: " + e.getMessage());
            }
          }
          else {
            Logger.logInfo("=== FCM token: ???");
          }
        }
      }
    });
    // Loading translations comes last; their arrival triggers processTranslationResponse through
    // the observer set in onCreate.
    mApiModel.loadTranslation();
  }

  public void processTranslationResponse(List<Translation> result) {
    // Translations are stored on the AppDefinition singleton before navigation, so the next screen
    // can read them.
    AppDefinition.getInstance().setTranslations(result);
    // This app is forced to Turkish
    String appPackageName = getApplicationContext().getPackageName();
    // The check compares against the package name at run time, so only that one build takes this
    // branch; other builds keep whatever lang is stored.
    if (!TextUtils.isEmpty(appPackageName) && appPackageName.equals("uk.co.syrodex.hisar.app")) {
      setConfigValS("lang", "tr");
      setConfigValS("lang_name", "Turkish");
      AppDefinition.getInstance().getCurrentTranslation().setLanguageCode("tr");
    }
    Intent intent = getIntent();
    if (null != intent && intent.hasExtra("target")) {
      //start PushNotificationActivity
      Intent notificationIntent = new Intent(this, PushNotificationActivity.class);
      notificationIntent.putExtra("target", intent.getStringExtra("target"));
      // Extras are copied from the launch intent; a missing news_item_id or calendar_event_id is
      // passed on as null.
      notificationIntent.putExtra("news_item_id", intent.getStringExtra("news_item_id"));
      notificationIntent.putExtra("calendar_event_id", intent.getStringExtra("calendar_event_id"));
      startActivity(notificationIntent);
    }
    else {
      startActivity(new Intent(StartupActivity.this, LoginActivity.class));
    }
    // finish removes this screen from the back stack, so Back from the next screen does not return
    // to startup.
    finish();
  }

}
