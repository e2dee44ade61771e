/*
 * Static string helpers, most of which treat a null string as empty instead of failing. They cover
 * blank checks, truncation, in-place overwriting, underscore mangling, random lowercase strings,
 * draining a Reader, stripping a leading "--" from option names, database-name validation, and
 * parsing and joining comma-separated key=value text. isValidDbName and assertValidDbName share
 * the same pattern, and asKeyValueMap builds on split.
 */
package com.bridarix.impl.util;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {
  public static boolean isEmpty(CharSequence string) {
    return size(string) == 0;
  }

  public static boolean isBlank(CharSequence string) {
    // Null and "" count as blank without trimming; otherwise trim drops leading and trailing
    // spaces and control characters before the emptiness test.
    return isEmpty(string) ? true : isEmpty(string.toString().trim());
  }

  public static int size(CharSequence string) {
    return string == null ? 0 : string.length();
  }

  public static String substring(String string, int len) {
    if (string == null || string.length() < len) {
      return string;
    }
    return string.substring(0, len);
  }

  public static String overwrite(String origString, int pos, String newString) {
    return overwrite(origString, pos, newString, 0, newString.length());
  }

  /**
   * The original is kept up to pos, the slice of newString is inserted, and only the original's
   * characters past the new length are appended. So ("abcdef", 2, "XY") gives "abXYef", and
   * ("abc", 2, "XYZ") grows to "abXYZ".
   */
  public static String overwrite(String origString, int pos, String newString, int newPos, int newLength) {
    if (pos > origString.length()) {
      throw new IndexOutOfBoundsException(MessageFormat.format(
          "position {0} exceeds the length of the string {1}", pos, origString.length()));
    }
    StringBuilder result = new StringBuilder(pos == 0 ? "" : origString.substring(0, pos));
    result.append(newString.substring(newPos, newPos + newLength));
    if (result.length() < origString.length()) {
      result.append(origString.substring(result.length()));
    }
    return result.toString();
  }

  /**
   * Doubling real underscores keeps them distinct from replaced whitespace and control characters:
   * "a b_c" becomes "a_b__c".
   */
  public static String mangle(String input) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < input.length(); ++i) {
      char c = input.charAt(i);
      if (Character.isWhitespace(c)) {
        out.append("_");
      } else if (c == '_') {
        out.append("__");
      } else if (Character.isISOControl(c)) {
        out.append("_");
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * The result always has exactly maxLength characters, each from 'a' to 'z'.
   */
  public static String randomString(int maxLength, Random r) {
    StringBuilder builder = new StringBuilder(maxLength);
    for (int i = 0; i < maxLength; ++i) {
      char c = (char)('a' + r.nextInt(26));
      builder.append(c);
    }

    return builder.toString();
  }

  /**
   * @return null safe string equality
   */
  public static boolean equals(String one, String two) {
    if (one == null && two == null) {
      return true;
    }
    if (one == null && two != null || one != null && two == null) {
      return false;
    }
    return one.equals(two);
  }

  public static StringBuilder drainStream(Reader in) throws IOException {
    return drainStream(in, Integer.MAX_VALUE);
  }

  /**
   * Drain the supplied stream into a StringBuilder and then close it.
   *
   * @param in the stream to read from.
   * @param maxLength maximum number of characters to drain.
   * @return the string representation of the stream. Never returns {@code null}.
   * @throws IOException read error.
   */
  public static StringBuilder drainStream(Reader in, int maxLength) throws IOException {
    StringBuilder buf = new StringBuilder();
    // Reading stops after maxLength characters even when more remain, and the reader is closed in
    // both cases.
    while (buf.length() < maxLength) {
      final int c = in.read();
      if (c == -1) {
        break;
      }
      buf.append((char)c);
    }
    IOUtils.close(in);
    return buf;
  }

  public static String trimPrefix(String option) {
    if (option != null && option.startsWith("--")) {
      return option.substring(2);
    }
    return option;
  }

  // Database names may contain letters, digits, '_', '.' and '-'.
  static final Pattern dbNamePattern = Pattern.compile("[a-z0-9_.\\-]*", Pattern.CASE_INSENSITIVE);
  private static final String invalidFrm = "Warning: database name \"%s\" will fail to be accepted in the next release. Please see documentation.\n";

  public static String warningText(String dbName) {
    return String.format(invalidFrm, dbName);
  }

  /** {@return true if valid name}*/
  public static boolean isValidDbName(String dbName) {
    // The blank check is needed because the pattern uses '*' and would match an empty name;
    // letters match in either case.
    return !isBlank(dbName) && dbNamePattern.matcher(dbName).matches();
  }

  public static String assertValidDbName(String dbName) {
    Preconditions.checkArgument(isValidDbName(dbName), "invalid database name \"%s\", valid: %s", dbName,
        dbNamePattern.pattern());
    return dbName;
  }

  public static List<String> split(String csv) {
    List<String> fields = new ArrayList<String>();
    if (!isBlank(csv)) {
      // StringTokenizer skips empty fields, so "a,,b" gives [a, b]; fields are trimmed after
      // splitting.
      StringTokenizer tok = new StringTokenizer(csv, ",");
      while (tok.hasMoreTokens()) {
        fields.add(tok.nextToken().trim());
      }
    }
    return fields;
  }

  public static Map<String, String> asKeyValueMap(String csv) {
    Map<String, String> result = new HashMap<String, String>();
    if (!isBlank(csv)) {
      for (String kv : split(csv)) {
        StringTokenizer tok = new StringTokenizer(kv, "=");
        // A field without '=' maps to null, and anything after a second '=' is dropped: "a=1=2,b"
        // gives a to 1 and b to null. A repeated key keeps its last value.
        result.put(tok.nextToken().trim(), tok.hasMoreTokens() ? tok.nextToken().trim() : null);
      }
    }
    return result;
  }

  public static String joiner(Map<String, String> map, String kvSep, String elemSep) {
    StringBuilder b = new StringBuilder();
    if (map != null && !map.isEmpty()) {
      Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> entry = iter.next();
        // Null values are written as empty, and elemSep appears only between entries: {a=1,
        // b=null} with "=" and "," gives "a=1,b=" in the map's iteration order.
        String value = entry.getValue() != null ? entry.getValue() : "";
        b.append(entry.getKey()).append(kvSep).
          append(value).append(iter.hasNext() ? elemSep : "");
      }
    }
    return b.toString();
  }

  /**
   * Turns null into an empty string.
   */
  public static String tagValue(String val) {
    return val != null ? val : "";
  }

  public static String tagValue(Tag tag) {
    return StringUtils.tagValue(tag.getAttribute("Value", null));
  }

  public static long stableLong(String stableId) {
    String[] splitId = stableId.split(":");
    Preconditions.checkArgument(splitId.length > 1, "invalid stableId: %s", stableId);
    // Only the second ':'-separated field is parsed as a UUID and any later fields are ignored;
    // the low 64 bits of that UUID are returned.
    return UUID.fromString(splitId[1]).getLeastSignificantBits();
  }

}
