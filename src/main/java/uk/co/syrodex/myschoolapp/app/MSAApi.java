/*
 * Each public call maps to one server path and one result type and passes them to post. post
 * encodes the name/value pairs as a form body, sends it, parses the JSON answer and converts
 * "data" with Gson into that type. getHomeFeatures further sorts the raw array it gets back by
 * each item's kind. get_binary is the only GET, and it writes to a file instead of returning a
 * Reply. Every call blocks the calling thread until an answer arrives or a timeout expires.
 */
package uk.co.syrodex.myschoolapp.app;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mmaso.uitoolkit2.Logger;
import com.mmaso.uitoolkit2.models.Reply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent;
import uk.co.syrodex.myschoolapp.app.gallery.GalleryAlbum;
import uk.co.syrodex.myschoolapp.app.localization.Translation;
import uk.co.syrodex.myschoolapp.app.models.CalendarEventExt;
import uk.co.syrodex.myschoolapp.app.models.Directory;
import uk.co.syrodex.myschoolapp.app.models.School;
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief;
import uk.co.syrodex.myschoolapp.app.models.User;
import uk.co.syrodex.myschoolapp.app.news.News;
import uk.co.syrodex.myschoolapp.app.usefullinks.Link;

/**
 * Client of the school web service: each call POSTs a form to api_base_url + path and reads the
 * answer {"status", "data", "error", "last_update"} into a Reply. Failures give a failed Reply.
 */
public class MSAApi {

  /**
   * In the code shown, this context is used only to find the files directory in get_binary.
   */
  private final Context mContext;
  /**
   * Paths are appended directly to this string, so it must end with the separator, for example a
   * base ending in "/" plus "news".
   */
  private final String mBaseUrl;
  /**
   * One Gson instance is shared by every call; Gson keeps no per-call state.
   */
  private final Gson mGson = new Gson();

  public MSAApi(Context context) {
    mContext = context;
    mBaseUrl = context.getString(R.string.api_base_url);
  }

  /**
   * Builds the runtime type List<c>, so that Gson creates elements of class c instead of generic
   * maps; for example, listOf(News.class) gives List<News>.
   */
  private static Type listOf(Class<?> c) {
    return TypeToken.getParameterized(List.class, c).getType();
  }

  public Reply loadTranslations(Integer schoolId) {
    // A null schoolId sends no school_id pair at all, because post skips pairs whose value is
    // null.
    return post("translations", listOf(Translation.class), "school_id", schoolId == null ? null : schoolId.toString());
  }

  public Reply getSchoolInfo(String schoolId, String lang, boolean force) {
    return post("school_info", School.class, "school_id", schoolId, "lang", lang);
  }

  public Reply getSchoolList(String lastUpdate, boolean force) {
    return post("school_list", listOf(SchoolBrief.class), "last_update", lastUpdate);
  }

  public Reply getPostCodeSchoolsList(String postCode) {
    return post("postcode_schools", listOf(SchoolBrief.class), "postcode", postCode);
  }

  public Reply checkVersion() {
    // In a Map<String, Object>, Gson reads JSON numbers as Double values.
    return post("check_version", new TypeToken<Map<String, Object>>() {}.getType());
  }

  public Reply login(String schoolId, String name, String email, String number, String pin, boolean isAdmin, String token) {
    // isAdmin is sent as the text "true" or "false".
    return post("login", User.class, "school_id", schoolId, "name", name, "email", email, "number", number,
        "pin", pin, "is_admin", String.valueOf(isAdmin), "token", token);
  }

  public Reply register(String name, String surname, String email, String number, String schoolId, String pin,
      String userType, String token) {
    return post("register", User.class, "name", name, "surname", surname, "email", email, "number", number,
        "school_id", schoolId, "pin", pin, "user_type", userType, "token", token);
  }

  public Reply doForgottenPinWithEmail(String email, String schoolId) {
    return post("forgotten_pin", Boolean.class, "email", email, "school_id", schoolId);
  }

  public Reply updateDetails(String userId, String pin, String forename, String surname, String email, String number) {
    return post("update_details", User.class, "user_id", userId, "pin", pin, "forename", forename,
        "surname", surname, "email", email, "number", number);
  }

  public Reply removeAccount(String userId, String pin) {
    return post("remove_account", Boolean.class, "user_id", userId, "pin", pin);
  }

  public Reply getNotificationGroups(String userId, String pin, String schoolId) {
    return post("notification_groups", listOf(Category.class), "user_id", userId, "pin", pin, "school_id", schoolId);
  }

  public Reply getChosenNotificationGroups(String userId, String pin, String schoolId) {
    return post("chosen_notification_groups", listOf(Integer.class), "user_id", userId, "pin", pin, "school_id", schoolId);
  }

  /**
   * groupIds: the chosen group ids, comma separated.
   */
  public Reply updateNotificationGroups(String userId, String pin, String schoolId, String groupIds) {
    return post("update_notification_groups", listOf(Integer.class), "user_id", userId, "pin", pin,
        "school_id", schoolId, "group_ids", groupIds);
  }

  public Reply getFiles(String schoolId, String userId, String lang) {
    return post("files", listOf(Directory.class), "school_id", schoolId, "user_id", userId, "lang", lang);
  }

  public Reply getUsefulLinks(String schoolId, String userId, String lang) {
    return post("useful_links", listOf(Link.class), "school_id", schoolId, "user_id", userId, "lang", lang);
  }

