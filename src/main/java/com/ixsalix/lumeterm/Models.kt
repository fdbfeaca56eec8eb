/*
 * Defines the saved records (SSH servers, reusable logins, proxy nodes and deletion tombstones),
 * the JSON form each one round-trips through, and the two picker labels. Every type pairs a toJson
 * that writes one key per property, named after the property, with a companion fromJson that reads
 * the same keys back. Each fromJson requires "id". Every other field falls back to the
 * constructor's default, so JSON that lacks a key still loads. The two list helpers at the end
 * turn whole JSON arrays into typed lists and back.
 */
package com.ixsalix.lumeterm

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.json.JSONArray
import org.json.JSONObject

/** A saved SSH server, as ConnectionForm builds it. */
data class Connection(
    val id: String,
    val name: String = "",
    val host: String = "",
    val port: Int = 22,
    val username: String = "",
    val password: String = "",
    val authMethod: String = "password",
    val privateKey: String = "",
    val passphrase: String = "",
    val group: String = "",
    val os: String = "",
    val credentialId: String = "",
    val terminalInitPath: String = "",
    val fileManagerInitPath: String = "",
    val terminalEncoding: String = "",
    val allowLegacySshRsa: Boolean = false,
    val proxyMode: String = "",
    val proxyNodeId: String = "",
    val proxyType: String = "socks5",
    val proxyHost: String = "",
    val proxyPort: Int = 1080,
    val proxyUsername: String = "",
    val proxyPassword: String = "",
    val lastModified: Long = 0L,
) {
    /**
     * Secrets (password, privateKey, passphrase, proxyPassword) are written in plain form like
     * every other field. A new property must be added here and in fromJson under the same key, or
     * it is dropped on a round trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("host", host).put("port", port).put("username", username)
        .put("password", password).put("authMethod", authMethod).put("privateKey", privateKey)
        .put("passphrase", passphrase).put("group", group).put("os", os).put("credentialId", credentialId)
        .put("terminalInitPath", terminalInitPath).put("fileManagerInitPath", fileManagerInitPath)
        .put("terminalEncoding", terminalEncoding).put("allowLegacySshRsa", allowLegacySshRsa)
        .put("proxyMode", proxyMode).put("proxyNodeId", proxyNodeId).put("proxyType", proxyType)
        .put("proxyHost", proxyHost).put("proxyPort", proxyPort).put("proxyUsername", proxyUsername)
        .put("proxyPassword", proxyPassword).put("lastModified", lastModified)

    companion object {
        // getString throws JSONException when "id" is missing, which rejects the whole record. The
        // opt* reads use the same fallbacks as the constructor: port 22, authMethod "password",
        // proxyType "socks5", proxyPort 1080. optString without a fallback gives "", and optLong
        // gives 0.
        fun fromJson(o: JSONObject) = Connection(
            id = o.getString("id"), name = o.optString("name"), host = o.optString("host"),
            port = o.optInt("port", 22), username = o.optString("username"), password = o.optString("password"),
            authMethod = o.optString("authMethod", "password"), privateKey = o.optString("privateKey"),
            passphrase = o.optString("passphrase"), group = o.optString("group"), os = o.optString("os"),
            credentialId = o.optString("credentialId"), terminalInitPath = o.optString("terminalInitPath"),
            fileManagerInitPath = o.optString("fileManagerInitPath"), terminalEncoding = o.optString("terminalEncoding"),
            allowLegacySshRsa = o.optBoolean("allowLegacySshRsa"), proxyMode = o.optString("proxyMode"),
            proxyNodeId = o.optString("proxyNodeId"), proxyType = o.optString("proxyType", "socks5"),
            proxyHost = o.optString("proxyHost"), proxyPort = o.optInt("proxyPort", 1080),
            proxyUsername = o.optString("proxyUsername"), proxyPassword = o.optString("proxyPassword"),
            lastModified = o.optLong("lastModified"),
        )
    }
}

/** A reusable login that servers can point at through credentialId. */
data class Credential(
    val id: String,
    val name: String = "",
    val username: String = "",
    val authMethod: String = "password",
    val password: String = "",
    val privateKey: String = "",
    val passphrase: String = "",
    val lastModified: Long = 0L,
) {
    /**
     * Writes the same key names that fromJson reads, so a login survives a save and load
     * unchanged.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("username", username).put("authMethod", authMethod)
        .put("password", password).put("privateKey", privateKey).put("passphrase", passphrase)
        .put("lastModified", lastModified)

    companion object {
        // Only "id" is required. A record such as {"id":"c1"} loads with authMethod "password" and
        // every other text field empty.
        fun fromJson(o: JSONObject) = Credential(
            id = o.getString("id"), name = o.optString("name"), username = o.optString("username"),
            authMethod = o.optString("authMethod", "password"), password = o.optString("password"),
            privateKey = o.optString("privateKey"), passphrase = o.optString("passphrase"),
            lastModified = o.optLong("lastModified"),
        )
    }
}

/** A saved proxy; type is "socks5" or "http". */
data class ProxyNode(
    val id: String,
    val name: String = "",
    val type: String = "socks5",
    val host: String = "",
    val port: Int = 1080,
    val username: String = "",
    val password: String = "",
    val lastModified: Long = 0L,
) {
    /**
     * The port is written as a number, and fromJson reads it back with optInt.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("type", type).put("host", host).put("port", port)
        .put("username", username).put("password", password).put("lastModified", lastModified)

    companion object {
        // A missing type becomes "socks5" and a missing port becomes 1080, matching the
        // constructor defaults.
        fun fromJson(o: JSONObject) = ProxyNode(
            id = o.getString("id"), name = o.optString("name"), type = o.optString("type", "socks5"),
            host = o.optString("host"), port = o.optInt("port", 1080), username = o.optString("username"),
            password = o.optString("password"), lastModified = o.optLong("lastModified"),
        )
    }
}

/** Records that an item with this id was deleted, so sync does not bring it back. */
data class SyncTombstone(val id: String, val deletedAt: Long) {
    /**
     * deletedAt is stored as the Long it holds, with no conversion.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("deletedAt", deletedAt)

    companion object {
        // A tombstone without "deletedAt" loads with 0, while a missing "id" throws.
        fun fromJson(o: JSONObject) = SyncTombstone(o.getString("id"), o.optLong("deletedAt"))
    }
}

/**
 * A null array gives an empty list. Entries that are not objects are skipped because optJSONObject
 * returns null for them, so [{"id":"a"}, 5] maps to one item. An exception thrown by read, such as
 * a missing id, still propagates.
 */
internal fun <T> JSONArray?.mapObjects(read: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it)?.let(read) }

/**
 * Writes the items in list order, so reading the array back with mapObjects returns them in the
 * same order.
 */
internal fun <T> List<T>.toJsonArray(write: (T) -> JSONObject): JSONArray = JSONArray().also { a -> forEach { a.put(write(it)) } }

/** The picker label of a credential; null says none is chosen. */
@Composable
fun CredentialLabel(credential: Credential?) {
    // A blank name falls back to the id. For example, name "", id "c1" and username "root" show as
    // "c1 (root)".
    Text(
        if (credential == null) stringResource(R.string.no_credential_selected)
        else "${credential.name.ifBlank { credential.id }} (${credential.username})",
    )
}

/** The picker label of a proxy node; null says none is chosen. */
@Composable
fun ProxyNodeLabel(node: ProxyNode?) {
    // A blank name falls back to the host, and the type is upper-cased. For example, name "", type
    // "socks5", host "proxy" and port 1080 show as "proxy (SOCKS5 proxy:1080)".
    Text(
        if (node == null) stringResource(R.string.no_proxy_node_selected)
        else "${node.name.ifBlank { node.host }} (${node.type.uppercase()} ${node.host}:${node.port})",
    )
}
