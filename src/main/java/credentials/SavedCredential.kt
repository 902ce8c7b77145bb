package credentials

import accounts.AccountRepository
import org.json.JSONArray
import org.json.JSONException

/**
 * A saved login. The user's logins are kept on the user's account as a JSON array under
 * KEY_CREDENTIALS, each with host, username, displayName and password.
 */
data class SavedCredential(
    val username: String,
    val displayName: String,
    val password: String
) {
    companion object {
        const val KEY_CREDENTIALS = "credentials"

        /**
         * The user's logins for the host, at most limit. A host matches a saved host that equals it
         * or has it as one of its parts (a package name's second part).
         */
        fun query(user: AccountRepository.User?, host: String, limit: Int): List<SavedCredential> {
            if (user == null || host.isEmpty()) {
                return emptyList()
            }
            // No stored data and unparsable JSON both mean no logins, not an error.
            val stored = user.accountManager.getUserData(user.account, KEY_CREDENTIALS) ?: return emptyList()
            val array = try {
                JSONArray(stored)
            } catch (e: JSONException) {
                return emptyList()
            }
            val result = arrayListOf<SavedCredential>()
            for (i in 0 until array.length()) {
                // The limit is checked before each item, so a limit of zero or less returns
                // nothing.
                if (result.size >= limit) {
                    break
                }
                // Entries that are not objects are skipped and do not count toward the limit.
                val item = array.optJSONObject(i) ?: continue
                val savedHost = item.optString("host")
                // Example: host "example" matches saved host "com.example.app" because one
                // dot-separated part equals it. Case is ignored.
                if (!savedHost.equals(host, ignoreCase = true) &&
                    savedHost.split(".").none { it.equals(host, ignoreCase = true) }) {
                    continue
                }
                val username = item.optString("username")
                // A missing displayName falls back to the username.
                result.add(SavedCredential(username, item.optString("displayName", username), item.optString("password")))
            }
            return result
        }
    }
}
