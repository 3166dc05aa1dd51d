/*
 * Volley success listener for removing a cart item: it parses the JSON response into a Cart and
 * replaces CommonData.cartArray with its list.
 */
package com.torralor.fragment

import com.android.volley.Response
import com.google.gson.Gson
import com.torralor.model.Cart
import com.torralor.utils.CommonData

internal object CartRemoveItemResponseListener : Response.Listener<String> {

    override fun onResponse(response: String?) {
        val cart: Cart = Gson().fromJson(response, Cart::class.java)
        CommonData.cartArray = cart.cartList
    }
}
