/*
 * Defines the snapshot that a sync uploads and restores, and turns it to and from backup-file
 * text. SyncSnapshot maps to one JSON object field by field. encodeSnapshot serialises it and,
 * when a recovery password is set, seals that JSON with AES-GCM. decodeSnapshot reverses both
 * steps and raises RecoveryPasswordException when the tag check fails. The config classes and
 * trust callbacks are read by the providers and the settings page.
 */
package com.ixsalix.lumeterm

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** Everything sync carries: the lists, the raw strings as they are, and the deletion records. */
data class SyncSnapshot(
    val connections: List<Connection>,
    val credentials: List<Credential>,
    val proxyNodes: List<ProxyNode>,
    val quickCommands: String,
    val aiProvidersRaw: String,
    val aiGlobalSettingsRaw: String,
    val deletedConnections: List<SyncTombstone>,
    val deletedCredentials: List<SyncTombstone>,
    val tombstonePrunedBefore: Long,
    val snapshotTime: Long,
) {
    /**
     * Each list goes through toJsonArray using the element's own toJson. The three raw strings are
     * stored as JSON strings and are not parsed here.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("connections", connections.toJsonArray { it.toJson() })
        .put("credentials", credentials.toJsonArray { it.toJson() })
        .put("proxyNodes", proxyNodes.toJsonArray { it.toJson() })
        .put("quickCommands", quickCommands)
        .put("aiProvidersRaw", aiProvidersRaw)
        .put("aiGlobalSettingsRaw", aiGlobalSettingsRaw)
        .put("deletedConnections", deletedConnections.toJsonArray { it.toJson() })
        .put("deletedCredentials", deletedCredentials.toJsonArray { it.toJson() })
        .put("tombstonePrunedBefore", tombstonePrunedBefore)
        .put("snapshotTime", snapshotTime)

    companion object {
        // Missing keys fall back instead of failing. optJSONArray gives null for an absent array,
        // and mapObjects is called on that null. quickCommands defaults to "[]", the other strings
        // to "" and both longs to 0, so a backup without tombstone fields still loads, with
        // tombstonePrunedBefore 0.
        fun fromJson(o: JSONObject) = SyncSnapshot(
            o.optJSONArray("connections").mapObjects(Connection::fromJson),
            o.optJSONArray("credentials").mapObjects(Credential::fromJson),
            o.optJSONArray("proxyNodes").mapObjects(ProxyNode::fromJson),
            o.optString("quickCommands", "[]"),
            o.optString("aiProvidersRaw"),
            o.optString("aiGlobalSettingsRaw"),
            o.optJSONArray("deletedConnections").mapObjects(SyncTombstone::fromJson),
            o.optJSONArray("deletedCredentials").mapObjects(SyncTombstone::fromJson),
            o.optLong("tombstonePrunedBefore"),
            o.optLong("snapshotTime"),
        )
    }
}

/** The provider holds no backup. */
class NoBackupException : Exception("no backup in the cloud")

/** An encrypted backup that the given recovery password cannot open. */
class RecoveryPasswordException : Exception("wrong recovery password")

/** An FTPS server certificate that is not yet trusted. */
data class FtpsCertificateConfirm(val host: String, val port: Int, val subject: String, val fingerprint: String, val changed: Boolean)

/** How sync asks the user about unknown SFTP host keys and FTPS certificates. */
class SyncTrustInteraction(
    val confirmHostKey: suspend (HostKeyConfirm) -> HostKeyAction,
    val confirmFtpsCertificate: suspend (FtpsCertificateConfirm) -> HostKeyAction,
) {
    companion object {
        /** For syncs nobody watches: only keys and certificates already trusted pass. */
        val Refuse = SyncTrustInteraction({ HostKeyAction.Cancel }, { HostKeyAction.Cancel })
    }
}

/**
 * WebDavSync splits remotePath on '/', so leading, trailing or doubled slashes make no difference.
 */
data class WebDavConfig(val url: String, val username: String, val password: String, val remotePath: String, val maxBackups: Int)

data class R2Config(
    val accessKeyId: String,
    val secretAccessKey: String,
    val bucket: String,
    val endpoint: String,
    val region: String,
    val prefix: String,
    val maxBackups: Int,
)

/**
 * FtpSync compares mode only to "plain"; any other value runs explicit TLS.
 */
data class FtpConfig(val mode: String, val host: String, val port: Int, val user: String, val password: String, val dir: String, val maxBackups: Int)

/**
 * SftpSync uses key login when privateKey is non-blank, and password login otherwise.
 */
data class SftpConfig(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val privateKey: String,
    val passphrase: String,
    val dir: String,
    val maxBackups: Int,
)

/**
 * Marks sealed text; decodeSnapshot treats any text without it as plain JSON.
 */
private const val ENCRYPTED_PREFIX = "LTENC1:"

/**
 * The backup file's text: the snapshot's JSON, or with a recovery password that JSON sealed with
 * AES-GCM under a key derived from the password (PBKDF2, random salt).
 */
fun encodeSnapshot(snapshot: SyncSnapshot, recoveryPassword: String): String {
    val json = snapshot.toJson().toString()
    // A blank password, including one of only whitespace, leaves the plain JSON as the whole file.
    if (recoveryPassword.isBlank()) return json
    val random = SecureRandom()
    // A fresh 16-byte salt and a fresh 12-byte IV are drawn for every backup. As a result, two
    // backups under the same password get different keys and nonces.
    val salt = ByteArray(16).also(random::nextBytes)
    val iv = ByteArray(12).also(random::nextBytes)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, snapshotKey(recoveryPassword, salt), GCMParameterSpec(128, iv))
    // After the prefix comes Base64 without line breaks over three parts: 16 salt bytes, 12 IV
    // bytes, then the ciphertext with its 16-byte (128-bit) tag appended. decodeSnapshot slices at
    // offsets 16 and 28 to match.
    return ENCRYPTED_PREFIX + Base64.encodeToString(salt + iv + cipher.doFinal(json.toByteArray()), Base64.NO_WRAP)
}

