/*
 * Gson model of a cart reply; every field defaults to null, so keys missing from the JSON read as
 * null.
 */
package com.torralor.model

import com.google.gson.annotations.SerializedName
import com.torralor.model.cart.CartProductData

data class Cart(
    @SerializedName("cart_list")
    val cartList: ArrayList<CartProductData>? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("status")
    val status: Boolean? = null
)
