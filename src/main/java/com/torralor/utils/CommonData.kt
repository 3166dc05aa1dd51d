/*
 * A shared cart list, plus an API root taken from a system property when one is set and from a
 * built-in default otherwise.
 */
package com.torralor.utils

import com.torralor.model.cart.CartProductData

class CommonData {

    companion object {
        var cartArray: ArrayList<CartProductData>? = null

        val baseUrl: String
            get() = System.getProperty("api.base.url") ?: "https://shop.example/Admin/api/"
    }
}
