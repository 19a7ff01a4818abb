/*
 * Immutable record holding a nested ExperimentConfig2 and two strings, built by fromJson from
 * three keys taken from the decoded string table. toJson wraps the record in a ConfigJson instead
 * of building the JSON here.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentRecord2 {

  // Stored XOR-encoded, decoded once on class load.
  private static final String[] STRINGS;

  static {
    final String[] encoded = { "", "", "" };
    final char[] key = { 49, 48, 103, 103, 29 };
    STRINGS = new String[encoded.length];
    // Each entry is XORed character by character with the five-element key, cycling through it by
    // index modulo 5, then interned.
    for (int i = 0; i < encoded.length; i++) {
      final char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ key[j % 5]);
      }
      STRINGS[i] = new String(chars).intern();
    }
  }

  private ExperimentRecord2(final ExperimentConfig2 config, final String name, final String value) {
    this.config = config;
    this.name = name;
    this.value = value;
  }

  /**
   * getJSONObject and getString throw JSONException when a key is absent or has the wrong type, so
   * malformed input yields no record. Table entry 2 feeds name and entry 0 feeds value.
   */
  public static ExperimentRecord2 fromJson(final JSONObject json) throws JSONException {
    return new ExperimentRecord2(ExperimentConfig2.fromJson(json.getJSONObject(STRINGS[1])), json.getString(STRINGS[2]), json.getString(STRINGS[0]));
  }

  public JSONObject toJson() {
    return new ConfigJson(this);
  }

  public final ExperimentConfig2 config;
  public final String name;
  public final String value;

}
