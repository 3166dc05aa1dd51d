/*
 * Shows the subcategories of one category, taken from the "data" Parcelable argument, as a
 * three-column grid. It fetches them once with a Volley GET built from the stored user ids and the
 * category id. A shimmer placeholder stands in for the grid until the response arrives. The
 * inflated view and the apiDataReceived flag are kept in fields, so the fragment's view can be
 * recreated from the back stack without a second request. Both response handlers check that the
 * view still exists before touching it.
 */
package com.torralor.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alakh.expensemanager.util.VolleySingleton
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import com.torralor.R
import com.torralor.activity.MainActivity
import com.torralor.adapter.SubCategoriesAdapter
import com.torralor.model.category.CategoryDataList
import com.torralor.model.subcategory.SubCategory
import com.torralor.utils.CommonData
import com.torralor.utils.Utils

import org.json.JSONObject

class SubCategoryFragment : Fragment(), View.OnClickListener {
    /**
     * Holds the inflated layout across onCreateView calls, so an already filled grid and adapter
     * come back unchanged when the fragment is shown again.
     */
    private var root: View? = null

    private var categoryDataList: CategoryDataList? = null

    /**
     * Becomes true just before the first network check, even when that check fails, so this
     * instance issues at most one request.
     */
    private var apiDataReceived: Boolean = false

    private lateinit var sharedPreferences: SharedPreferences
    private val TAG = SubCategoryFragment::class.java.simpleName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_sub_category, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // The caller must supply a CategoryDataList under the key "data"; without it the !! here
        // or on the next lines throws.
        categoryDataList = arguments!!.getParcelable("data")

        requireView().findViewById<TextView>(R.id.tvTitle).text = categoryDataList!!.catName

        if (!apiDataReceived) {
            apiDataReceived = true
            if (Utils().verifyAvailableNetwork(activity!!)) {
                // The grid stays hidden and the shimmer runs until one of the Volley listeners
                // hides it.
                requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategories).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutSubCategories).visibility = View.VISIBLE
                getSubCategories()
            } else {
                Toast.makeText(
                    activity!!,
                    activity!!.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> activity!!.onBackPressed()
        }
    }

    private fun getSubCategories() {
        // The URL has the form baseUrl + "get_sub_category_by_cat_id/USER_ID/AUTH_ID/catId", for
        // example ".../get_sub_category_by_cat_id/7/abc/3". A missing preference is concatenated
        // as the text "null".
        val url =
            CommonData.baseUrl + "get_sub_category_by_cat_id/" + sharedPreferences.getString(
                "USER_ID",
                null
            ) + '/' + sharedPreferences.getString(
                "AUTH_ID",
                null
            ) + '/' + categoryDataList!!.catId
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener { response ->
                // The fragment's view may be gone by the time the response arrives
                if (view?.findViewById<RecyclerView>(R.id.recyclerViewSubCategories) != null) {
                    val jsonObject = JSONObject(response)
                    // The grid is built only when "status" is true; otherwise only the shimmer is
                    // hidden below, and the grid stays GONE, leaving the area blank.
                    if (jsonObject.getBoolean("status")) {
                        val subCategory = Gson().fromJson(
                            response,
                            SubCategory::class.java
                        )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategories).visibility = View.VISIBLE
                        // Three items per row.
                        val layoutManager = GridLayoutManager(activity, 3)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategories).layoutManager = layoutManager
                        val subCategoriesAdapter =
                            SubCategoriesAdapter(
                                activity!!,
                                subCategory
                            )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategories).adapter = subCategoriesAdapter
                    }
                    // Runs for both status outcomes, so the placeholder never remains once a
                    // response is handled.
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutSubCategories).visibility = View.GONE
                }
            },
            Response.ErrorListener { error ->
                if (view?.findViewById<RecyclerView>(R.id.recyclerViewSubCategories) != null) {
                    // Every Volley failure, whatever its cause, gets the same no-internet message
                    // after the retries are used up.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategories).visibility = View.GONE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutSubCategories).visibility = View.GONE
                    Toast.makeText(activity!!, activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        )
        // A 10000 ms timeout with 2 retries. Under Volley's default multiplier of 1, each retry
        // doubles the timeout, giving attempts of 10 s, 20 s and 40 s.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }
}
