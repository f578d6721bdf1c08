// Stand-in for the school's Eltabu server and the maker's app server (written from the app's calls).
//
// Start from the repository root, as root (ports 80 and 443):
//   java stubs/EltabuStub.java [--app-version X] [--data FILE] [--bind ADDR]
// Wire protocol: see the app's Helpers.java, AsyncSynchronizeDB, AsyncGetStatistics and DbObject/Db*.ParseList.
// Test hooks: POST /stub/appversion (body = version), POST /stub/deletecourse (body = course id),
// POST /stub/chunked (body = true: the update download comes without a content length),
// POST /stub/truncatesync (body = n: the sync and statistics answers lose their last n bytes; 0 = whole),
// POST /stub/deleteyears (body = half-year ids, comma-separated).
// Dates of the sync answer are sent as noon (local time) of their day, datetimes as they are; the stub
// and the app are expected to run in the same time zone.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EltabuStub {

  static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  static final String BAD_LOGIN = "Benutzername oder Passwort falsch.";
  static final String NO_LICENCE = "Der Aktivierungscode ist ungültig.";

  // The 11 lists of the sync answer, in the order and with the fields that DbObject.ParseLists reads.
  // Types: i int, s string, c char, d date, t datetime, m the row's lastmod.
  static final String[][] SYNC_LISTS = {
    { "gfsform", "id:i name:s lastmod:m" },
    { "kurs", "id:i name:s hid:i lastmod:m" },
    { "halbjahr", "id:i name:s beginn:d ende:d lastmod:m" },
    { "gfs", "id:i datum:d kid:i sid:i thema:s form:i lastmod:m" },
    { "gfsanmeldung", "gid:i kid:i status:c lastmod:m" },
    { "beurlaubung", "id:i beginn:d ende:d grund:s lehrer:s sid:i stdbeginn:i stdende:i hid:i lastmod:m" },
    { "schueler", "id:i nachname:s vorname:s geburtsdatum:d att_von:d att_bis:d lastmod:m" },
    { "bemerkung", "id:i datum:t sid:i text:s lastmod:m" },
    { "besucht", "kid:i sid:i von:d bis:d lastmod:m" },
    { "termin", "id:i datum:d kid:i stattgefunden:c stunden:i thema:s erstestunde:i klausur:i lastmod:m zusatztermin:i" },
    { "anwesenheit", "tid:i sid:i status:i lastmod:m" } };

  /** One record of the store: named fields as text, plus the server-side time of the last change. */
  static class Row {
    final Map<String, String> f = new LinkedHashMap<>();
    long lastmod;

    String s(String k) { return f.getOrDefault(k, ""); }
    int i(String k) { String v = s(k); return v.isEmpty() ? 0 : Integer.parseInt(v); }
    Row put(String k, Object v) { f.put(k, String.valueOf(v)); return this; }
  }

  static final Map<String, List<Row>> db = new HashMap<>();
  static String appVersion = "4.2";
  static int nextId = 100000, demoCount = 0;
  static boolean chunked = false;
  static int truncateSync = 0;

  public static void main(String[] args) throws Exception {
    String data = "stubs/demo-data.txt";
    String bind = "127.0.0.1";
    Matcher m = Pattern.compile("android:versionName=\"([^\"]*)\"").matcher(readOr("src/main/AndroidManifest.xml"));
    if (m.find())
      appVersion = m.group(1);
    for (int a = 0; a + 1 < args.length; a += 2) {
      switch (args[a]) {
        case "--app-version": appVersion = args[a + 1]; break;
        case "--data": data = args[a + 1]; break;
        case "--bind": bind = args[a + 1]; break;
        default: throw new IllegalArgumentException("unknown option " + args[a]);
      }
    }
    load(Path.of(data));

    HttpServer http = HttpServer.create(new InetSocketAddress(bind, 80), 50);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, 443), 50);
    https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
    for (HttpServer srv : List.of(http, https)) {
      srv.createContext("/", EltabuStub::handle);
      srv.setExecutor(Executors.newCachedThreadPool());
      srv.start();
    }
    System.out.println("EltabuStub ready");
    System.out.flush();
  }

  static String readOr(String file) {
    try { return Files.readString(Path.of(file)); }
    catch (IOException e) { return ""; }
  }

  // ---------------------------------------------------------------- data file

  /** Reads "@table|col|col..." header lines and "table|value|value..." record lines. */
  static void load(Path file) throws IOException {
    Map<String, String[]> cols = new HashMap<>();
    long start = now() - 60; // the demo data was last changed a minute before the start
    int lineNo = 0;
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      lineNo++;
      if (line.isBlank() || line.trim().startsWith("#"))
        continue;
      String[] p = line.trim().split("\\|", -1);
      if (p[0].startsWith("@")) {
        cols.put(p[0].substring(1), Arrays.copyOfRange(p, 1, p.length));
        continue;
      }
      String[] c = cols.get(p[0]);
      if (c == null || c.length != p.length - 1)
        throw new IOException(file + ":" + lineNo + ": no matching @" + p[0] + " header");
      Row r = new Row();
      for (int k = 0; k < c.length; k++)
        r.f.put(c[k], resolveDate(p[k + 1].trim()));
      String lm = r.f.remove("lastmod");
      r.lastmod = (lm == null || lm.isEmpty()) ? start : toEpoch(lm.length() > 10 ? lm : lm + " 12:00:00");
      table(p[0]).add(r);
      if (r.f.containsKey("id"))
        nextId = Math.max(nextId, r.i("id") + 1);
    }
  }

  /** "@7" = today + 7 days, "@-19y" = 19 years ago, "@-3 10:15" = a time 3 days ago; other text stays. */
  static final Pattern RELATIVE = Pattern.compile("@([+-]?\\d+)(y?)(?: (\\d\\d:\\d\\d(?::\\d\\d)?))?");

  static String resolveDate(String v) {
    Matcher m = RELATIVE.matcher(v);
    if (!m.matches())
      return v;
    int n = Integer.parseInt(m.group(1));
    LocalDate d = m.group(2).isEmpty() ? LocalDate.now().plusDays(n) : LocalDate.now().plusYears(n);
    String t = m.group(3);
    return t == null ? d.toString() : d + " " + (t.length() == 5 ? t + ":00" : t);
  }

  static List<Row> table(String name) { return db.computeIfAbsent(name, k -> new ArrayList<>()); }

  static List<Row> rows(String table, Predicate<Row> p) { return table(table).stream().filter(p).collect(Collectors.toList()); }

  static Row first(String table, Predicate<Row> p) { return table(table).stream().filter(p).findFirst().orElse(null); }

  static String setting(String key, String def) {
    Row r = first("setting", x -> x.s("key").equals(key));
    return r == null ? def : r.s("value");
  }

  static long now() { return System.currentTimeMillis() / 1000; }

  static long toEpoch(String dateTime) {
    return LocalDateTime.parse(dateTime, DATETIME).atZone(ZoneId.systemDefault()).toEpochSecond();
  }

  // ---------------------------------------------------------------- http

  static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    int status = 200;
    byte[] body;
    String type = "text/plain; charset=UTF-8";
    try {
      Map<String, String> q = params(ex);
      synchronized (db) {
        if (path.endsWith("/app/app_getversion.php"))
          body = text(appVersion);
        else if (path.endsWith("/app/app_login.php"))
          body = login(q) == null ? null : text("@" + appVersion);
        else if (path.endsWith("/app/app_sync.php")) {
          Row t = login(q);
          body = t == null ? null : sync(t, q);
          type = "application/octet-stream";
        } else if (path.endsWith("/app/app_statistics.php")) {
          Row t = login(q);
          body = t == null ? null : statistics(t, q);
          type = "application/octet-stream";
        } else if (path.endsWith("/app/app_demouser.php"))
          body = text("@" + newDemoUser());
        else if (path.endsWith("/app/app_activate.php"))
          body = text(NO_LICENCE);
        else if (path.startsWith("/download/app/") && path.endsWith("/Eltabu.apk") && ex instanceof HttpsExchange) {
          // The update download here is always 1024 zero bytes, which is not a valid Android
          // package because an APK is a ZIP archive, so an app that installs this file will fail,
          // unlike with the real download.
          body = new byte[1024];
          type = "application/vnd.android.package-archive";
        } else if (path.equals("/stub/appversion")) {
          appVersion = q.get("").trim();
          body = text("app version " + appVersion);
        } else if (path.equals("/stub/truncatesync")) {
          truncateSync = Integer.parseInt(q.get("").trim());
          body = text("truncate " + truncateSync);
        } else if (path.equals("/stub/chunked")) {
          chunked = Boolean.parseBoolean(q.get("").trim());
          body = text("chunked " + chunked);
        } else if (path.equals("/stub/deleteyears")) {
          List<String> ids = Arrays.asList(q.get("").trim().split(","));
          table("halbjahr").removeIf(r -> ids.contains(r.s("id")));
          body = text("deleted");
        } else if (path.equals("/stub/deletecourse")) {
          boolean found = deleteCourse(Integer.parseInt(q.get("").trim()));
          status = found ? 200 : 404;
          body = text(found ? "deleted" : "no such course");
        } else {
          status = 404;
          body = text("Nicht gefunden: " + path);
        }
        if (body != null && truncateSync > 0 && type.equals("application/octet-stream"))
          body = Arrays.copyOf(body, Math.max(0, body.length - truncateSync));
        if (body == null) {
          status = 403;
          body = text(BAD_LOGIN);
          type = "text/plain; charset=UTF-8";
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      status = 500;
      body = text("Interner Fehler des Servers: " + e);
    }
    System.err.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + status);
    ex.getResponseHeaders().set("Content-Type", type);
    boolean head = ex.getRequestMethod().equals("HEAD");
    boolean noLength = chunked && path.startsWith("/download/");
    ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : noLength ? 0 : body.length);
    try (var os = ex.getResponseBody()) {
      if (!head)
        os.write(body);
    }
  }

  static byte[] text(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  /** Form parameters of query and body; a body that is not a form is also kept whole under "". */
  static Map<String, String> params(HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> q = new HashMap<>();
    String query = ex.getRequestURI().getRawQuery();
    for (String src : new String[] { query == null ? "" : query, body }) {
      for (String pair : src.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0)
          q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    q.put("", body);
    return q;
  }

  /** The teacher row of a valid user/pass, else null. */
  static Row login(Map<String, String> q) {
    Row u = findUser(q.getOrDefault("user", ""));
    if (u == null || !u.s("pass").equals(q.getOrDefault("pass", "")))
      return null;
    return first("lehrer", r -> r.s("id").equals(u.s("lehrer")));
  }

  static Row findUser(String name) { return first("user", r -> r.s("name").equals(name)); }

  static String newDemoUser() {
    String name = "demo" + (++demoCount);
    while (findUser(name) != null)
      name = "demo" + (++demoCount);
    table("user").add(new Row().put("name", name).put("pass", "").put("lehrer", setting("demoteacher", "1")));
    return name;
  }

  static boolean deleteCourse(int kid) {
    if (!table("kurs").removeIf(r -> r.i("id") == kid))
      return false;
    Set<String> tids = ids(rows("termin", r -> r.i("kid") == kid), "id");
    table("termin").removeIf(r -> r.i("kid") == kid);
    table("anwesenheit").removeIf(r -> tids.contains(r.s("tid")));
    table("besucht").removeIf(r -> r.i("kid") == kid);
    table("gfsanmeldung").removeIf(r -> r.i("kid") == kid);
    table("gfs").removeIf(r -> r.i("kid") == kid);
    return true;
  }

  // ---------------------------------------------------------------- what one teacher sees

  /** The objects of a teacher: his courses, their enrolments, students, lessons, attendance, GFS, ... */
  static class View {
    final Set<String> courses, students, lessons;

    View(Row teacher) {
      courses = ids(rows("kurs", r -> r.s("lehrer").equals(teacher.s("id"))), "id");
      students = ids(rows("besucht", r -> courses.contains(r.s("kid"))), "sid");
      lessons = ids(rows("termin", r -> courses.contains(r.s("kid"))), "id");
    }

    List<Row> list(String table) {
      switch (table) {
        case "gfsform": case "halbjahr": return new ArrayList<>(table(table));
        case "kurs": return rows(table, r -> courses.contains(r.s("id")));
        case "gfs": case "gfsanmeldung": case "besucht": case "termin": return rows(table, r -> courses.contains(r.s("kid")));
        case "schueler": return rows(table, r -> students.contains(r.s("id")));
        case "beurlaubung": case "bemerkung": return rows(table, r -> students.contains(r.s("sid")));
        case "anwesenheit": return rows(table, r -> lessons.contains(r.s("tid")));
        default: throw new IllegalArgumentException(table);
      }
    }

    /** The ids the app compares in localids (GetLocalObjectIDs), by the app's table names. */
    Set<String> keys(String appTable) {
      switch (appTable) {
        case "schulhalbjahr": return ids(list("halbjahr"), "id");
        case "gfsanmeldung": return list("gfsanmeldung").stream().map(r -> r.s("gid") + "_" + r.s("kid")).collect(Collectors.toSet());
        case "besucht": return list("besucht").stream().map(r -> r.s("sid") + "_" + r.s("kid")).collect(Collectors.toSet());
        default: return ids(list(appTable), "id");
      }
    }
  }

  static Set<String> ids(Collection<Row> rows, String field) {
    return rows.stream().map(r -> r.s(field)).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  static long parseTime(String s, long fallback) {
    try { return toEpoch(s.trim()); } catch (Exception e) { return fallback; }
  }

  // ---------------------------------------------------------------- sync

  static byte[] sync(Row teacher, Map<String, String> q) throws IOException {
    long lastsync = parseTime(q.getOrDefault("lastsync", ""), 0);
    Map<String, Set<String>> tempIds = new LinkedHashMap<>();
    boolean conflicts = applyUploads(teacher, q.getOrDefault("data", "a:0:{}"), tempIds);
    View v = new View(teacher);

    // ids the app holds that the server no longer has for it, then the temporary ids of uploads
    Map<String, Set<String>> delete = new LinkedHashMap<>();
    for (Map.Entry<Object, Object> e : phpArray(q.getOrDefault("localids", "a:0:{}")).entrySet()) {
      String table = (String) e.getKey();
      Set<String> have = v.keys(table);
      Set<String> gone = new LinkedHashSet<>();
      for (String id : ((String) e.getValue()).split(","))
        if (!id.isEmpty() && !have.contains(id))
          gone.add(id);
      if (!gone.isEmpty())
        delete.put(table, gone);
    }
    tempIds.forEach((t, s) -> delete.computeIfAbsent(t, k -> new LinkedHashSet<>()).addAll(s));

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    out.writeShort(delete.size());
    for (Map.Entry<String, Set<String>> e : delete.entrySet()) {
      writeString(out, e.getKey());
      writeString(out, String.join(",", e.getValue()));
    }
    for (String[] list : SYNC_LISTS) {
      List<Row> rs = v.list(list[0]);
      if (list[0].equals("schueler")) { // also students whose enrolment is new
        Set<String> fresh = ids(rows("besucht", r -> r.lastmod >= lastsync && v.courses.contains(r.s("kid"))), "sid");
        rs.removeIf(r -> r.lastmod < lastsync && !fresh.contains(r.s("id")));
      } else
        rs.removeIf(r -> r.lastmod < lastsync);
      out.writeInt(rs.size());
      for (Row r : rs)
        write(out, r, list[1]);
    }
    out.writeInt(1);
    out.writeInt((int) now());
    writeString(out, teacher.s("kuerzel"));
    writeString(out, teacher.s("vorname"));
    writeString(out, teacher.s("nachname"));
    out.writeInt(conflicts ? 1 : 0);
    out.writeInt(Integer.parseInt(setting("reopentime", "14")));
    return buf.toByteArray();
  }

  /** Applies the app's "data" (AsyncSynchronizeDB.GetObjectsSinceLastSync); true if any upload lost a conflict. */
  static boolean applyUploads(Row teacher, String data, Map<String, Set<String>> tempIds) {
    boolean conflicts = false;
    for (Map.Entry<Object, Object> t : phpArray(data).entrySet()) {
      String table = (String) t.getKey();
      for (Object ser : phpArray((String) t.getValue()).values()) {
        Map<Object, Object> o = phpArray((String) ser);
        View v = new View(teacher);
        switch (table) {
          case "beurlaubung": { // sid, grund, tid (new leaves only; the app drops its ids < 0 itself)
            String sid = str(o, 0), grund = str(o, 1), tid = str(o, 2);
            Row l = first("termin", r -> r.s("id").equals(tid) && v.lessons.contains(tid));
            if (l == null || !v.students.contains(sid)
                || first("beurlaubung", r -> r.s("sid").equals(sid) && r.s("tid").equals(tid) && r.s("grund").equals(grund)) != null)
              break;
            Row k = first("kurs", r -> r.s("id").equals(l.s("kid")));
            table("beurlaubung").add(created(new Row().put("id", nextId++).put("beginn", l.s("datum")).put("ende", l.s("datum"))
                .put("grund", grund).put("lehrer", teacher.s("kuerzel")).put("sid", sid).put("stdbeginn", l.i("erstestunde"))
                .put("stdende", l.i("erstestunde") + l.i("stunden") - 1).put("hid", k.s("hid")).put("tid", tid)));
            break;
          }
          case "bemerkung": { // sid, text, datum, lastmod (new remarks only)
            String sid = str(o, 0), text = str(o, 1);
            String datum = parseTime(str(o, 2), -1) == -1 ? LocalDateTime.now().format(DATETIME) : str(o, 2).trim();
            if (v.students.contains(sid)
                && first("bemerkung", r -> r.s("sid").equals(sid) && r.s("datum").equals(datum) && r.s("text").equals(text)) == null)
              table("bemerkung").add(created(new Row().put("id", nextId++).put("datum", datum).put("sid", sid).put("text", text)));
            break;
          }
          case "gfs": { // id, kid, datum, thema, lastmod (a GFS held)
            Row g = first("gfs", r -> r.s("id").equals(str(o, 0)) && v.courses.contains(r.s("kid")));
            if (g == null && Integer.parseInt(str(o, 0)) < 0)
              tempIds.computeIfAbsent("gfs", k -> new LinkedHashSet<>()).add(str(o, 0));
            else if (g != null && v.courses.contains(str(o, 1)))
              conflicts |= update(g, str(o, 4), Map.of("kid", str(o, 1), "datum", str(o, 2), "thema", str(o, 3)));
            break;
          }
          case "gfsanmeldung": { // gid, kid, status, lastmod
            Row a = first("gfsanmeldung", r -> r.s("gid").equals(str(o, 0)) && r.s("kid").equals(str(o, 1)) && v.courses.contains(r.s("kid")));
            if (a != null)
              conflicts |= update(a, str(o, 3), Map.of("status", str(o, 2)));
            break;
          }
          case "termin": { // id, stattgefunden, thema, klausur, lastmod
            Row l = first("termin", r -> r.s("id").equals(str(o, 0)) && v.lessons.contains(r.s("id")));
            if (l != null)
              conflicts |= update(l, str(o, 4), Map.of("stattgefunden", str(o, 1), "thema", str(o, 2), "klausur", str(o, 3)));
            break;
          }
          case "anwesenheit": { // tid, sid, status, lastmod
            String tid = str(o, 0), sid = str(o, 1);
            if (!v.lessons.contains(tid) || !v.students.contains(sid))
              break;
            Row a = first("anwesenheit", r -> r.s("tid").equals(tid) && r.s("sid").equals(sid));
            if (a == null)
              table("anwesenheit").add(created(new Row().put("tid", tid).put("sid", sid).put("status", str(o, 2))));
            else
              conflicts |= update(a, str(o, 3), Map.of("status", str(o, 2)));
            break;
          }
          default:
            System.err.println("upload of unknown table " + table + " ignored");
        }
      }
    }
    return conflicts;
  }

  static Row created(Row r) { r.lastmod = now(); return r; }

  /** Takes an uploaded change unless the server's copy is newer (a conflict); an unchanged copy is left alone. */
  static boolean update(Row r, String uploadLastmod, Map<String, String> vals) {
    if (vals.entrySet().stream().allMatch(e -> e.getValue().equals(r.s(e.getKey()))))
      return false;
    if (parseTime(uploadLastmod, Long.MAX_VALUE) < r.lastmod)
      return true;
    r.f.putAll(vals);
    r.lastmod = now();
    return false;
  }

  static String str(Map<Object, Object> o, int k) { return String.valueOf(o.get(k)); }

  // ---------------------------------------------------------------- statistics

  static byte[] statistics(Row teacher, Map<String, String> q) throws IOException {
    long lastsync = parseTime(q.getOrDefault("lastsync", ""), 0);
    long stamp = now();
    List<Row> classes = rows("klasse", r -> r.s("tutor").equals(teacher.s("id")));
    Set<String> classIds = ids(classes, "id");
    List<Row> istin = rows("istin", r -> classIds.contains(r.s("kid")));
    Set<String> students = ids(istin, "sid");
    List<Row> besucht = rows("besucht", r -> students.contains(r.s("sid")));
    Set<String> courseIds = ids(besucht, "kid");
    List<Row> courses = new ArrayList<>();
    for (Row k : rows("kurs", r -> courseIds.contains(r.s("id")))) { // kid of stat_kurs = the tutored class
      Row c = new Row();
      c.f.putAll(k.f);
      c.put("klasse", classOf(k, classes, istin, besucht));
      courses.add(c);
    }
    Set<String> fresh = ids(rows("besucht", r -> r.lastmod >= lastsync && students.contains(r.s("sid"))), "kid");
    List<Row> lessons = rows("termin", r -> courseIds.contains(r.s("kid")) && (r.lastmod >= lastsync || fresh.contains(r.s("kid"))));
    Set<String> lessonIds = ids(rows("termin", r -> courseIds.contains(r.s("kid"))), "id");
    Set<String> freshLessons = ids(rows("termin", r -> fresh.contains(r.s("kid"))), "id");
    Set<String> teachers = ids(courses, "lehrer");

    Set<String> had = new LinkedHashSet<>(Arrays.asList(q.getOrDefault("besucht", "").split(";")));
    had.remove("");
    Set<String> now = besucht.stream().map(r -> r.s("kid") + "/" + r.s("sid")).collect(Collectors.toSet());

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    writeList(out, classes, "id:i name:s hid:i");
    writeList(out, istin.stream().map(r -> new Row().put("sid", r.s("sid")).put("kid", r.s("kid")).put("tid", teacher.s("id")))
        .collect(Collectors.toList()), "sid:i kid:i tid:i");
    writeList(out, rows("schueler", r -> students.contains(r.s("id"))), "id:i vorname:s nachname:s");
    writeList(out, courses, "id:i lehrer:i name:s klasse:i");
    writeList(out, rows("besucht", r -> students.contains(r.s("sid")) && !had.contains(r.s("kid") + "/" + r.s("sid"))),
        "kid:i sid:i von:d bis:d");
    writeList(out, lessons, "id:i datum:d kid:i stattgefunden:c stunden:i erstestunde:i klausur:i");
    writeList(out, rows("lehrer", r -> teachers.contains(r.s("id"))), "id:i vorname:s nachname:s kuerzel:s");
    writeList(out, rows("anwesenheit", r -> lessonIds.contains(r.s("tid")) && students.contains(r.s("sid"))
        && (r.lastmod >= lastsync || freshLessons.contains(r.s("tid")))), "tid:i sid:i status:i");
    out.writeInt(1); // info: server time (the next lastsync), then the three warning levels in percent
    out.writeInt((int) stamp);
    for (String level : new String[] { "level1", "level2", "level3" })
      out.writeInt(Integer.parseInt(setting(level, level.equals("level1") ? "10" : level.equals("level2") ? "20" : "50")));
    List<String> gone = had.stream().filter(p -> !now.contains(p) && p.matches("-?\\d+/-?\\d+")).collect(Collectors.toList());
    out.writeInt(gone.size());
    for (String p : gone) {
      String[] ks = p.split("/");
      out.writeInt(Integer.parseInt(ks[0]));
      out.writeInt(Integer.parseInt(ks[1]));
    }
    return buf.toByteArray();
  }

  /** The tutored class a course is counted for: one of the same half-year whose student attends it. */
  static String classOf(Row course, List<Row> classes, List<Row> istin, List<Row> besucht) {
    String fallback = "0";
    for (Row c : classes)
      for (Row i : istin)
        if (i.s("kid").equals(c.s("id")) && besucht.stream().anyMatch(b -> b.s("kid").equals(course.s("id")) && b.s("sid").equals(i.s("sid")))) {
          if (c.s("hid").equals(course.s("hid")))
            return c.s("id");
          fallback = c.s("id");
        }
    return fallback;
  }

  // ---------------------------------------------------------------- encoding

  static void writeList(DataOutputStream out, List<Row> rows, String spec) throws IOException {
    out.writeInt(rows.size());
    for (Row r : rows)
      write(out, r, spec);
  }

  /** Writes the fields of a row as read by DbObject.readNext*: see SYNC_LISTS for the types. */
  static void write(DataOutputStream out, Row r, String spec) throws IOException {
    for (String field : spec.split(" ")) {
      String name = field.substring(0, field.indexOf(':')), v = r.s(name);
      switch (field.charAt(field.length() - 1)) {
        case 'i': out.writeInt(v.isEmpty() ? 0 : Integer.parseInt(v)); break;
        case 's': writeString(out, v); break;
        case 'c': out.writeByte(v.isEmpty() ? ' ' : v.charAt(0)); break;
        case 'd': out.writeInt((int) LocalDate.parse(v).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()); break;
        case 't': out.writeInt((int) toEpoch(v)); break;
        case 'm': out.writeInt((int) r.lastmod); break;
        default: throw new IllegalArgumentException(field);
      }
    }
  }

  static void writeString(DataOutputStream out, String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeShort(b.length);
    out.write(b);
  }

  /** Parses the app's PHP-serialize-like text (s:<n> counts UTF-8 bytes, as in PHP); an array becomes an ordered map. */
  @SuppressWarnings("unchecked")
  static Map<Object, Object> phpArray(String s) { return (Map<Object, Object>) phpValue(s, new int[] { 0 }); }

  static Object phpValue(String s, int[] pos) {
    int p = pos[0];
    char t = s.charAt(p);
    int colon = s.indexOf(t == 'i' ? ';' : ':', p + 2);
    int n = Integer.parseInt(s.substring(p + 2, colon));
    switch (t) {
      case 'i':
        pos[0] = colon + 1;
        return n;
      case 's':
        String v = new String(Arrays.copyOf(s.substring(colon + 2).getBytes(StandardCharsets.UTF_8), n), StandardCharsets.UTF_8);
        pos[0] = colon + 2 + v.length() + 2;
        return v;
      case 'a':
        Map<Object, Object> m = new LinkedHashMap<>();
        pos[0] = colon + 2;
        for (int k = 0; k < n; k++)
          m.put(phpValue(s, pos), phpValue(s, pos));
        pos[0]++; // '}'
        return m;
      default:
        throw new IllegalArgumentException("unexpected '" + t + "' at " + p);
    }
  }

  // ---------------------------------------------------------------- https

  static SSLContext selfSignedContext() throws Exception {
    File dir = Files.createTempDirectory("eltabustub").toFile();
    File store = new File(dir, "stub.p12");
    char[] pw = "eltabustub".toCharArray();
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "eltabu", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=www.school-portal.example",
        "-ext", "SAN=dns:www.school-portal.example,dns:www.school-demo.example,dns:www.appserver.example",
        "-validity", "365", "-storetype", "PKCS12", "-keystore", store.getPath(),
        "-storepass", new String(pw), "-keypass", new String(pw))
        .redirectErrorStream(true).start();
    String log = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0)
      throw new IOException("keytool failed: " + log);
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      ks.load(in, pw);
    }
    store.delete();
    dir.delete();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }
}
