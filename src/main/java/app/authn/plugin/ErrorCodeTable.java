/*
 * Maps a platform name plus a numeric error code to an error name through one static table; the
 * lookup scans the entries for an exact match and otherwise returns a shared unknown-error entry.
 */
package app.authn.plugin;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodeTable {

	/**
	 * Keys are (platform, code) pairs, so the same number can name different errors on different
	 * platforms; 9, for example, is listed only for huawei-fido2.
	 */
	public static Map<Pair<String, Integer>, String> ERROR_MESSAGES = new HashMap<Pair<String, Integer>, String>() {
		{
			put(Pair.create("common-fido2", -1), "UNKONWN_ERR");

			put(Pair.create("huawei-fido2", 9), "NOT_SUPPORTED_ERR");
			put(Pair.create("huawei-fido2", 11), "INVALID_STATE_ERR");
			put(Pair.create("huawei-fido2", 18), "SECURITY_ERR");
			put(Pair.create("huawei-fido2", 20), "ABORT_ERR");
			put(Pair.create("huawei-fido2", 23), "TIMEOUT_ERR");
			put(Pair.create("huawei-fido2", 27), "ENCODING_ERR");
			put(Pair.create("huawei-fido2", 28), "UNKNOWN_ERR");
			put(Pair.create("huawei-fido2", 29), "CONSTRAINT_ERR");
			put(Pair.create("huawei-fido2", 30), "DATA_ERR");
			put(Pair.create("huawei-fido2", 35), "NOT_ALLOWED_ERR");
			put(Pair.create("huawei-fido2", 1003), "HMS_FRAMEWORK_ERR");
			put(Pair.create("huawei-fido2", 36), "NO_PLATFORM_AUTHENTICATOR");

			put(Pair.create("oppo", 500), "SDK_ERROR");
			put(Pair.create("oppo", 501), "NO_SUPPORT");
			put(Pair.create("oppo", 502), "TIMEOUT");
			put(Pair.create("oppo", 503), "USER_CANCEL");
			put(Pair.create("oppo", 505), "ERROR_REQUEST_CONVERT");
			put(Pair.create("oppo", 506), "ERROR_REQUEST_PARAMETER");
			put(Pair.create("oppo", 507), "ERROR_RESPONSE_FIDO2");
			put(Pair.create("oppo", 508), "ERROR_RESPONSE_PARSE");
			put(Pair.create("oppo", 509), "REPEAT_REGISTRATION");
			put(Pair.create("oppo", 510), "NOT_REGISTERED");

		}
	};

	public static String lookupErrorMessage(String platform, int ecode) {

		// falls back to the common unknown-error entry when no exact match exists
		String commonmsg = "";

		for (Map.Entry<Pair<String, Integer>, String> entry : ERROR_MESSAGES.entrySet()) {

			// second is an Integer compared with an int, so it is unboxed and compared by value.
			if (entry.getKey().first.equals(platform)
				&& entry.getKey().second == ecode) {
				return entry.getValue();
			}

			// The fallback is recorded rather than returned, since an exact match may still come
			// later in the unordered scan.
			if (entry.getKey().first.equals("common-fido2")
				&& entry.getKey().second == -1) {
				commonmsg = entry.getValue();

			}

		}

		// Reached only with no exact match: ("oppo", 9) gives "UNKONWN_ERR", and an empty string
		// results only if the common entry is missing.
		return commonmsg;
	}
}
