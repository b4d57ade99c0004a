package com.bravonor.frontpage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The themes the user imports from a .frontpage archive, stored on this
 * device. A theme is front/home/work JSON plus its content-addressed
 * PNG assets.
 */
public final class CustomThemes {

  /** Defensive caps: a zip bomb or a huge image would otherwise eat the
   *  phone. */
  static final int MAX_FILE = 4 * 1024 * 1024;
  /**
   * Checked before each entry is read, so at most 160 entries are ever buffered.
   */
  static final int MAX_FILES = 160;
  static final long MAX_TOTAL = 64L * 1024 * 1024;

  /**
   * Must match the literal prefix in the id pattern in has() and the id built in install().
   */
  public static final String PREFIX = "custom-";

  /** Themes directory. */
  static volatile File dir;

  private CustomThemes() {}

  /** A theme id ("custom-<slug>-<version8>") that is installed here.
   *  Anything else is rejected before it becomes a path — a hostile id
   *  of ".." or "a/b" must never reach the filesystem. */
  public static boolean has(String id) {
    // Read the volatile field once so the null check and the later use see the same directory.
    File d = dir;
    // Only lowercase letters, digits and '-' may follow the prefix, so no '/' or '.' can reach the
    // path. This also hides ".custom-…tmp" staging folders from list().
    return d != null && id != null && id.matches("custom-[a-z0-9-]{1,60}")
        && new File(new File(d, id), "front.json").isFile();
  }

  /** id → name, newest first. The name is the top-level `name` string in
   *  each theme's front.json, falling back to the id. */
  public static LinkedHashMap<String, String> list() {
    LinkedHashMap<String, String> out = new LinkedHashMap<>();
    File d = dir;
    File[] kids = d == null ? null : d.listFiles();
    if (kids == null) return out;
    // Newest first by directory mtime. An install renames a fresh directory into place, so a
    // reinstalled theme moves to the top.
    Arrays.sort(kids, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    for (File k : kids) {
      if (!has(k.getName())) continue;
      // A theme whose front.json is unreadable or not JSON is left out of the list instead of
      // failing it.
      try {
        JSONObject m = new JSONObject(new String(
            Files.readAllBytes(new File(k, "front.json").toPath()),
            StandardCharsets.UTF_8));
        out.put(k.getName(), m.optString("name", k.getName()));
      } catch (Exception ignored) {}
    }
    return out;
  }

  /** Read one file out of an installed theme. {@code rel} is
   *  "front|home|work/manifest.json" (served as front|home|work.json) or
   *  "assets/<sha>.png". Anything else is refused so the request is
   *  never treated as a path. */
  public static byte[] read(String id, String rel, int maxBytes) throws IOException {
    if (!has(id)) throw new IOException("No such theme on this device");
    File base = new File(dir, id);
    File f;
    // The feed's manifest is stored flat, e.g. "home/manifest.json" is read from "home.json".
    if (rel.matches("(front|home|work)/manifest\\.json"))
      f = new File(base, rel.substring(0, rel.indexOf('/')) + ".json");
    else if (rel.matches("assets/[0-9a-f]{64}\\.png"))
      f = new File(base, rel);
    else throw new IOException("Unapproved path");
    // Size is checked before reading, so a large file is never loaded just to be refused.
    if (!f.isFile() || f.length() > maxBytes) throw new IOException("Missing or too large");
    return Files.readAllBytes(f.toPath());
  }

  /**
   * Validate + stage + atomically install a .frontpage zip. Returns
   * {id, name}. Every entry must be a known name (zip-slip can't name its
   * way out), payloads are capped, each PNG must hash to its own filename,
   * and the three feeds must be schema 1 with full art coverage.
   */
  public static String[] install(InputStream in) throws Exception {
    File d = dir;
    if (d == null) throw new IOException("Storage not ready");
    if (!d.isDirectory() && !d.mkdirs()) throw new IOException("Storage unavailable");

    Map<String, byte[]> entries = new HashMap<>();
    long total = 0;
    try (ZipInputStream zin = new ZipInputStream(in)) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        if (e.isDirectory()) continue;
        String name = e.getName();
        // Allowlist of exact shapes. No name can hold "..", a leading '/' or extra folders, so
        // every entry lands directly in the stage or its assets folder.
        if (!name.matches("(front|home|work)\\.json|assets/[0-9a-f]{64}\\.png"))
          throw new IOException("Unexpected file in the theme: " + name);
        if (entries.size() >= MAX_FILES) throw new IOException("Too many files");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[16384];
        int n;
        while ((n = zin.read(b)) > 0) {
          // Counts bytes actually inflated, not the entry's declared size, and stops before the 4
          // MiB cap is crossed.
          if (buf.size() + n > MAX_FILE) throw new IOException("A file is too large");
          buf.write(b, 0, n);
        }
        total += buf.size();
        // A repeated entry name replaces the earlier bytes in the map, but both copies count
        // toward the 64 MiB total.
        if (total > MAX_TOTAL) throw new IOException("Theme too large");
        entries.put(name, buf.toByteArray());
      }
    }

