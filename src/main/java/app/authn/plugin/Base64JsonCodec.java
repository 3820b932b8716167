/*
 * Converts text to byte arrays, either from URL-safe unpadded Base64 or from a JSON object keyed
 * "0", "1", ... by index; bad input yields null instead of an exception.
 */
package app.authn.plugin;

import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

public class Base64JsonCodec {

	public static byte[] decodeBase64(String str) {
		if (str.isEmpty()) {
			return null;
		}

		try {
			// URL-safe alphabet, no padding, no line wrapping
			return Base64.decode(str, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static byte[] jsonToBytes(String json) {

		try {

			JSONObject jsonObj = new JSONObject(json);

			int i = 0;

			int size = 1000;
			// the last index key found; -1 when there is none, so the length below is 0
			int length = -1;
			//首先找到数据的长度
			for (; i < size; i++) {
				String key = String.valueOf(i);
				if (jsonObj.has(key)) {
					length = i;
				} else {
					break;
				}
			}

			// The last index found becomes a count: {"0":65,"1":66} gives 2 and bytes {65, 66}, no
			// key "0" gives an empty array, and 1000 consecutive keys return null.
			length++;
			if (length == size)
				return null;

			byte[] data = new byte[length];

			for (i = 0; i < length; i++) {
				String key = String.valueOf(i);
				Log.i("", "key =" + key);
				if (jsonObj.has(key)) {
					int val = jsonObj.getInt(key);
					// The cast keeps only the low eight bits, so 255 is stored as -1.
					data[i] = (byte) val;
				}
			}

			return data;

		} catch (Exception e) {
			Log.e("", "converjson2array error, msg =" + e.getMessage());
		}

		return null;
	}
}
