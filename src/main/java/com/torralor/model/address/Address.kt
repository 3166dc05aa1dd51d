/*
 * Gson model of a reply carrying one user address; an absent key leaves its field at the null
 * default.
 */
package com.torralor.model.address

import com.google.gson.annotations.SerializedName
import com.torralor.model.user.UserAddress

data class Address(
    @SerializedName("user_address")
    val userAddress: UserAddress? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("status")
    val status: Boolean? = null
)