    // The three feeds: schema 1, coherent, and full art coverage.
    String name = null, version = null;
    for (String feed : new String[] { "front", "home", "work" }) {
      byte[] raw = entries.get(feed + ".json");
      if (raw == null) throw new IOException("Missing " + feed + ".json");
      JSONObject f = new JSONObject(new String(raw, StandardCharsets.UTF_8));
      // optInt gives 0 for a missing schema, so a missing schema is rejected too.
      if (f.optInt("schema") != 1 || !feed.equals(f.optString("feed"))
          || !f.optString("version").matches("[0-9a-f]{64}"))
        throw new IOException("Bad " + feed + ".json");
      // Name and version are taken from front.json only, because it is the first feed checked.
      if (name == null) {
        name = f.optString("name").trim();
        version = f.optString("version");
      }
      JSONArray items = f.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.getJSONObject(i);
        String sha = it.getString("sha256");
        byte[] img = entries.get("assets/" + sha + ".png");
        // The cheap length check runs before hashing. A missing sha256 or bytes field throws a
        // JSON exception and aborts the install.
        if (img == null || img.length != it.getInt("bytes")
            || !hex(MessageDigest.getInstance("SHA-256").digest(img)).equals(sha))
          throw new IOException("Image " + it.optString("id")
              + " is missing or doesn't match its hash");
      }
    }
    if (name == null || name.isEmpty() || name.length() > 60)
      throw new IOException("The theme needs a name");
    // Assets that no item references are still checked. Characters 7 to 71 are the 64 hex digits
    // after "assets/".
    for (String a : entries.keySet())
      if (a.startsWith("assets/") && !hex(
              MessageDigest.getInstance("SHA-256").digest(entries.get(a)))
          .equals(a.substring(7, 71)))
        throw new IOException("A file doesn't match its name");

    // Id: slug + 8 hex of version, so installing the same export again
    // replaces the existing theme.
    String slug = name.toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    // A name of only punctuation, e.g. "!!!", slugs to "" and falls back to "theme".
    if (slug.isEmpty()) slug = "theme";
    // For example, "My Theme!" with a version starting "3fa9c0d1" gives
    // "custom-my-theme-3fa9c0d1". The slug is at most 40 characters, so the id stays within
    // has()'s 60-character limit.
    if (slug.length() > 40) slug = slug.substring(0, 40);
    String id = "custom-" + slug + "-" + version.substring(0, 8);

    // Stage then rename onto the final id: a half-written theme never
    // shows in the picker.
    File live = new File(d, id);
    // The leading dot keeps the stage out of has() and list().
    File stage = new File(d, "." + id + ".tmp");
    // Clears a stage left by an earlier install that failed part way.
    delete(stage);
    if (!new File(stage, "assets").mkdirs()) throw new IOException("Storage unavailable");
    for (Map.Entry<String, byte[]> en : entries.entrySet()) {
      try (FileOutputStream out = new FileOutputStream(new File(stage, en.getKey()))) {
        out.write(en.getValue());
        // Synced before the rename, so the installed theme's files are already on disk.
        out.getFD().sync();
      }
    }
    // Renaming onto an existing non-empty directory fails, so the old copy of the same id is
    // removed first.
    delete(live);
    if (!stage.renameTo(live)) throw new IOException("Storage unavailable");
    return new String[] { id, name };
  }

  public static void remove(String id) {
    // Only an id that passes has() is turned into a path and deleted.
    if (has(id)) delete(new File(dir, id));
  }

  /**
   * Depth-first delete, because a directory can only be removed once it is empty. Failures are
   * ignored.
   */
  static void delete(File f) {
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) delete(k);
    f.delete();
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    // %02x formats a negative byte as its unsigned value, e.g. (byte) 0xAB becomes "ab". A SHA-256
    // digest therefore gives exactly 64 characters.
    for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x));
    return s.toString();
  }
}
