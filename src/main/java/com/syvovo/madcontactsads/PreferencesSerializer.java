/*
 * Converts a SharedPreferences store to bytes and back. The format is the store name, then a count
 * equal to the entry count plus one, then for each entry its key, a one-byte type code and the
 * value. deserialize replaces the target store's contents with those entries while keeping that
 * store's own firstStart and layoutSize values.
 */
package com.syvovo.madcontactsads;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

class PreferencesSerializer {
	
	/**
	 * The codes match those written by writePreference: 0 boolean, 1 long, 2 int, 3 float, 5
	 * string.
	 */
	private void readPreference(String key, byte type, DataInputStream is,
			SharedPreferences.Editor editor) throws IOException {
		switch (type) {
		case 0:
			editor.putBoolean(key, is.readBoolean());
			break;
		case 1:
			editor.putLong(key, is.readLong());
			break;
		case 2:
			editor.putInt(key, is.readInt());
			break;
		case 3:
			editor.putFloat(key, is.readFloat());
			break;
		case 5:
			editor.putString(key, is.readUTF());
			break;
		default:
			break;
		}
	}
	
	private void writePreference(String key, Object value, DataOutputStream os)
			throws IOException {
		os.writeUTF(key);
		if (value instanceof Boolean) {
			os.writeByte(0);
			os.writeBoolean((Boolean) value);
		} else if (value instanceof Integer) {
			os.writeByte(2);
			os.writeInt((Integer) value);
		} else if (value instanceof Long) {
			os.writeByte(1);
			os.writeLong((Long) value);
		} else if (value instanceof Float) {
			os.writeByte(3);
			os.writeFloat((Float) value);
		} else if (value instanceof String) {
			os.writeByte(5);
			os.writeUTF((String) value);
		} else {
			// getAll can also return string sets, which end serialization here with
			// IllegalArgumentException.
			throw new IllegalArgumentException("Type "
					+ value.getClass().getName() + " not supported");
		}
	}
	
	public byte[] serialize(SharedPreferences preferences, String preferenceName)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		DataOutputStream os = new DataOutputStream(baos);
		Map<String, ?> prefs = preferences.getAll();
		os.writeUTF(preferenceName);
		// For example, a store with 4 entries writes 5, and deserialize then reads entries 1
		// through 4.
		int size = prefs.size() + 1; // we add one more attribute: the name
		os.writeInt(size);
		for (Map.Entry<String, ?> entry : prefs.entrySet()) {
			writePreference(entry.getKey(), entry.getValue(), os);
		}
		os.flush();
		return baos.toByteArray();
	}
	
	public boolean deserialize(byte[] byteArray, SharedPreferences preferences)
			throws IOException {
		// These are read before clear() so both values survive the import; when absent, they fall
		// back to 0 and true.
		int layoutSize = preferences.getInt("layoutSize", 0);
		boolean firstStart = preferences.getBoolean("firstStart", true);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
		DataInputStream is = new DataInputStream(bais);
		is.readUTF(); // skip preferenceName
		int size = is.readInt();
		for (int i = 1; i < size; i++) {// skip preferenceName by starting at i = 1
			String key = is.readUTF();
			byte type = is.readByte();
			readPreference(key, type, is, editor);
		}
		editor.putBoolean("firstStart", firstStart);
		editor.putInt("layoutSize", layoutSize);
		// portWidth is set to -1 on every import, whatever the data held.
		editor.putInt("portWidth", -1);
		// Nothing is stored until commit, and its result is returned, so false means the store
		// wasn't updated.
		return editor.commit();
	}
}