/** Opens a backup file's text; RecoveryPasswordException when it is sealed and the password does not open it. */
fun decodeSnapshot(text: String, recoveryPassword: String): SyncSnapshot {
    // Unsealed text is parsed even when a password is given, so setting a password still reads
    // unencrypted backups.
    if (!text.startsWith(ENCRYPTED_PREFIX)) return SyncSnapshot.fromJson(JSONObject(text))
    // A sealed file with no password fails the same way as a wrong password. This lets the
    // caller's prompt loop ask for one.
    if (recoveryPassword.isBlank()) throw RecoveryPasswordException()
    val bytes = Base64.decode(text.removePrefix(ENCRYPTED_PREFIX), Base64.NO_WRAP)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The salt is bytes 0 to 15, and the IV is the 12 bytes starting at offset 16.
    cipher.init(Cipher.DECRYPT_MODE, snapshotKey(recoveryPassword, bytes.copyOfRange(0, 16)), GCMParameterSpec(128, bytes, 16, 12))
    val json = try {
        // The ciphertext and tag start at offset 28. A wrong password derives a different key, so
        // the tag check fails and becomes RecoveryPasswordException. Other errors, such as bad
        // Base64 or text shorter than 28 bytes, propagate unchanged.
        cipher.doFinal(bytes, 28, bytes.size - 28)
    } catch (e: AEADBadTagException) {
        throw RecoveryPasswordException()
    }
    return SyncSnapshot.fromJson(JSONObject(String(json)))
}

/**
 * Uses PBKDF2 with HMAC-SHA256, 20000 iterations and 256 bits of output, taken directly as the AES
 * key. The same password and salt always give the same key, which is how decoding rebuilds it from
 * the stored salt.
 */
private fun snapshotKey(password: String, salt: ByteArray) = SecretKeySpec(
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20000, 256)).encoded,
    "AES",
)
