/*
 * Application subclass that holds process-wide state. onCreate registers the object as the static
 * INSTANCE, initialises the DatabaseManager singleton, opens a connection and reads the preset
 * school and school-group ids from resources. Activities reach it through getInstance or
 * getApplication(context) to get database connections, the MSAApi client, a shared Bundle that
 * carries a bitmap between screens, and in-memory news, video, school and notification state. The
 * database and API accessors open or create their object on first use. News for a category is read
 * from MSA2Database on each call rather than from the cached news map.
 */
package uk.co.syrodex.myschoolapp.app;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import uk.co.syrodex.myschoolapp.app.db.DatabaseHelper;
import uk.co.syrodex.myschoolapp.app.db.DatabaseManager;
import uk.co.syrodex.myschoolapp.app.db.MSA2Database;
import uk.co.syrodex.myschoolapp.app.db.MSAStore;
import uk.co.syrodex.myschoolapp.app.models.School;
import uk.co.syrodex.myschoolapp.app.models.Video;
import uk.co.syrodex.myschoolapp.app.news.News;

public class MSAApplication
  extends AppDefinition
{
  public static final String SP_CURRENT_APP_VERSION = "_app_version";
  public static final String SP_CURRENT_APP_VERSION_CODE = "_app_version_code";

  private static final String TAG = "MSAApplication";

  /**
   * Assigned in onCreate and null before the Application is created, so getContextExt throws
   * NullPointerException if called earlier.
   */
  private static MSAApplication INSTANCE;

  private static int presetSchoolId;
  private static int presetSchoolGroupId;

  private School mSchool;
  private Bundle mBundle;

  private JSONObject mNotifikace;

  private DatabaseHelper mCtx;
  private DatabaseManager mManager;
  private SQLiteDatabase mCon;
  private SQLiteDatabase mCon1;


  /*region news*/
  private Map<Category, List<News>> news = null;
  private List<News> latestNews = null;
  /*endregion news*/

  /*region videos*/

  private Map<Category, List<Video>> videos = null;
  private List<Video> latestVideos = null;

  /*end region videos*/


  private int lastValue = -1;

  @Override
  public void onCreate() {

    super.onCreate();
    INSTANCE = this;
    // A builder with nothing enabled installs a VM policy with no checks, replacing any VM policy
    // set before.
    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    this.mBundle = new Bundle();
    // The manager must be initialised with a helper before getInstance and getHelper are used here
    // and later in getDb and getDb1.
    DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
    mManager = DatabaseManager.getInstance();
    mCtx = DatabaseManager.getHelper();
    mCon = mManager.openDatabase(TAG);

    // A school_id of -1 in resources means no preset school; isStandaloneApp tests exactly that.
    presetSchoolId = getApplicationContext().getResources().getInteger(R.integer.school_id);
    presetSchoolGroupId = getApplicationContext().getResources().getInteger(R.integer.school_group_id);

  }


  public static MSAApplication getInstance() {
    return INSTANCE;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }


  public static MSAApplication getApplication(Context context){
    return (MSAApplication)context.getApplicationContext();
  }

  public static Context getContextExt() {
    return INSTANCE.getApplicationContext();
  }

  @Override
  public DatabaseHelper getCtx() {
    // The helper is re-fetched only when the manager exists, so before onCreate this returns null.
    if(mCtx == null){
      if(null != mManager)
        mCtx = DatabaseManager.getHelper();
    }
    return mCtx;
  }

  @Override
  public SQLiteDatabase getDb() {
    // Reopens through the manager when the field is null; later calls reuse the same handle.
    if(mCon == null){
      mCon = DatabaseManager.getInstance().openDatabase(TAG);
    }
    return mCon;
  }

  @Override
  public SQLiteDatabase getDb1() {
    // A second handle, opened with the same tag on first call and kept in its own field,
    // independent of mCon.
    if(mCon1 == null){
      mCon1 = DatabaseManager.getInstance().openDatabase(TAG);
    }
    return mCon1;
  }


  private MSAApi mApi = null;
  @Override
  public MSAApi getApi() {
    if (mApi==null)
    {
      mApi = new MSAApi(getApplicationContext());
    }
    return mApi;
  }

  @Override
  public Bundle getGlobalData() {
    return mBundle;
  }

  @Override
  public void clearGlobalData() {
    if(null != mBundle){
      mBundle.clear();
    }
  }

  @Override
  public void putBitmap(Bitmap bmp) {

    Bundle globalData = getGlobalData();
    if(null != globalData){
      // Only one bitmap is kept, under _img: a later call replaces it, and clearGlobalData drops
      // it.
      if(globalData.containsKey("_img")){
        globalData.remove("_img");
      }
      globalData.putParcelable("_img", bmp);
    }

  }

  @Override
  public Bitmap getBitmap() {

    Bitmap bmp = null;
    Bundle globalData = getGlobalData();
    // Returns null when the bundle is null or no image has been stored.
    if(null != globalData && globalData.containsKey("_img")){
      bmp = globalData.getParcelable("_img");
    }

    return bmp;

  }

  public static int getPresetSchoolId() {
    return presetSchoolId;
  }
  public static int getPresetSchoolGroupId() {
    return presetSchoolGroupId;
  }
  public static boolean isStandaloneApp() { return presetSchoolId!=-1; }

  public School getSchool() {
    return mSchool;
  }

  public void setSchool(School school) {
    mSchool = school;
  }

  public Map<Category, List<News>> getNews() {
    return news;
  }

  public List<News> getNewsListByCategory(Category cat) {

    List<News> newsLst = new ArrayList<News>();
    MSAStore store = MSA2Database.get(getApplicationContext()).msa2Store();

    // A category_order of -1 selects all news; any other value filters by cat.id. Each item then
    // gets its images through its own query, so n news items cost n+1 store calls.
    if(cat.category_order == -1){
      newsLst = store.selectNews();
    }
    else {
      newsLst = store.selectNewsByCategory(cat.id);
    }

    for (News news : newsLst) {
      news.image_array = store.selectImageNewsByNewsId(news.id);
    }

    return newsLst;

  }

  public Map<Category, List<Video>> getVideos() {
    return videos;
  }
  public void setVideos(Map<Category, List<Video>> videos) {
    this.videos = videos;
  }


  public List<Video> getVideosListByCategory(Category cat) {

    List<Video> result = null;
    // The map is created empty on first use, so a category with no entry returns null, not an
    // empty list; the empty list comes only if get throws.
    if(videos==null)
      videos = new HashMap<Category, List<Video>>();
    try {
      result = videos.get(cat);
    }
    catch(Exception e){
      result = new ArrayList<Video>();
    }
    return result;

  }

  public void setNews(Map<Category, List<News>> news) {
    this.news = news;
  }

  public List<News> getLatestNews() {

    // Never returns null: a missing list is replaced by an empty one kept in the field, so items a
    // caller adds stay visible to later calls.
    if(null == latestNews){
      latestNews = new ArrayList<>();
    }

    return latestNews;

  }

  public void setLatestNews(List<News> latestNews) {
    this.latestNews = latestNews;
  }

  public List<Video> getLatestVideo() {

    if(null == latestVideos){
      latestVideos = new ArrayList<>();
    }

    return latestVideos;

  }

  public void setLatestVideo(List<Video> latestVideo) {
    this.latestVideos = latestVideo;
  }



  /**
   * Stays -1 until setLastValue is called.
   */
  public int getLastValue() {
    return lastValue;
  }

  public void setLastValue(int lastValue) {
    this.lastValue = lastValue;
  }

  public JSONObject getNotifikace() {
    return mNotifikace;
  }

  public void setNotifikace(JSONObject notifikace) {
    this.mNotifikace = notifikace;
  }

  public void clearNotifikace() {
    this.mNotifikace = null;
  }

}
