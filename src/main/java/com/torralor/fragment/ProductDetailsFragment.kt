/*
 * Inflates the product details layout and hands it back; the fragment has no other behavior.
 */
package com.torralor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.torralor.R

class ProductDetailsFragment : Fragment() {
    private val TAG = ProductDetailsFragment::class.java.simpleName
    private var root: View? = null
    private var apiDataReceived = false
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflated once per instance, so the same view is returned whenever the fragment is shown
        // again.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_product_details, container, false)
        }
        return root
    }
}
