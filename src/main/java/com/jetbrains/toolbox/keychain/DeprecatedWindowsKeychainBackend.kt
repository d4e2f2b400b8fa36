/*
 * Reads and writes generic Windows credentials named by the account, through JNA bindings to
 * Advapi32. Reading maps the memory that CredReadW returns onto Credential and copies the blob out
 * before freeing it. Writing builds a Credential in JNA memory and passes it to CredWriteW, and an
 * empty password calls CredDeleteW instead. serviceName is accepted but not used.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import org.tinylog.kotlin.Logger

/**
 * The tokens as earlier versions kept them in the Windows Credential Manager: one generic credential per
 * account, named by the account alone (without the service name that the current keychain adds).
 * Only [WindowsKeychainFixer] uses it, to move those tokens over; Windows only.
 */
class DeprecatedWindowsKeychainBackend {

    /** The secret of [account] in the old format, or null when there is none. */
    @Suppress("UNUSED_PARAMETER")
    fun getPasswordDeprecated(serviceName: String, account: String): String? {
        val reference = PointerByReference()
        // A false result covers both a missing credential and a failed read, and both give null.
        if (!CredApi.INSTANCE.CredReadW(account, CRED_TYPE_GENERIC, 0, reference)) return null
        try {
            // The structure reads memory owned by CredReadW, so its pointers are valid only until
            // CredFree below.
            val credential = Credential(reference.value)
            if (credential.CredentialBlobSize <= 0 || credential.CredentialBlob == null) return null
            // Copies exactly CredentialBlobSize bytes, so no terminator is expected in the blob.
            return credential.CredentialBlob!!.getByteArray(0, credential.CredentialBlobSize).toString(Charsets.UTF_8)
        } finally {
            // Runs on every path after a successful read, including the early null return.
            CredApi.INSTANCE.CredFree(reference.value)
        }
    }

    /** Stores [password] for [account] in the old format; an empty password removes the credential. */
    @Suppress("UNUSED_PARAMETER")
    fun setPasswordDeprecated(serviceName: String, account: String, password: String) {
        // The empty case returns before any memory is allocated.
        if (password.isEmpty()) {
            if (!CredApi.INSTANCE.CredDeleteW(account, CRED_TYPE_GENERIC, 0)) {
                Logger.debug("No old credential to remove for $account (error ${Native.getLastError()})")
            }
            return
        }
        val bytes = password.toByteArray(Charsets.UTF_8)
        val blob = Memory(bytes.size.toLong()).apply { write(0, bytes, 0, bytes.size) }
        val credential = Credential().apply {
            Type = CRED_TYPE_GENERIC
            // UTF-16 with a terminator: an account of 3 chars takes (3 + 1) × 2 = 8 bytes with a
            // 2-byte WCHAR.
            TargetName = Memory((account.length + 1L) * Native.WCHAR_SIZE).apply { setWideString(0, account) }
            // The same memory serves as both target and user name.
            UserName = TargetName
            CredentialBlobSize = bytes.size
            CredentialBlob = blob
            // Keeps the credential beyond the logon session, for this user on this machine.
            Persist = CRED_PERSIST_LOCAL_MACHINE
        }
        if (!CredApi.INSTANCE.CredWriteW(credential, 0)) {
            Logger.warn("Cannot write the old credential of $account (error ${Native.getLastError()})")
        }
    }

    /**
     * JNA lays the fields out in FieldOrder, which follows the Windows CREDENTIALW layout, so
     * reordering them breaks both reads and writes.
     */
    @Suppress("PropertyName")
    @Structure.FieldOrder(
        "Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob",
        "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName",
    )
    class Credential() : Structure() {
        @JvmField var Flags: Int = 0
        @JvmField var Type: Int = 0
        @JvmField var TargetName: Pointer? = null
        @JvmField var Comment: Pointer? = null
        @JvmField var LastWritten: WinBase.FILETIME = WinBase.FILETIME()
        @JvmField var CredentialBlobSize: Int = 0
        @JvmField var CredentialBlob: Pointer? = null
        @JvmField var Persist: Int = 0
        @JvmField var AttributeCount: Int = 0
        @JvmField var Attributes: Pointer? = null
        @JvmField var TargetAlias: Pointer? = null
        @JvmField var UserName: Pointer? = null

        /**
         * Maps an existing native structure and reads its fields from it.
         */
        constructor(pointer: Pointer) : this() {
            useMemory(pointer)
            read()
        }
    }

    @Suppress("FunctionName")
    private interface CredApi : StdCallLibrary {
        fun CredReadW(targetName: String, type: Int, flags: Int, credential: PointerByReference): Boolean
        fun CredWriteW(credential: Credential, flags: Int): Boolean
        fun CredDeleteW(targetName: String, type: Int, flags: Int): Boolean
        fun CredFree(buffer: Pointer)

        companion object {
            // Loaded on first use, with Unicode options so that the W functions receive wide
            // strings.
            val INSTANCE: CredApi by lazy { Native.load("Advapi32", CredApi::class.java, W32APIOptions.UNICODE_OPTIONS) }
        }
    }

    private companion object {
        const val CRED_TYPE_GENERIC = 1
        const val CRED_PERSIST_LOCAL_MACHINE = 2
    }
}
