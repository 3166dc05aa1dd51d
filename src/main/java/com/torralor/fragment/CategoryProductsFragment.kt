/*
 * Shows the products of the sub category passed in the "data" argument as a paged vertical list
 * with cart quantity controls. On first view creation it fetches the first page with Volley and
 * copies cart quantities from the shared CommonData.cartArray into the parsed CategoryProducts. It
 * then builds the adapter and adds a scroll listener that fetches the page at nextPageUrl when the
 * list end is reached. Later pages get the same quantity merge and are appended to the same
 * product list. The adapter calls addItem and removeItem, which change the shown quantity at once,
 * send the cart request, and undo the change if the request fails.
 */
package com.torralor.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.torralor.adapter.CategoryProductsAdapter
import com.torralor.model.Cart
import com.torralor.model.categoryproducts.CategoryProducts
import com.torralor.model.subcategory.SubCategoryDataList
import com.torralor.utils.CommonData
import com.torralor.utils.Utils

import org.json.JSONObject

/**
 * Both the back button and the adapter's quantity buttons call back into this class, and every
 * handler needs onViewCreated to have run first, because sharedPreferences and subCategoryDataList
 * are set there.
 */
class CategoryProductsFragment : Fragment(), View.OnClickListener, CategoryProductsAdapter.UpdateProducts {
    private val TAG = CategoryProductsFragment::class.java.simpleName

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Kept across view recreation, so returning to this fragment reuses the inflated view, with
     * its list and adapter, instead of building a new one.
     */
    private var root: View? = null
    private var subCategoryDataList: SubCategoryDataList? = null

    /**
     * Holds the first page's model. Later pages are appended to its product list, and addItem and
     * removeItem index into that list by adapter position.
     */
    var categoryProducts: CategoryProducts? = null

    /**
     * Set on the first onViewCreated, so a view created again for the same instance does not fetch
     * the first page a second time.
     */
    private var apiDataReceived = false

    /**
     * True while a next-page request is in flight. Both listeners of loadMoreProducts reset it, so
     * the scroll listener never starts two page requests at once.
     */
    var loadMoreData = false

    /**
     * Next page address from the latest response. Null or empty means there are no more pages, and
     * scrolling then fetches nothing.
     */
    var loadMoreUrl: String? = null

    var categoryProductsAdapter: CategoryProductsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates only on the first call. Later calls return the cached root.
        if (root == null) {
            // Inflate the layout for this fragment
            root = inflater.inflate(R.layout.fragment_category_products, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The bottom navigation is shown again on every view creation, and the double bang throws
        // if MainActivity has not set it.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        //retrieve the sub category whose products are shown
        subCategoryDataList = arguments!!.getParcelable("data")

        // The title comes from the sub category argument. A missing "data" argument throws here.
        requireView().findViewById<TextView>(R.id.tvTitle).text = subCategoryDataList!!.subCatName

        if (!apiDataReceived) {
            // The flag is set before the network check, so if the first attempt finds no network,
            // no fetch is made later for this instance either.
            apiDataReceived = true
            if (Utils().verifyAvailableNetwork(activity!!)) {
                // The shimmer placeholder replaces the list until getProducts hides it in its
                // success or error listener.
                requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts).visibility =
                    View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutCategoriesProducts).visibility =
                    View.VISIBLE
                getProducts()
            } else {
                Toast.makeText(
                    activity!!,
                    activity!!.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only ivBack is handled. Clicks on other views do nothing.
        when (v!!.id) {
            R.id.ivBack -> activity!!.onBackPressed()

        }
    }

    private fun getProducts() {
        // The path is base URL, get_products_by_sub_cat_id, the stored USER_ID and AUTH_ID, the
        // sub category id, then the literal 10.
        val url = CommonData.baseUrl + "get_products_by_sub_cat_id/" +
                "${sharedPreferences.getString(
                    "USER_ID",
                    null
                )}/${sharedPreferences.getString("AUTH_ID", null)}/${subCategoryDataList!!.subCatId}/10"

        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                if (view?.findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts) != null) {
                    // This runs only while the fragment still has a view, so a response arriving
                    // after the view is destroyed changes nothing.
                    val jsonObject = JSONObject(response)

                    // A false status shows the no-data text instead of the list.
                    if (jsonObject.getBoolean("status")) {

                        categoryProducts = Gson().fromJson(response, CategoryProducts::class.java)
                        //Check if item is in the cart and sets the quantity of the item
                        if (CommonData.cartArray != null) {
                            // For each cart entry, the first product with the same proId takes the
                            // cart's quantity. Products not in the cart keep the quantity they
                            // were parsed with.
                            for (i in 0 until CommonData.cartArray!!.size) {
                                val index =
                                    categoryProducts!!.subCategory!!.categoryProductsData!!.indexOfFirst { it.proId == CommonData.cartArray!![i].proId }
                                if (index >= 0)
                                    categoryProducts!!.subCategory!!.categoryProductsData!![index].cartQuantity =
                                        CommonData.cartArray!![i].cartQty
                            }
                        }

                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE

                        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts).visibility =
                            View.VISIBLE

                        val linearLayoutManager =
                            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

                        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts).layoutManager =
                            linearLayoutManager

