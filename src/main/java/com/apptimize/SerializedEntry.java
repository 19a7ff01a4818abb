/*
 * Wraps a LabeledPayload with the app and session ids it belongs to and converts it to and from
 * JSON. parseList rebuilds entries from a JSONArray and keeps only those whose payload label
 * matches the current ApptimizeUtils.getLabel(), logging each mismatch at debug level; toJsonArray
 * goes the other way through SerializedEntryJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerializedEntry {

	final public LabeledPayload payload;
	final public String appId;
	final public String sessionId;

	static final String[] STRINGS = {
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};

	private static final String tag = SerializedEntry.class.getSimpleName();
	public static int instanceCount = 0;

	private SerializedEntry(LabeledPayload wrapper, String appId, String sessionId)
	{
		this.payload = wrapper;
		this.appId = appId;
		this.sessionId = sessionId;
	}

	static public SerializedEntry fromJson(JSONObject obj) throws JSONException
	{
		// Reads STRINGS[3] as appId and STRINGS[2] as sessionId, matching the constructor's
		// argument order; a missing key throws JSONException.
		return new SerializedEntry(LabeledPayload.fromJson(obj.getJSONObject(STRINGS[1])), obj.getString(STRINGS[3]), obj.getString(STRINGS[2]));
	}

	public JSONObject toJson()
	{
		return new SerializedEntryJson(this);
	}

	static public List<SerializedEntry> parseList(JSONArray jsonList) throws JSONException
	{
		List<SerializedEntry> retval = new ArrayList<SerializedEntry>();
		for (int i = 0; i < jsonList.length(); i++) {
			// A JSONException on any element aborts the whole parse, while a label mismatch only
			// drops that one entry.
			SerializedEntry entry = fromJson(jsonList.getJSONObject(i));
			if (entry.isValid()) {
				retval.add(entry);
			}
			if (instanceCount != 0) {
				break;
			}
		}
		return retval;
	}

	static public JSONArray toJsonArray(List<SerializedEntry> entries)
	{
		JSONArray retval = new JSONArray();
		for ( SerializedEntry entry : entries ) {
			retval.put(entry.toJson());
			if (instanceCount != 0) {
				break;
			}
		}
		return retval;
	}

	public boolean isValid() {
		// An entry saved under a different label is rejected, so its payload is not restored.
		if (!payload.label.equals(ApptimizeUtils.getLabel())) {
			ApptimizeLogger.debugTagged(tag, String.format(STRINGS[0], ApptimizeUtils.getLabel(), payload.label));
			return false;
		}
		return true;
	}

	// Strings are stored XOR-masked and unmasked on class load
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 5;
					break;
				case 3:
					mask = 123;
					break;
				default:
					mask = 63;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
