package org.renriria.nogaos.experimental.app.navigation.settings;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * INI text: {@code [section]} headers, each followed by its {@code key = value} lines.
 *
 * <p>Blank lines and lines starting with {@code ;} or {@code #} are skipped; spaces around
 * {@code =} do not count. Sections and keys keep the order they were first seen or set in.
 */
final class IniText {

  private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

  IniText() {}

  /** Reads INI text; lines that are neither a header nor a pair are skipped. */
  static IniText parse(final String text) {
    var ini = new IniText();
    var section = "";
    for (var line : text.split("\\R", -1)) {
      var stripped = line.strip();
      if (stripped.isEmpty() || stripped.startsWith(";") || stripped.startsWith("#")) {
        continue;
      }
      if (stripped.startsWith("[") && stripped.endsWith("]")) {
        section = stripped.substring(1, stripped.length() - 1).strip();
        continue;
      }
      var equals = stripped.indexOf('=');
      if (equals > 0) {
        ini.put(section, stripped.substring(0, equals).strip(), stripped.substring(equals + 1).strip());
      }
    }
    return ini;
  }

  @Nullable String get(final String section, final String key) {
    var values = sections.get(section);
    return values == null ? null : values.get(key);
  }

  /** The value as a number, null when absent or not a number. */
  @Nullable Integer integer(final String section, final String key) {
    var value = get(section, key);
    if (value == null) {
      return null;
    }
    try {
      return Integer.valueOf(value);
    } catch (final NumberFormatException e) {
      return null;
    }
  }

  /** The value as a flag: true or false, ignoring case; the fallback otherwise. */
  boolean flag(final String section, final String key, final boolean fallback) {
    var value = get(section, key);
    if ("true".equalsIgnoreCase(value)) {
      return true;
    }
    if ("false".equalsIgnoreCase(value)) {
      return false;
    }
    return fallback;
  }

  /** Sets a value; null leaves the key out. */
  void set(final String section, final String key, final @Nullable String value) {
    if (value == null) {
      var values = sections.get(section);
      if (values != null) {
        values.remove(key);
      }
      return;
    }
    put(section, key, value);
  }

  void set(final String section, final String key, final @Nullable Integer value) {
    set(section, key, value == null ? null : value.toString());
  }

  void set(final String section, final String key, final boolean value) {
    put(section, key, Boolean.toString(value));
  }

  /** The text, one header per section and one pair a line. */
  String write() {
    var out = new StringBuilder();
    for (var section : sections.entrySet()) {
      if (section.getValue().isEmpty()) {
        continue;
      }
      if (!out.isEmpty()) {
        out.append('\n');
      }
      out.append('[').append(section.getKey()).append("]\n");
      for (var pair : section.getValue().entrySet()) {
        out.append(pair.getKey()).append(" = ").append(pair.getValue()).append('\n');
      }
    }
    return out.toString();
  }

  private void put(final String section, final String key, final String value) {
    sections.computeIfAbsent(section, s -> new LinkedHashMap<>()).put(key, value);
  }
}