  public Reply getChildcare(String schoolId, String userId, String lang) {
    return post("childcare", listOf(Link.class), "school_id", schoolId, "user_id", userId, "lang", lang);
  }

  public Reply getSchoolGallery(String schoolId, String userId, String lang) {
    return post("gallery", listOf(GalleryAlbum.class), "school_id", schoolId, "user_id", userId, "lang", lang);
  }

  public Reply getSchoolNews(String schoolId, String lang, String lastUpdate, boolean force) {
    return post("news", listOf(News.class), "school_id", schoolId, "lang", lang, "last_update", lastUpdate);
  }

  public Reply getSchoolCalendar(String schoolId, String lang, String lastUpdate, boolean force) {
    return post("calendar", listOf(CalendarEvent.class), "school_id", schoolId, "lang", lang, "last_update", lastUpdate);
  }

  public Reply getSchoolCalendarExt(String schoolId, String lang, String lastUpdate) {
    return post("calendar_ext", listOf(CalendarEventExt.class), "school_id", schoolId, "lang", lang,
        "last_update", lastUpdate);
  }

  /**
   * The feed mixes news and events; each item's "kind" picks its class, other kinds are left out.
   */
  public Reply getHomeFeatures(String schoolId, String lang) {
    // Asking for JsonArray leaves the data unconverted, so each element can be sorted by its kind
    // below.
    Reply reply = post("home_features", JsonArray.class, "school_id", schoolId, "lang", lang);
    if (reply.mData != null) {
      try {
        List<Object> items = new ArrayList<>();
        // When status is false with no data, mData is null and this whole step is skipped.
        for (JsonElement item : (JsonArray) reply.mData) {
          JsonElement kind = item.getAsJsonObject().get("kind");
          // A missing or JSON-null kind becomes "", which, like any unknown kind, adds nothing to
          // the list.
          String k = kind == null || kind.isJsonNull() ? "" : kind.getAsString();
          if (k.equals("news")) {
            items.add(mGson.fromJson(item, News.class));
          } else if (k.equals("event")) {
            items.add(mGson.fromJson(item, CalendarEvent.class));
          }
        }
        // The list keeps the server's order and mixes News and CalendarEvent objects, so each
        // reader has to check every item's class.
        reply.mData = items;
      } catch (Exception e) {
        // An element that is not an object makes getAsJsonObject throw, and then the whole reply
        // fails; no partial list is returned.
        return new Reply(false, null, e.getMessage(), null);
      }
    }
    return reply;
  }

  /**
   * Saves the body of a GET of url as fileName in the files dir; returns the byte count, -1 on error.
   */
  public long get_binary(String url, String fileName) {
    HttpURLConnection con = null;
    long count = 0;
    try {
      con = (HttpURLConnection) new URL(url).openConnection();
      // The timeouts are in milliseconds: 15 s to connect and 30 s for each read.
      con.setConnectTimeout(15000);
      con.setReadTimeout(30000);
      try (InputStream in = con.getInputStream();
           OutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), fileName))) {
        byte[] buffer = new byte[8192];
        // count adds up the bytes written; the loop stops when read returns -1 at the end of the
        // stream.
        for (int n; (n = in.read(buffer)) > 0; count += n) {
          out.write(buffer, 0, n);
        }
      }
    } catch (Exception e) {
      Logger.logError("get_binary", e);
      // An HTTP error status also ends here, because getInputStream throws in that case.
      return -1;
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
    return count;
  }

  private static String text(JsonObject json, String key) {
    JsonElement value = json.get(key);
    // Returns null for an absent or JSON-null key; other primitives come back as text, for example
    // the number 5 as "5".
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  /**
   * keyValuePairs alternate name and value; pairs with a null value are not sent.
   */
  private Reply post(String path, Type type, String... keyValuePairs) {
    HttpURLConnection con = null;
    try {
      StringBuilder body = new StringBuilder();
      // The test i + 1 < length ignores a trailing name that has no value.
      for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
        if (keyValuePairs[i + 1] != null) {
          // The "&" goes only before the second and later pairs that are sent; for example,
          // ("a","1","b",null,"c","x y") gives "a=1&c=x+y".
          body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(keyValuePairs[i], "UTF-8"))
              .append('=').append(URLEncoder.encode(keyValuePairs[i + 1], "UTF-8"));
        }
      }
      con = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
      con.setConnectTimeout(15000);
      con.setReadTimeout(30000);
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      try (OutputStream out = con.getOutputStream()) {
        // When every value is null the body is empty, but the POST is still sent.
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      JsonObject json;
      try (Reader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
        // The answer must be a JSON object; an array or invalid JSON throws here and becomes a
        // failed Reply.
        json = JsonParser.parseReader(in).getAsJsonObject();
      }
      JsonElement data = json.get("data");
      // A missing "status" makes get return null, so getAsBoolean throws and the catch below
      // returns a failed Reply.
      return new Reply(json.get("status").getAsBoolean(),
          data == null || data.isJsonNull() ? null : mGson.fromJson(data, type),
          text(json, "error"), text(json, "last_update"));
    } catch (Exception e) {
      // Every failure ends here, whether network, HTTP status or parsing; the Reply then has no
      // data, no last_update, and the exception message, which may be null, as its error.
      return new Reply(false, null, e.getMessage(), null);
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
  }
}
