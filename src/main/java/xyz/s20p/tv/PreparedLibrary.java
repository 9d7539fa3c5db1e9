/*
 * Saves a prepared media library (JSON rows, label and category maps, and named groups of rows) to
 * a binary file, and loads it back. Each playlist configuration and series flag has its own file.
 * write stores a header, then a field list gathered from the keys of all rows, then each row's
 * values in that field order, then the two string maps, then each group as positions into the row
 * list. read decodes in the same order and rebuilds the groups from the same row objects. read
 * returns null on a bad header, an age over a week, an out-of-range length, any decode error or an
 * empty row list.
 */
package xyz.s20p.tv;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PreparedLibrary {
  /**
   * Header marker checked first by read; any other value makes read return null.
   */
  static final int MAGIC = 0x53323050;
  /**
   * Written in the header and also placed in the file name, so files in another format are neither
   * found nor accepted.
   */
  static final int VERSION = 1;
  /**
   * Seven days in milliseconds (7*24*60*60*1000 = 604,800,000); read ignores snapshots older than
   * this or stamped in the future.
   */
  static final long MAX_AGE = 7L * 24L * 60L * 60L * 1000L;

  /**
   * The groups hold the same row instances as rows, which lets write store each group entry as a
   * row position.
   */
  static class Snapshot {
    final List<JSONObject> rows;
    final List<String> fields = new ArrayList<>();
    final Map<String, String> labels;
    final Map<String, List<JSONObject>> groups;
    final Map<String, String> categories;
    long savedAt;

    Snapshot(List<JSONObject> rows, Map<String, String> labels, Map<String, List<JSONObject>> groups, Map<String, String> categories) {
      this.rows = rows; this.labels = labels; this.groups = groups; this.categories = categories;
      LinkedHashSet<String> names = new LinkedHashSet<>();
      // Fields keep the order they first appear in: rows {a,b} then {b,c} give fields a, b, c. A
      // row that lacks a field is written as null for it.
      for (JSONObject row : rows) { Iterator<String> keys = row.keys(); while (keys.hasNext()) names.add(keys.next()); }
      // read replaces this timestamp with the stored save time.
      fields.addAll(names); savedAt = System.currentTimeMillis();
    }
  }

  static File file(Context context, PlaylistClient client, boolean series) {
    // Both configs and the series flag feed the name, so any config change selects a different file;
    // VERSION in the name keeps other formats apart.
    String identity = client.config.toString() + "|" + (client.additional == null ? "" : client.additional.config.toString()) + "|" + series;
    // The identity string goes through PlaybackSupport.key before it becomes part of the file
    // name.
    return LibraryStorage.file(context, "prepared-library-v" + VERSION + "-" + PlaybackSupport.key(identity) + ".bin");
  }

  /**
   * Writes an int byte count followed by the UTF-8 bytes. The reader refuses counts above
   * 2,000,000, so a longer string saves but its file then fails to load.
   */
  static void string(DataOutputStream output, String text) throws Exception {
    byte[] data = text.getBytes("UTF-8"); output.writeInt(data.length); output.write(data);
  }

  static String string(DataInputStream input) throws Exception {
    int size = input.readInt(); if (size < 0 || size > 2_000_000) throw new IOException("Invalid string length");
    byte[] data = new byte[size]; input.readFully(data); return new String(data, "UTF-8");
  }

  /**
   * Rejects a negative count or one above the caller's limit before anything is allocated for it.
   */
  static int count(DataInputStream input, int maximum) throws Exception {
    int count = input.readInt(); if (count < 0 || count > maximum) throw new IOException("Invalid collection length"); return count;
  }

  /**
   * Tags each value with a type byte: 0 for null, 1 for string or any other object as text, 2 for
   * an array written item by item, 3 for boolean, 4 for a number as text, 5 for an object as JSON
   * text.
   */
  static void value(DataOutputStream output, Object value) throws Exception {
    if (value == null || value == JSONObject.NULL) output.writeByte(0);
    else if (value instanceof JSONArray) { output.writeByte(2); JSONArray array = (JSONArray) value; output.writeInt(array.length()); for (int i = 0; i < array.length(); i++) value(output, array.opt(i)); }
    else if (value instanceof Boolean) { output.writeByte(3); output.writeBoolean((Boolean) value); }
    else if (value instanceof Number) { output.writeByte(4); string(output, value.toString()); }
    else if (value instanceof JSONObject) { output.writeByte(5); string(output, value.toString()); }
    else { output.writeByte(1); string(output, String.valueOf(value)); }
  }

  static Object value(DataInputStream input) throws Exception {
    int type = input.readUnsignedByte();
    // read treats this marker as "no value" and leaves the field out of the rebuilt row.
    if (type == 0) return JSONObject.NULL;
    if (type == 1) return string(input);
    if (type == 2) { JSONArray array = new JSONArray(); int count = count(input, 10_000); for (int i = 0; i < count; i++) array.put(value(input)); return array; }
    if (type == 3) return input.readBoolean();
    // A number comes back from its text, so an Integer is read back as a Long. "4.5" fails Long
    // parsing and becomes a Double.
    if (type == 4) { String text = string(input); try { return Long.valueOf(text); } catch (NumberFormatException ignored) { return Double.valueOf(text); } }
    if (type == 5) return new JSONObject(string(input));
    throw new IOException("Invalid value type");
  }

  /**
   * Writes the entry count, then each key and value, in map iteration order. The reader caps maps
   * at 10,000 entries and keeps this order.
   */
  static void strings(DataOutputStream output, Map<String, String> values) throws Exception {
    output.writeInt(values.size());
    for (Map.Entry<String, String> value : values.entrySet()) { string(output, value.getKey()); string(output, value.getValue()); }
  }

  static Map<String, String> strings(DataInputStream input) throws Exception {
    Map<String, String> values = new LinkedHashMap<>(); int count = count(input, 10_000);
    for (int i = 0; i < count; i++) values.put(string(input), string(input));
    return values;
  }

  static void write(Context context, PlaylistClient client, boolean series, Snapshot snapshot) {
    File target = file(context, client, series);
    AtomicFile atomic = new AtomicFile(target);
    FileOutputStream stream = null;
    try {
      stream = atomic.startWrite();
      DataOutputStream output = new DataOutputStream(new BufferedOutputStream(stream, 64 * 1024));
      // The header is magic, version, save time and a day stamp; read skips the day stamp.
      output.writeInt(MAGIC); output.writeInt(VERSION); output.writeLong(System.currentTimeMillis()); output.writeInt(day());
      output.writeInt(snapshot.fields.size()); for (String field : snapshot.fields) string(output, field);
      output.writeInt(snapshot.rows.size());
      // Looked up by identity, so a group entry must be the very row instance, not an equal copy.
      // Otherwise "Unknown item" aborts the whole save.
      IdentityHashMap<JSONObject, Integer> positions = new IdentityHashMap<>();
      for (int i = 0; i < snapshot.rows.size(); i++) {
        JSONObject row = snapshot.rows.get(i); positions.put(row, i);
        for (String field : snapshot.fields) value(output, row.opt(field));
      }
      strings(output, snapshot.labels); strings(output, snapshot.categories); output.writeInt(snapshot.groups.size());
      for (Map.Entry<String, List<JSONObject>> group : snapshot.groups.entrySet()) {
        string(output, group.getKey()); output.writeInt(group.getValue().size());
        for (JSONObject row : group.getValue()) {
          Integer position = positions.get(row); if (position == null) throw new IOException("Unknown item"); output.writeInt(position);
        }
      }
      // Flushing before finishWrite makes sure the buffered bytes are in the file before it
      // replaces the old one.
      output.flush(); atomic.finishWrite(stream); Log.i("S20PLoadTime", "PREPARED_SAVED kind=" + (series ? "series" : "movies") + " count=" + snapshot.rows.size());
    } catch (Exception ignored) {
      // failWrite drops the partial output, so the file written before stays in place. The error
      // is only logged.
      if (stream != null) atomic.failWrite(stream); Log.w("S20PLoadTime", "Prepared snapshot could not be saved");
    }
  }

  /**
   * Encodes the date as year*10000 + month*100 + day; for example, month 3 and day 9 add 309.
   */
  static int day() {
    Calendar calendar = Calendar.getInstance(); return calendar.get(Calendar.YEAR) * 10_000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
  }

  static Snapshot read(Context context, PlaylistClient client, boolean series) {
    File source = file(context, client, series);
    // Skips missing files and files over 128 MiB without opening them.
    if (!source.isFile() || source.length() > 128L * 1024L * 1024L) return null;
    try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(source), 64 * 1024))) {
      if (input.readInt() != MAGIC || input.readInt() != VERSION) return null;
      long savedAt = input.readLong(); long age = System.currentTimeMillis() - savedAt; input.readInt();
      if (age < 0 || age > MAX_AGE) return null;
      List<String> fields = new ArrayList<>(); int fieldCount = count(input, 256); for (int i = 0; i < fieldCount; i++) fields.add(string(input));
      int rowCount = count(input, 100_000); List<JSONObject> rows = new ArrayList<>(rowCount);
      // Null values are left out, so a field that was null everywhere disappears from the fields
      // the new Snapshot computes.
      for (int i = 0; i < rowCount; i++) { JSONObject row = new JSONObject(); for (String field : fields) { Object value = value(input); if (value != JSONObject.NULL) row.put(field, value); } rows.add(row); }
      Map<String, String> labels = strings(input), categories = strings(input); Map<String, List<JSONObject>> groups = new LinkedHashMap<>(); int groupCount = count(input, 10_000);
      // Each position is bounds-checked, and groups point at the shared row objects, as they did
      // before saving.
      for (int i = 0; i < groupCount; i++) { String key = string(input); int size = count(input, 100_000); List<JSONObject> values = new ArrayList<>(size); for (int x = 0; x < size; x++) { int position = input.readInt(); if (position < 0 || position >= rows.size()) throw new IOException("Invalid item reference"); values.add(rows.get(position)); } groups.put(key, values); }
      // A file with no rows counts as no snapshot, even when its maps and groups are valid.
      if (rows.isEmpty()) return null;
      // The constructor sets the current time, so the stored time is put back to keep the real age
      // visible.
      Snapshot snapshot = new Snapshot(rows, labels, groups, categories); snapshot.savedAt = savedAt; return snapshot;
    } catch (Exception ignored) { return null; }
  }
}