                        // The adapter receives the whole model and this fragment as its
                        // UpdateProducts listener.
                        categoryProductsAdapter = CategoryProductsAdapter(
                            activity!!,
                            categoryProducts!!,
                            this@CategoryProductsFragment
                        )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts).adapter =
                            categoryProductsAdapter

                        // The first page's next URL seeds paging for the scroll listener.
                        loadMoreUrl = categoryProducts!!.subCategory!!.nextPageUrl

                        // These are assigned on each downward scroll and read only within that
                        // call.
                        var visibleItemCount: Int
                        var totalItemCount: Int
                        var pastVisibleItems: Int
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts).addOnScrollListener(
                            object : RecyclerView.OnScrollListener() {
                                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                    super.onScrolled(recyclerView, dx, dy)

                                    if (dy > 0) { //check for scroll down
                                        visibleItemCount = linearLayoutManager.childCount
                                        totalItemCount = linearLayoutManager.itemCount
                                        pastVisibleItems =
                                            linearLayoutManager.findFirstVisibleItemPosition()

                                        // Example: 5 rows on screen, the first visible row at
                                        // index 15, and 20 items gives 5 + 15 >= 20, so the next
                                        // page is requested.
                                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                                            if (Utils().verifyAvailableNetwork(activity!!)) {

                                                // Paging starts only when a next URL exists and no
                                                // page request is pending.
                                                if (!loadMoreUrl.isNullOrEmpty()) {
                                                    if (!loadMoreData) {
                                                        loadMoreData = true
                                                        loadMoreProducts()
                                                    }
                                                }
                                            } else {
                                                Toast.makeText(
                                                    activity!!,
                                                    activity!!.getString(R.string.no_internet),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                            View.VISIBLE
                    }

                    // The shimmer is hidden after both the data and the no-data branch.
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutCategoriesProducts).visibility =
                        View.GONE
                }
            },
            Response.ErrorListener { error ->
                when {
                    // On failure with the view still present, the no-data text is shown and the
                    // shimmer hidden. With no view, nothing happens.
                    view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutCategoriesProducts) != null -> {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                            View.VISIBLE
                        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutCategoriesProducts).visibility =
                            View.GONE
                    }
                }
            }
        )

        // Volley's policy: a 10000 ms first timeout, 2 retries, and backoff 1, which doubles the
        // timeout each retry (10 s, 20 s, 40 s), so up to three attempts.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1f
        )

        // The request goes on the app-wide queue tied to the activity. The listeners run later on
        // the main thread.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }

    fun loadMoreProducts() {
        // The footer progress bar shows while the next page loads, and both listeners hide it
        // again.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        val stringRequest = StringRequest(
            Request.Method.GET,
            loadMoreUrl,
            Response.Listener { response ->
                loadMoreData = false
                // loadMoreData is cleared just above, before this view check, so paging can resume
                // even if the view has gone.
                if (view?.findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts) != null) {
                    val jsonObject = JSONObject(response)

                    // A false status leaves loadMoreUrl unchanged, so the next scroll to the end
                    // asks for the same page again.
                    if (jsonObject.getBoolean("status")) {
                        val categoryProductsLocal =
                            Gson().fromJson(
                                response,
                                CategoryProducts::class.java
                            )

                        //Check if item is in the cart and sets the quantity of the item
                        if (CommonData.cartArray != null) {
                            // This is the same cart-quantity merge as the first page, applied to
                            // the new page only.
                            for (i in 0 until CommonData.cartArray!!.size) {
                                val index =
                                    categoryProductsLocal!!.subCategory!!.categoryProductsData!!.indexOfFirst { it.proId == CommonData.cartArray!![i].proId }
                                if (index >= 0)
                                    categoryProductsLocal.subCategory!!.categoryProductsData!![index].cartQuantity =
                                        CommonData.cartArray!![i].cartQty
                            }
                        }

                        // The next URL is replaced before appending. A null or empty value ends
                        // paging.
                        loadMoreUrl =
                            categoryProductsLocal!!.subCategory!!.nextPageUrl

                        // New products are appended after the existing ones, so positions already
                        // shown keep their index.
                        for (i in 0 until categoryProductsLocal.subCategory!!.categoryProductsData!!.size) {
                            categoryProducts!!.subCategory!!.categoryProductsData!!.add(
                                categoryProductsLocal.subCategory!!.categoryProductsData!![i]
                            )
                        }
                        // A full refresh is used because rows were added at the end.
                        categoryProductsAdapter!!.notifyDataSetChanged()
                    }

                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
            },
            Response.ErrorListener { error ->
                loadMoreData = false
                // The progress bar is hidden only if the view still exists.
                when {
                    view?.findViewById<ProgressBar>(R.id.progressBar) != null -> requireView().findViewById<ProgressBar>(
                        R.id.progressBar
                    ).visibility = View.GONE
                }
            }
        )

        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1f
        )

        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }

    /**
     * Optimistic add: the shown quantity rises by one before the server answers, and the error
     * listener takes it back. Example: quantity 2 shows 3 at once and returns to 2 on failure.
     */
    override fun addItem(position: Int) {

        //Locally update the quantity of the product in recyclerview
        categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity =
            categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity + 1
        // Only the changed row is redrawn.
        categoryProductsAdapter!!.notifyItemChanged(position)

        //Send the API to add the product to Database
        val url =
            "${CommonData.baseUrl}add_to_cart/${sharedPreferences.getString(
                "USER_ID",
                null
            )}/${sharedPreferences.getString("AUTH_ID", null)}/${categoryProducts!!.subCategory!!.categoryProductsData!![position].proId}"

        // The URL ends with the tapped product's proId, read after the local change.
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                val cart = Gson().fromJson(response, Cart::class.java)
                // On success, the server's cart list replaces the shared CommonData.cartArray that
                // page loads merge from.
                CommonData.cartArray = cart.cartList

                //Auto setting the cart badge number to the new quantity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (activity as? MainActivity)?.setBadge(true)
                }
            },
            Response.ErrorListener {
                //Put the local quantity back, as the cart was not changed
                if (view?.findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts) != null) {
                    // The revert subtracts the one that was added, and only if the view still
                    // exists.
                    categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity =
                        categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity - 1
                    categoryProductsAdapter!!.notifyItemChanged(position)
                }
            }
        )

        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1f
        )

        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }

    /**
     * This mirrors addItem in the other direction: minus one now, and plus one back if the remove
     * request fails.
     */
    override fun removeItem(position: Int) {
        //Locally update the quantity of the product in recyclerview
        categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity =
            categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity - 1
        // Only the changed row is redrawn.
        categoryProductsAdapter!!.notifyItemChanged(position)

        //Send the API to remove the product to Database
        val url =
            "${CommonData.baseUrl}remove_from_cart/${sharedPreferences.getString(
                "USER_ID",
                null
            )}/${sharedPreferences.getString("AUTH_ID", null)}/${categoryProducts!!.subCategory!!.categoryProductsData!![position].proId}"

        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                val cart = Gson().fromJson(response, Cart::class.java)
                // The shared cart again takes the server's list, which keeps later page merges in
                // step with the server.
                CommonData.cartArray = cart.cartList

                //Auto setting the cart badge number to the new quantity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (activity as? MainActivity)?.setBadge(true)
                }
            },
            Response.ErrorListener {
                //Put the local quantity back, as the cart was not changed
                if (view?.findViewById<RecyclerView>(R.id.recyclerViewCategoriesProducts) != null) {
                    // Adding one back restores the quantity shown before the tap.
                    categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity =
                        categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity + 1
                    categoryProductsAdapter!!.notifyItemChanged(position)
                }
            }
        )

        // This uses the same timeout and retry settings as the other requests here.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1f
        )

        // The request is queued and control returns at once, so the row has already been redrawn
        // with the local change.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }
}
