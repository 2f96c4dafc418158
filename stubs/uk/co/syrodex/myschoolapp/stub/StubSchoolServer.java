// Stand-in for the school's web service that the app's MSAApi talks to: an in-memory server on
// 127.0.0.1, seeded from school-data.json, for tests and the start runner on this machine.
package uk.co.syrodex.myschoolapp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StubSchoolServer {
  private static final Map<Integer, StubSchoolServer> RUNNING = new HashMap<>();

  private final int port;
  private final String base;
  private final HttpServer server;
  private final JsonObject data;

  /** Starts a server on 127.0.0.1:port, or returns the one this class already runs there. */
  public static synchronized StubSchoolServer start(int port) {
    StubSchoolServer s = RUNNING.get(port);
    if (s == null) {
      try {
        s = new StubSchoolServer(port);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      RUNNING.put(port, s);
    }
    return s;
  }

  private StubSchoolServer(int port) throws IOException {
    InputStream in = StubSchoolServer.class.getResourceAsStream("school-data.json");
    if (in == null) {
      in = new FileInputStream("stubs/uk/co/syrodex/myschoolapp/stub/school-data.json");
    }
    try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      data = JsonParser.parseReader(reader).getAsJsonObject();
    }
    this.port = port;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/api/", this::api);
    server.createContext("/files/", this::file);
    server.start();
  }

  public void stop() {
    synchronized (StubSchoolServer.class) {
      RUNNING.remove(port);
    }
    server.stop(0);
  }

  /** The live in-memory data (schools, users, news, calendar, ...). */
  public JsonObject data() {
    return data;
  }

  /** The stored user with that email (with its pin and token), or null. */
  public synchronized JsonObject user(String email) {
    return find("users", "email", email);
  }

  /** The last token a login or register sent for that email, or null. */
  public synchronized String tokenOf(String email) {
    JsonObject u = user(email);
    return u == null || !u.has("token") || u.get("token").isJsonNull() ? null : u.get("token").getAsString();
  }

  private synchronized void api(HttpExchange ex) throws IOException {
    Map<String, String> p = new HashMap<>();
    for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) {
        p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
      }
    }
    JsonObject out = new JsonObject();
    try {
      JsonElement answer = answer(ex.getRequestURI().getPath().substring("/api/".length()), p);
      out.addProperty("status", true);
      out.add("data", answer);
    } catch (RuntimeException e) {
      out.addProperty("status", false);
      out.addProperty("error", e.getMessage());
    }
    out.add("last_update", data.get("last_update"));
    send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
  }

  private synchronized void file(HttpExchange ex) throws IOException {
    JsonElement content = data.getAsJsonObject("files").get(ex.getRequestURI().getPath().substring("/files/".length()));
    if (content == null) {
      send(ex, 404, "text/plain", new byte[0]);
    } else {
      send(ex, 200, "application/octet-stream", content.getAsString().getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private JsonElement answer(String path, Map<String, String> p) {
    String id = p.get("school_id");
    switch (path) {
      case "translations": {
        JsonArray languages = id == null ? null : school(id).getAsJsonArray("languages");
        JsonArray out = new JsonArray();
        for (JsonElement t : data.getAsJsonArray("translations")) {
          if (languages == null || languages.contains(t.getAsJsonObject().get("languageCode"))) {
            out.add(t);
          }
        }
        return out;
      }
      case "school_info":
        return school(id);
      case "school_list":
        return data.getAsJsonArray("schools");
      case "postcode_schools": {
        JsonArray out = new JsonArray();
        for (JsonElement s : data.getAsJsonArray("schools")) {
          if (postcode(text(s.getAsJsonObject(), "postcode")).equals(postcode(p.get("postcode")))) {
            out.add(s);
          }
        }
        return out;
      }
      case "check_version":
        return data.get("version");
      case "login": {
        JsonObject u = find("users", "email", p.get("email"));
        // with no school given, the email and PIN alone sign in
        if (u == null || !text(u, "pin").equals(p.get("pin")) || !(id == null || id.isEmpty() || inSchool(u, id))) {
          throw new IllegalArgumentException("Wrong email or PIN");
        }
        if (p.get("token") != null) {
          u.addProperty("token", p.get("token"));
        }
        return reply(u);
      }
      case "register": {
        JsonObject school = school(id);
        if (p.get("email") == null || p.get("pin") == null) {
          throw new IllegalArgumentException("Email and PIN are required");
        }
        if (find("users", "email", p.get("email")) != null) {
          throw new IllegalArgumentException("Email already registered");
        }
        int next = 1;
        for (JsonElement e : data.getAsJsonArray("users")) {
          next = Math.max(next, e.getAsJsonObject().get("user_id").getAsInt() + 1);
        }
        JsonObject u = new JsonObject();
        u.addProperty("user_id", next);
        u.addProperty("email", p.get("email"));
        u.addProperty("pin", p.get("pin"));
        u.addProperty("forename", p.get("name"));
        u.addProperty("surname", p.get("surname"));
        u.addProperty("contact_number", p.get("number"));
        u.addProperty("user_type", p.get("user_type"));
        u.addProperty("token", p.get("token"));
        u.addProperty("has_confirmed_terms", false);
        u.addProperty("has_verified_email", false);
        JsonObject member = new JsonObject();
        member.add("school_id", school.get("school_id"));
        member.addProperty("is_admin", false);
        JsonArray schools = new JsonArray();
        schools.add(member);
        u.add("schools", schools);
        data.getAsJsonArray("users").add(u);
        return reply(u);
      }
      case "forgotten_pin": {
        JsonObject u = find("users", "email", p.get("email"));
        if (u == null || !inSchool(u, id)) {
          throw new IllegalArgumentException("Unknown email");
        }
        u.addProperty("pin_sent", true);
        return new JsonPrimitive(true);
      }
      case "update_details": {
        JsonObject u = owner(p);
        String[][] fields = {{"forename", "forename"}, {"surname", "surname"}, {"email", "email"}, {"number", "contact_number"}};
        for (String[] f : fields) {
          if (p.get(f[0]) != null) {
            u.addProperty(f[1], p.get(f[0]));
          }
        }
        return reply(u);
      }
      case "remove_account":
        data.getAsJsonArray("users").remove(owner(p));
        return new JsonPrimitive(true);
      case "notification_groups": {
        owner(p);
        school(id);
        JsonArray out = new JsonArray();
        for (boolean yearGroup : new boolean[] {true, false}) {
          for (JsonElement c : data.getAsJsonArray("categories")) {
            if (c.getAsJsonObject().get("year_group").getAsBoolean() == yearGroup) {
              out.add(c);
            }
          }
        }
        return out;
      }
      case "chosen_notification_groups": {
        JsonObject u = owner(p);
        school(id);
        return u.has("notification_groups") ? u.get("notification_groups") : new JsonArray();
      }
      case "update_notification_groups": {
        JsonObject u = owner(p);
        school(id);
        JsonArray ids = new JsonArray();
        for (String g : p.getOrDefault("group_ids", "").split(",")) {
          if (!g.isEmpty()) {
            if (find("categories", "id", g) == null) {
              throw new IllegalArgumentException("Unknown group " + g);
            }
            ids.add(Integer.parseInt(g));
          }
        }
        u.add("notification_groups", ids);
        return ids;
      }
      case "files":
        return of("directories", id);
      case "useful_links":
      case "childcare":
      case "gallery":
      case "news":
      case "calendar":
      case "calendar_ext":
        return of(path, id);
      case "home_features": {
        JsonArray out = new JsonArray();
        for (JsonElement e : of("news", id)) {
          e.getAsJsonObject().addProperty("kind", "news");
          out.add(e);
        }
        for (JsonElement e : of("calendar", id)) {
          if (e.getAsJsonObject().get("key_date").getAsBoolean()) {
            e.getAsJsonObject().addProperty("kind", "event");
            out.add(e);
          }
        }
        return out;
      }
      default:
        throw new IllegalArgumentException("Unknown path " + path);
    }
  }

  private static String text(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  private static String postcode(String s) {
    return s == null ? "" : s.replace(" ", "").toUpperCase(Locale.ROOT);
  }

  private JsonObject find(String list, String key, String value) {
    for (JsonElement e : data.getAsJsonArray(list)) {
      if (text(e.getAsJsonObject(), key).equalsIgnoreCase(value)) {
        return e.getAsJsonObject();
      }
    }
    return null;
  }

  private JsonObject school(String id) {
    JsonObject s = find("schools", "school_id", id);
    if (s == null) {
      throw new IllegalArgumentException("Unknown school");
    }
    return s;
  }

  private static boolean inSchool(JsonObject user, String id) {
    for (JsonElement e : user.getAsJsonArray("schools")) {
      if (text(e.getAsJsonObject(), "school_id").equals(id)) {
        return true;
      }
    }
    return false;
  }

  private JsonObject owner(Map<String, String> p) {
    JsonObject u = find("users", "user_id", p.get("user_id"));
    if (u == null || !text(u, "pin").equals(p.get("pin"))) {
      throw new IllegalArgumentException("Wrong user or PIN");
    }
    return u;
  }

  /** The user as the app sees it: no pin or token, its schools in full. */
  private JsonObject reply(JsonObject u) {
    JsonObject o = new JsonObject();
    for (String k : new String[] {"user_id", "forename", "surname", "contact_number", "has_confirmed_terms", "has_verified_email"}) {
      o.add(k, u.get(k));
    }
    o.addProperty("name", (text(u, "forename") + " " + text(u, "surname")).trim());
    JsonArray schools = new JsonArray();
    for (JsonElement e : u.getAsJsonArray("schools")) {
      JsonObject member = new JsonObject();
      member.add("school", find("schools", "school_id", text(e.getAsJsonObject(), "school_id")));
      member.add("is_admin", e.getAsJsonObject().get("is_admin"));
      schools.add(member);
    }
    o.add("schools", schools);
    return o;
  }

  /** Copies of the school's items in that list, categories expanded and file urls on this server. */
  private JsonArray of(String list, String id) {
    school(id);
    JsonArray out = new JsonArray();
    for (JsonElement e : data.getAsJsonArray(list)) {
      JsonObject item = e.getAsJsonObject();
      if (!text(item, "school_id").equals(id)) {
        continue;
      }
      item = item.deepCopy();
      if (item.has("categories")) {
        JsonArray categories = new JsonArray();
        for (JsonElement c : item.getAsJsonArray("categories")) {
          categories.add(find("categories", "id", c.getAsString()));
        }
        item.add("categories", categories);
      }
      for (String key : new String[] {"image_array", "files"}) {
        if (item.has(key)) {
          for (JsonElement f : item.getAsJsonArray(key)) {
            f.getAsJsonObject().addProperty("url", base + "/files/"
                + URLEncoder.encode(text(f.getAsJsonObject(), "name"), StandardCharsets.UTF_8).replace("+", "%20"));
          }
        }
      }
      out.add(item);
    }
    return out;
  }
}
