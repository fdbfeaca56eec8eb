/*
 * Checks SSH server keys for JSch against the keys remembered in LocalStore. check compares the
 * key the server sends with the stored key for that host. On an unknown or different key, it
 * builds a HostKeyConfirm and waits for the user's HostKeyAction. The answer decides whether the
 * key is accepted once, remembered, or refused.
 */
package com.ixsalix.lumeterm

import android.util.Base64
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking

/** A host key that is not yet trusted: unknown, or changed from the remembered one. */
data class HostKeyConfirm(
    val host: String,
    val keyType: String,
    val fingerprint: String,
    val changed: Boolean,
)

enum class HostKeyAction { TrustOnce, TrustAndRemember, Cancel }

/** Thrown when the user refused a host key. */
class HostKeyRejectedException : Exception("host key rejected")

/**
 * Checks server keys against the keys remembered in LocalStore; an unknown or changed key is put to
 * confirm, on the connecting thread. Used with StrictHostKeyChecking=yes, so a refusal aborts.
 */
class TrustedHostKeyRepository(
    private val store: LocalStore,
    private val confirm: suspend (HostKeyConfirm) -> HostKeyAction,
) : HostKeyRepository {
    /**
     * Set when the user cancels, so the caller can tell a refusal from other connection failures.
     * Nothing here resets it.
     */
    var rejected = false
        private set

    override fun check(host: String, key: ByteArray): Int {
        val encoded = Base64.encodeToString(key, Base64.NO_WRAP)
        val known = store.loadTrustedHostKeys()[host]
        // Keys are compared as base64 text, the same form saveTrustedHostKey stores.
        if (known == encoded) return HostKeyRepository.OK
        val type = HostKey(host, key).type
        // The fingerprint is the SHA-256 of the key bytes, encoded as unpadded base64 after
        // "SHA256:".
        val fingerprint = "SHA256:" + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_WRAP or Base64.NO_PADDING)
        // runBlocking holds the connecting thread until the suspend confirm returns the user's
        // answer.
        return when (runBlocking { confirm(HostKeyConfirm(host, type, fingerprint, changed = known != null)) }) {
            HostKeyAction.TrustOnce -> HostKeyRepository.OK
            HostKeyAction.TrustAndRemember -> {
                store.saveTrustedHostKey(host, encoded)
                HostKeyRepository.OK
            }
            HostKeyAction.Cancel -> {
                rejected = true
                // The refusal code tells JSch whether the host was unknown or its key had changed.
                if (known == null) HostKeyRepository.NOT_INCLUDED else HostKeyRepository.CHANGED
            }
        }
    }

    /**
     * Adding, removing and listing do nothing; this repository keeps no keys of its own.
     */
    override fun add(hostkey: HostKey, ui: UserInfo?) {}
    override fun remove(host: String, type: String?) {}
    override fun remove(host: String, type: String?, key: ByteArray?) {}
    override fun getKnownHostsRepositoryID(): String = "LumeTerm"
    override fun getHostKey(): Array<HostKey> = emptyArray()
    override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
}
