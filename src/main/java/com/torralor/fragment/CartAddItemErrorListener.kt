/*
 * Volley error listener singleton whose onErrorResponse ignores the VolleyError it receives.
 */
package com.torralor.fragment

import com.android.volley.Response
import com.android.volley.VolleyError

internal object CartAddItemErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
    }
}
