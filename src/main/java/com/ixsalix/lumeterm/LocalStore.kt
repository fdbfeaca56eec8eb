package com.ixsalix.lumeterm

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Tombstones of deleted servers and credentials; those before prunedBefore have been cleared. */
data class TombstoneStore(
    val connections: List<SyncTombstone> = emptyList(),
    val credentials: List<SyncTombstone> = emptyList(),
    val prunedBefore: Long = 0L,
)

/** The app's local data and settings: SharedPreferences holding JSON. */
class LocalStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("lumeterm", Context.MODE_PRIVATE)

    private fun array(key: String): JSONArray? = prefs.getString(key, null)?.let { runCatching { JSONArray(it) }.getOrNull() }
    private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun loadConnections(): List<Connection> = array("connections").mapObjects(Connection::fromJson)
    fun saveConnections(list: List<Connection>) = put("connections", list.toJsonArray { it.toJson() }.toString())
    fun loadCredentials(): List<Credential> = array("credentials").mapObjects(Credential::fromJson)
    fun saveCredentials(list: List<Credential>) = put("credentials", list.toJsonArray { it.toJson() }.toString())
    fun loadProxyNodes(): List<ProxyNode> = array("proxyNodes").mapObjects(ProxyNode::fromJson)
    fun saveProxyNodes(list: List<ProxyNode>) = put("proxyNodes", list.toJsonArray { it.toJson() }.toString())

    /** The quick-command tree as one raw JSON string; sync carries it as it is. */
    fun loadQuickCommandsRaw(): String = prefs.getString("quickCommands", null) ?: "[]"
    fun saveQuickCommandsRaw(raw: String) = put("quickCommands", raw)
    fun loadQuickCommandCollapsed(): List<String> = array("quickCommandCollapsed").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getString(it) } }
    fun saveQuickCommandCollapsed(keys: List<String>) = put("quickCommandCollapsed", JSONArray(keys).toString())

    /** Removes the server and records its tombstone, so sync deletes it elsewhere too. */
    fun deleteConnection(id: String) {
        saveConnections(loadConnections().filterNot { it.id == id })
        val t = loadTombstoneStore()
        saveTombstoneStore(t.copy(connections = t.connections.filterNot { it.id == id } + SyncTombstone(id, System.currentTimeMillis())))
    }

    /** Removes the credential and records its tombstone, like a deleted server. */
    fun deleteCredential(id: String) {
        saveCredentials(loadCredentials().filterNot { it.id == id })
        val t = loadTombstoneStore()
        saveTombstoneStore(t.copy(credentials = t.credentials.filterNot { it.id == id } + SyncTombstone(id, System.currentTimeMillis())))
    }

    fun loadTombstoneStore(): TombstoneStore {
        val o = prefs.getString("tombstones", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return TombstoneStore()
        return TombstoneStore(
            o.optJSONArray("connections").mapObjects(SyncTombstone::fromJson),
            o.optJSONArray("credentials").mapObjects(SyncTombstone::fromJson),
            o.optLong("prunedBefore"),
        )
    }

    fun saveTombstoneStore(store: TombstoneStore) = put(
        "tombstones",
        JSONObject()
            .put("connections", store.connections.toJsonArray { it.toJson() })
            .put("credentials", store.credentials.toJsonArray { it.toJson() })
            .put("prunedBefore", store.prunedBefore)
            .toString(),
    )

    /** Host keys the user chose to remember: "host" or "[host]:port" → base64 key. */
    fun loadTrustedHostKeys(): Map<String, String> {
        val o = prefs.getString("trustedHostKeys", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        return o.keys().asSequence().associateWith { o.getString(it) }
    }
    fun saveTrustedHostKey(host: String, key: String) =
        put("trustedHostKeys", JSONObject(loadTrustedHostKeys()).put(host, key).toString())

    /** The release API's base address; the string resource unless set here (tests point it at this machine). */
    fun loadUpdateApiBase(context: Context): String = prefs.getString("updateApiBase", null) ?: context.getString(R.string.update_api_base)
    fun saveUpdateApiBase(base: String) = put("updateApiBase", base)

    /** "zh-CN" or "en"; the default follows the system language. */
    fun loadAppLanguage(): String = prefs.getString("appLanguage", null)
        ?: if (Locale.getDefault().language == "zh") "zh-CN" else "en"
    fun saveAppLanguage(language: String) = put("appLanguage", language)
    fun loadAppTheme(): String = prefs.getString("appTheme", null) ?: "system"
    fun saveAppTheme(theme: String) = put("appTheme", theme)
    fun loadFontSize(): Int = prefs.getInt("fontSize", 14)
    fun saveFontSize(size: Int) = prefs.edit().putInt("fontSize", size).apply()
    fun loadLogEnabled(): Boolean = prefs.getBoolean("logEnabled", false)
    fun saveLogEnabled(enabled: Boolean) = prefs.edit().putBoolean("logEnabled", enabled).apply()
}
