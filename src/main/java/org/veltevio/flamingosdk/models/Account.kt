/*
 * Declares the ObjectBox entities for the account, local key-value options, profiles and cached
 * host-name lookups.
 */
package org.veltevio.flamingosdk.models

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class Account(
    @Id var id: Long = 0,
    var username: String = "",
    var password: String = "",
    var token: String = "",
    // Epoch seconds, compared with RealDate().time()
    var expireAt: Long = 0,
    var createdAt: Long = 0
)

@Entity
data class LocalOption(
    @Id var id: Long = 0,
    var key: String = "",
    var value: String = ""
)

@Entity
data class Profile(
    @Id(assignable = true) var id: Long = 0,
    var token: String = "",
    var certification: Int = 0
)

@Entity
data class DnsResolve(
    @Id var id: Long = 0,
    var hostname: String = "",
    var addresses: List<String> = emptyList()
)
