/*
 * Keeps the single stored account, local key/value options and profiles in ObjectBox boxes, and
 * decides whether the session has expired. Expiry combines the account's expireAt, compared with
 * RealDate time, with the "exp" claim of the current profile's JWT read through FlamingoSDK. The
 * writers reuse the id of any existing record, so a put updates that record instead of adding a
 * second one.
 */
package org.veltevio.flamingosdk.repository

import android.util.Base64
import android.util.Log
import org.veltevio.flamingosdk.FlamingoSDK
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.Account
import org.veltevio.flamingosdk.models.LocalOption
import org.veltevio.flamingosdk.models.LocalOption_
import org.veltevio.flamingosdk.models.Profile
import org.veltevio.flamingosdk.utils.RealDate
import org.json.JSONObject

class AccountRepository {
    private var expired = false

    /**
     * Returns true when the token is empty, does not split into exactly three dot-separated parts,
     * or fails to decode or parse; any such error is caught here. A token without "exp" counts as
     * valid, and with exp 1000 and now 1000 it counts as expired because the check uses >=.
     */
    private fun tokenExpired(): Boolean {
        val token = FlamingoSDK.currentProfile?.token ?: ""
        if (token.isEmpty()) return true

        return try {
            val parts = token.split(".")
            if (parts.size != 3) throw IllegalArgumentException("Token inválido: deve ter 3 partes")

            // JWT payload, base64url; "exp" is in seconds
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE))
            val json = JSONObject(payload)

            if (json.has("exp")) {
                val exp = json.getLong("exp")
                val now = System.currentTimeMillis() / 1000
                now >= exp
            } else {
                false
            }
        } catch (e: Exception) {
            Log.w("TokenUtils", "Erro ao verificar expiração do token")
            true
        }
    }

    /**
     * Does nothing when no option has this key.
     */
    fun deleteOption(key: String) {
        getOption(key)
            ?.let {
                ObjectBox.localOption.remove(it)
            }
    }

    /**
     * Falls back to a new default Account, so callers never get null; getCredentials returns null
     * in the same case.
     */
    fun getAccount(): Account {
        return ObjectBox.account.query().build().findFirst() ?: Account()
    }

    fun getCredentials(): Account? {
        return ObjectBox.account.query().build().findFirst()
    }

    fun getOption(key: String): LocalOption? {
        return ObjectBox.localOption.query(LocalOption_.key.equal(key)).build().findFirst()
    }

    fun getProfile(id: Long): Profile? {
        return ObjectBox.profile[id]
    }

    fun getProfiles(): List<Profile> {
        return ObjectBox.profile.query().build().find()
    }

    /**
     * The result is true when expireAt is before the RealDate time, when the caller passes token =
     * true to force expiry, or when the profile token has expired; any exception also yields true.
     */
    fun isExpired(token: Boolean = false): Boolean {
        return try {
            val account = getAccount()
            // The field is recomputed on every call, so a true from an earlier call does not carry
            // over.
            this.expired = account.expireAt < RealDate().time()
            val expireAt = account.expireAt
            val now = RealDate().time()
            val expired = this.expired
            val tokenExpired = this.tokenExpired()

            Log.i(
                "AccountRepository",
                "Account Expire at: $expireAt Current Time: $now Expired: $expired Token Expired: $tokenExpired"
            )

            if (this.expired || token || this.tokenExpired()) {
                this.expired = true
            }

            this.expired
        } catch (e: Exception) {
            true
        }
    }

    fun removeCredentials() {
        ObjectBox.account.removeAll()
    }

    fun setCredentials(
        username: String,
        password: String,
        token: String,
        expireAt: Long,
        createdAt: Long
    ) {
        val account = ObjectBox.account.query().build().findFirst()
        Account(
            username = username,
            password = password,
            token = token,
            expireAt = expireAt,
            createdAt = createdAt
        ).apply {
            // Id 0 makes ObjectBox insert a new entity, while the existing id overwrites the
            // stored account, so at most one account row is kept through this method.
            id = account?.id ?: 0
        }.also {
            ObjectBox.account.put(it)
        }
    }

    fun setOption(key: String, value: String) {
        val item = getOption(key)
        LocalOption(
            key = key,
            value = value
        ).apply {
            // The id of the option with the same key is reused, so setting a key twice updates one
            // row.
            id = item?.id ?: 0
        }.also {
            ObjectBox.localOption.put(it)
        }
    }
}
