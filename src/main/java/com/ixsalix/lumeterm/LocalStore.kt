/*
 * Stores the app's servers, credentials, proxy nodes, quick commands, sync provider settings and
 * preferences in one private SharedPreferences file. Each list or object is kept as a JSON string
 * under its own key. Deleting a server or credential also records a timestamped tombstone.
 * saveSnapshot replaces all synced data at once after a sync merge. Local edits to raw strings
 * stamp localEditTime, so loadSnapshotTime can tell a local change from the last applied snapshot.
 */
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
    /**
     * Using applicationContext keeps the store from holding an activity. Every LocalStore instance
     * reads and writes the same file.
     */
    private val prefs = context.applicationContext.getSharedPreferences("lumeterm", Context.MODE_PRIVATE)

    /**
     * A missing or unparsable value gives null here instead of an exception.
     */
    private fun array(key: String): JSONArray? = prefs.getString(key, null)?.let { runCatching { JSONArray(it) }.getOrNull() }
    /**
     * apply writes in the background and returns nothing. Only saveSnapshot uses commit and
     * reports success.
     */
    private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun loadConnections(): List<Connection> = array("connections").mapObjects(Connection::fromJson)
    fun saveConnections(list: List<Connection>) = put("connections", list.toJsonArray { it.toJson() }.toString())
    fun loadCredentials(): List<Credential> = array("credentials").mapObjects(Credential::fromJson)
    fun saveCredentials(list: List<Credential>) = put("credentials", list.toJsonArray { it.toJson() }.toString())
    fun loadProxyNodes(): List<ProxyNode> = array("proxyNodes").mapObjects(ProxyNode::fromJson)
    fun saveProxyNodes(list: List<ProxyNode>) = put("proxyNodes", list.toJsonArray { it.toJson() }.toString())

    /** The quick-command tree as one raw JSON string; sync carries it as it is. */
    fun loadQuickCommandsRaw(): String = prefs.getString("quickCommands", null) ?: "[]"
    fun saveQuickCommandsRaw(raw: String) {
        // The edit time is written in the same edit as the content, so loadSnapshotTime then
        // reports it when it is later than the last snapshot.
        prefs.edit().putString("quickCommands", raw).putLong("localEditTime", System.currentTimeMillis()).apply()
    }
    /**
     * A missing or corrupt array gives an empty list.
     */
    fun loadQuickCommandCollapsed(): List<String> = array("quickCommandCollapsed").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getString(it) } }
    fun saveQuickCommandCollapsed(keys: List<String>) = put("quickCommandCollapsed", JSONArray(keys).toString())

    /** Removes the server and records its tombstone, so sync deletes it elsewhere too. */
    fun deleteConnection(id: String) {
        // The server's old tombstone, if any, is replaced, so each id has one record holding the
        // latest deletion time.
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
        // Missing or unreadable JSON gives the empty default. A missing prunedBefore reads as 0.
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
        // Each key of the stored object maps to its base64 key text.
        return o.keys().asSequence().associateWith { o.getString(it) }
    }
    fun saveTrustedHostKey(host: String, key: String) =
        put("trustedHostKeys", JSONObject(loadTrustedHostKeys()).put(host, key).toString())

    // ---- Sync state ----

    private fun obj(key: String): JSONObject? = prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun loadWebDavConfig(): WebDavConfig? = obj("webdav")?.let {
        // Absent fields read as empty strings and 0.
        WebDavConfig(it.optString("url"), it.optString("username"), it.optString("password"), it.optString("remotePath"), it.optInt("maxBackups"))
    }
    fun saveWebDavConfig(c: WebDavConfig) = put("webdav", JSONObject().put("url", c.url).put("username", c.username)
        .put("password", c.password).put("remotePath", c.remotePath).put("maxBackups", c.maxBackups).toString())

    fun loadR2Config(): R2Config? = obj("r2")?.let {
        R2Config(it.optString("accessKeyId"), it.optString("secretAccessKey"), it.optString("bucket"), it.optString("endpoint"),
            it.optString("region"), it.optString("prefix"), it.optInt("maxBackups"))
    }
    fun saveR2Config(c: R2Config) = put("r2", JSONObject().put("accessKeyId", c.accessKeyId).put("secretAccessKey", c.secretAccessKey)
        .put("bucket", c.bucket).put("endpoint", c.endpoint).put("region", c.region).put("prefix", c.prefix).put("maxBackups", c.maxBackups).toString())

    fun loadFtpConfig(): FtpConfig? = obj("ftp")?.let {
        // A missing mode or port falls back to explicit_tls and 21, just as SFTP falls back to
        // port 22.
        FtpConfig(it.optString("mode", "explicit_tls"), it.optString("host"), it.optInt("port", 21), it.optString("user"),
            it.optString("password"), it.optString("dir"), it.optInt("maxBackups"))
    }
    fun saveFtpConfig(c: FtpConfig) = put("ftp", JSONObject().put("mode", c.mode).put("host", c.host).put("port", c.port)
        .put("user", c.user).put("password", c.password).put("dir", c.dir).put("maxBackups", c.maxBackups).toString())

    fun loadSftpConfig(): SftpConfig? = obj("sftp")?.let {
        SftpConfig(it.optString("host"), it.optInt("port", 22), it.optString("user"), it.optString("password"),
            it.optString("privateKey"), it.optString("passphrase"), it.optString("dir"), it.optInt("maxBackups"))
    }
    fun saveSftpConfig(c: SftpConfig) = put("sftp", JSONObject().put("host", c.host).put("port", c.port).put("user", c.user)
        .put("password", c.password).put("privateKey", c.privateKey).put("passphrase", c.passphrase).put("dir", c.dir)
        .put("maxBackups", c.maxBackups).toString())

    /** "webdav", "r2", "ftp", "sftp", or "all" for every configured provider. */
    fun loadSyncMode(): String = prefs.getString("syncMode", null) ?: "webdav"
    fun saveSyncMode(mode: String) = put("syncMode", mode)
    fun loadRecoveryPassword(): String = prefs.getString("recoveryPassword", null).orEmpty()
    fun saveRecoveryPassword(password: String) = put("recoveryPassword", password)
    fun loadAutoSync(): Boolean = prefs.getBoolean("autoSync", false)
    fun saveAutoSync(enabled: Boolean) = prefs.edit().putBoolean("autoSync", enabled).apply()
    fun loadAiProvidersRaw(): String = prefs.getString("aiProviders", null).orEmpty()
    fun loadAiGlobalSettingsRaw(): String = prefs.getString("aiGlobalSettings", null).orEmpty()

    /** The last successful sync, of any provider or of the given one. */
    fun loadLastSyncTime(): Long = prefs.getLong("lastSync", 0L)
    fun loadLastSyncTime(provider: String): Long = prefs.getLong("lastSync.$provider", 0L)
    /**
     * Each provider's time goes under lastSync.<provider>, and the same time overwrites lastSync.
     * So the overall value is always the latest save from any provider.
     */
    fun saveLastSyncTime(provider: String, time: Long) = prefs.edit().putLong("lastSync.$provider", time).putLong("lastSync", time).apply()

    /** When the local data last changed as a whole: the last applied snapshot or a later local edit of the raw strings. */
    fun loadSnapshotTime(): Long = maxOf(prefs.getLong("snapshotTime", 0L), prefs.getLong("localEditTime", 0L))

    /** Applies a merged snapshot to the local data. */
    fun saveSnapshot(snapshot: SyncSnapshot, syncedAtMs: Long, provider: String): Boolean {
        // The lists are saved with apply. The raw strings, times and provider then go in one
        // commit, whose result is returned.
        saveConnections(snapshot.connections)
        saveCredentials(snapshot.credentials)
        saveProxyNodes(snapshot.proxyNodes)
        saveTombstoneStore(TombstoneStore(snapshot.deletedConnections, snapshot.deletedCredentials, snapshot.tombstonePrunedBefore))
        return prefs.edit()
            .putString("quickCommands", snapshot.quickCommands)
            .putString("aiProviders", snapshot.aiProvidersRaw)
            .putString("aiGlobalSettings", snapshot.aiGlobalSettingsRaw)
            .putLong("snapshotTime", syncedAtMs)
            .putLong("localEditTime", 0L)
            .putString("lastSnapshotProvider", provider)
            .commit()
    }

    /** How many deletion records there are: servers, credentials. */
    fun loadTombstoneStats(): Pair<Int, Int> = loadTombstoneStore().let { it.connections.size to it.credentials.size }

    /** FTPS certificates the user chose to remember: "host:port" → SHA-256 fingerprint. */
    fun loadTrustedCertificates(): Map<String, String> =
        obj("trustedCertificates")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } } ?: emptyMap()
    /**
     * The whole map is rewritten, so a host:port saved again gets the new fingerprint.
     */
    fun saveTrustedCertificate(hostPort: String, fingerprint: String) =
        put("trustedCertificates", JSONObject(loadTrustedCertificates()).put(hostPort, fingerprint).toString())

    /** The release API's base address; the string resource unless set here (tests point it at this machine). */
    fun loadUpdateApiBase(context: Context): String = prefs.getString("updateApiBase", null) ?: context.getString(R.string.update_api_base)
    fun saveUpdateApiBase(base: String) = put("updateApiBase", base)

    /** "zh-CN" or "en"; the default follows the system language. */
    fun loadAppLanguage(): String = prefs.getString("appLanguage", null)
        ?: if (Locale.getDefault().language == "zh") "zh-CN" else "en"
    fun saveAppLanguage(language: String) = put("appLanguage", language)
    fun loadAppTheme(): String = prefs.getString("appTheme", null) ?: "system"
    fun saveAppTheme(theme: String) = put("appTheme", theme)
    /**
     * The font size defaults to 14 until one is saved.
     */
    fun loadFontSize(): Int = prefs.getInt("fontSize", 14)
    fun saveFontSize(size: Int) = prefs.edit().putInt("fontSize", size).apply()
    fun loadLogEnabled(): Boolean = prefs.getBoolean("logEnabled", false)
    fun saveLogEnabled(enabled: Boolean) = prefs.edit().putBoolean("logEnabled", enabled).apply()
}
