/*
 * Shows a home screen with a horizontal category list and a paged, vertically scrolling product
 * list loaded over Volley, and lets the user add products to the cart or remove them. Categories
 * are requested once from onViewCreated while apiDataReceived is false. Products are requested
 * again on every onResume and on swipe-to-refresh, and each load replaces the list and its
 * adapter. Later pages are fetched through loadMoreUrl and appended to allProduct, and cart
 * quantities from the shared CommonData.cartArray are copied onto each page's items. Cart changes
 * adjust an item's count at once, then send a request whose response replaces CommonData.cartArray
 * and whose error undoes the change.
 */
package com.torralor.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alakh.expensemanager.util.VolleySingleton
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import com.torralor.R
import com.torralor.activity.AddressActivity
import com.torralor.activity.MainActivity
import com.torralor.adapter.CategoriesAdapter
import com.torralor.adapter.ProductsAdapter
import com.torralor.model.Cart
import com.torralor.model.category.Category
import com.torralor.model.products.Product
import com.torralor.utils.CommonData
import com.torralor.utils.Utils

import java.util.Random

import org.json.JSONObject

/**
 * Implements ProductsAdapter.UpdateProducts so the adapter can call addItem and removeItem with an
 * item position, and handles clicks on the address row itself.
 */
class HomeFragment : Fragment(), ProductsAdapter.UpdateProducts,
    View.OnClickListener {

    private val TAG: String = HomeFragment::class.java.simpleName
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the first page's parsed response. Later pages are appended to its productDataList, and
     * addItem and removeItem index into that same list by adapter position.
     */
    var allProduct: Product? = null
    var productsAdapter: ProductsAdapter? = null
    var loadMoreData = false
    /**
     * Next page's URL taken from the last page response; null or empty stops further paging.
     */
    var loadMoreUrl: String? = null
    /**
     * Guards the category request so it runs only when this is false; swipe-to-refresh sets it
     * back to false, so categories load again on the next onViewCreated.
     */
    private var apiDataReceived = false
    /**
     * Kept across view recreation, so returning to this fragment reuses the already filled view
     * instead of inflating a new one.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_home, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if MainActivity has not set bottomNavView before this fragment's view is
        // created.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        if (!apiDataReceived){
            // Set before the network check, so when offline the toast shows and categories are not
            // requested again until a refresh clears the flag.
            apiDataReceived = true
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                // The list stays hidden and the shimmer placeholder shows until getCategories'
                // response or error handler swaps them.
                requireView().findViewById<RecyclerView>(R.id.recyclerViewCategories).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutCategories).visibility = View.VISIBLE

                getCategories()
            } else {
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }

        // setBadge is only called on API 23 and above; the cast throws if the host activity is not
        // a MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (requireActivity() as MainActivity).setBadge(true)
        }

        // Refresh reloads only the products; categories wait until the next onViewCreated, because
        // only the flag is reset here.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            apiDataReceived = false
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts).visibility = View.VISIBLE

                getProducts()
            } else {
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
            // The refresh spinner is stopped at once rather than when the response arrives; the
            // product shimmer shows loading instead.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }

        requireView().findViewById<ConstraintLayout>(R.id.layoutAddress).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()

        // Needs userData with at least one address; the first entry's flat, known name and city
        // are joined with commas.
        requireView().findViewById<TextView>(R.id.tvAddressDetails).text =
            "" + MainActivity.userData!!.addressList!![0].flat + ", " + MainActivity.userData!!.addressList!![0].knownName + ", " + MainActivity.userData!!.addressList!![0].city

        // Every resume, the first one included, starts a fresh first-page product request whose
        // result replaces the list on screen.
        if (Utils().verifyAvailableNetwork(requireActivity())) {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts).visibility = View.VISIBLE

            getProducts()
        } else {
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // layoutAddress is the only view registered with this listener.
            R.id.layoutAddress -> {
                startActivity(Intent(requireActivity(), AddressActivity::class.java))
            }
        }
    }

    private fun getCategories() {
        // A key missing from USER_DATA becomes the text "null" in the path, since Kotlin string
        // concatenation writes null that way.
        val url = CommonData.baseUrl + "all_category/" + sharedPreferences.getString("USER_ID", null) + "/" + sharedPreferences.getString("AUTH_ID", null)
        val stringRequest = object : StringRequest(Method.GET, url, Response.Listener { response ->
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewCategories) != null) {
                // The status field is checked before Gson parsing. When it is false the list stays
                // hidden, but the shimmer is still hidden below.
                if (JSONObject(response).getBoolean("status")) {
                    val category = Gson().fromJson(response, Category::class.java)

                    requireView().findViewById<TextView>(R.id.tvCat).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewCategories).visibility = View.VISIBLE
                    val layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewCategories).layoutManager = layoutManager
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewCategories).adapter = CategoriesAdapter(requireActivity(), category)
                }

                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutCategories).visibility = View.GONE
            }
        }, Response.ErrorListener {
            // Any Volley error hides both the list and the shimmer and shows the no-internet
            // toast, whatever the cause.
            if (view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutCategories) != null) {
                requireView().findViewById<RecyclerView>(R.id.recyclerViewCategories).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutCategories).visibility = View.GONE

                Toast.makeText(requireActivity(), requireActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }) {}
        // First attempt times out after 10000 ms, with up to 2 retries; Volley grows the timeout
        // by timeout × multiplier after each try, so the attempts get 10 s, 20 s and 40 s.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1.0f
        )
        // Volley delivers the listener callbacks on the main thread, so they can touch views
        // directly.
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
    }

    private fun getProducts() {
        // nextInt(50) gives a value from 0 to 49, sent as the last path segment, so two loads may
        // send different values.
        val rnds = Random().nextInt(50)
        val url = CommonData.baseUrl + "all_products/" + sharedPreferences.getString("USER_ID", null) + "/" + sharedPreferences.getString("AUTH_ID", null) + "/10/" + rnds
        val stringRequest = object : StringRequest(Method.GET, url, Response.Listener { response ->
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewProducts) != null) {
                if (JSONObject(response).getBoolean("status")) {
                    // Replacing allProduct drops any pages appended earlier, and paging restarts
                    // from this response's nextPageUrl.
                    allProduct = Gson().fromJson(response, Product::class.java)

                    // apply the quantities already in the cart to the loaded products
                    if (CommonData.cartArray != null) {
                        // For each cart entry, a linear search finds the first product with the
                        // same proId. For example, with the cart [{proId 7, qty 2}] and page
                        // proIds [3, 7, 9], index becomes 1 and that item's cartQuantity becomes
                        // 2.
                        for (i in 0..(CommonData.cartArray!!.size-1)) {
                            var index: Int? = null
                            for (position in allProduct!!.productData!!.productDataList!!.indices) {
                                if (allProduct!!.productData!!.productDataList!![position].proId == CommonData.cartArray!![i].proId) {
                                    index = position
                                    break
                                }
                            }
                            // index is set only by a match, so null means that cart entry is not
                            // on this page and nothing changes.
                            if (index != null && index >= 0) {
                                allProduct!!.productData!!.productDataList!![index].cartQuantity = CommonData.cartArray!![i].cartQty
                            }
                        }
                    }

                    requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts).visibility = View.VISIBLE
                    val layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts).layoutManager = layoutManager
                    // A new adapter is built on each load, with this fragment as its add/remove
                    // callback.
                    productsAdapter = ProductsAdapter(requireActivity(), allProduct!!, this)
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts).adapter = productsAdapter

                    loadMoreUrl = allProduct!!.productData!!.nextPageUrl

                    // These counters are captured by the scroll listener below and overwritten on
                    // each downward scroll.
                    var visibleItemCount = 0
                    var totalItemCount = 0
                    var pastVisibleItems = 0
                    // load the next page once the list is scrolled to its end
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts).clearOnScrollListeners()
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts).addOnScrollListener(object :
                        RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            // Only downward scrolls (dy > 0) are checked; upward scrolls never
                            // request a page.
                            if (dy > 0) {
                                visibleItemCount = layoutManager.childCount
                                totalItemCount = layoutManager.itemCount
                                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                                // The end is reached when the visible rows plus the first visible
                                // position cover the item count. For example, 4 visible rows
                                // starting at position 6 of 10 items gives 4 + 6 = 10 ≥ 10, which
                                // triggers.
                                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                                    if (Utils().verifyAvailableNetwork(requireActivity())) {
                                        // loadMoreData keeps only one page request in flight. It
                                        // is cleared when the page's response or error arrives.
                                        if (!loadMoreUrl.isNullOrEmpty() && !loadMoreData) {
                                            loadMoreData = true
                                            loadMoreProducts()
                                        }
                                    } else {
                                        Toast.makeText(requireActivity(), requireActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    })
                }

                // Runs whether or not status was true, so the shimmer never stays after a
                // response.
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts).visibility = View.GONE
            }
        }, Response.ErrorListener {
            if (view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts) != null) {
                requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts).visibility = View.GONE

                // As with categories, an error ends the loading state and is told in a toast.
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }) {}
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1.0f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
    }

    fun loadMoreProducts() {
        // Stays visible until the page response or error handler hides it.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // loadMoreUrl is used as the full URL given by the server, not built from
        // CommonData.baseUrl.
        val stringRequest = object : StringRequest(Method.GET, loadMoreUrl, Response.Listener { response ->
            loadMoreData = false
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewProducts) != null) {
                if (JSONObject(response).getBoolean("status")) {
                    val allLoadProduct = Gson().fromJson(response, Product::class.java)

                    // apply the quantities already in the cart to the loaded products
                    if (CommonData.cartArray != null) {
                        for (i in 0..(CommonData.cartArray!!.size-1)) {
                            var index: Int? = null
                            for (position in allLoadProduct!!.productData!!.productDataList!!.indices) {
                                if (allLoadProduct.productData!!.productDataList!![position].proId == CommonData.cartArray!![i].proId) {
                                    index = position
                                    break
                                }
                            }
                            if (index != null && index >= 0) {
                                allLoadProduct.productData!!.productDataList!![index].cartQuantity = CommonData.cartArray!![i].cartQty
                            }
                        }
                    }

                    // Updated before the append; a null nextPageUrl here makes the scroll listener
                    // stop asking for pages.
                    loadMoreUrl = allLoadProduct!!.productData!!.nextPageUrl

                    // Appends the new page's items in order after the existing ones, so their
                    // positions continue from the current list size.
                    for (i in 0 until allLoadProduct.productData!!.productDataList!!.size) {
                        allProduct!!.productData!!.productDataList!!.add(allLoadProduct.productData!!.productDataList!![i])
                    }

                    // Redraws the whole list, because the adapter is built on allProduct and the
                    // rows were added to its list.
                    productsAdapter!!.notifyDataSetChanged()
                }

                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }, Response.ErrorListener {
            // Page load errors are not retried here. loadMoreData is cleared, so the next scroll
            // to the end asks for the page again.
            loadMoreData = false
            if (view?.findViewById<ProgressBar>(R.id.progressBar) != null) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }) {}
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1.0f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
    }

    /**
     * position is an adapter position in allProduct's productDataList. For example, a count of 2
     * becomes 3 at once, and returns to 2 if the request fails.
     */
    override fun addItem(position: Int) {
        // The count is raised locally before the server answers, and an error lowers it again.
        allProduct!!.productData!!.productDataList!![position].cartQuantity = allProduct!!.productData!!.productDataList!![position].cartQuantity + 1
        productsAdapter!!.notifyItemChanged(position)

        // Built like the list URLs, with the product's proId as the last path segment.
        val url = CommonData.baseUrl + "add_to_cart/" + sharedPreferences.getString("USER_ID", null) + "/" + sharedPreferences.getString("AUTH_ID", null) + "/" + allProduct!!.productData!!.productDataList!![position].proId
        val stringRequest = object : StringRequest(Method.GET, url, Response.Listener { response ->
            val cart = Gson().fromJson(response, Cart::class.java)
            // The server's cart list replaces the shared cart, which later product loads copy
            // quantities from. No status check is made before parsing.
            CommonData.cartArray = cart.cartList

            // activity as? MainActivity is null once the fragment is detached, and then the badge
            // is not updated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (activity as? MainActivity)?.setBadge(true)
            }
        }, Response.ErrorListener {
            // The rollback happens only while the view exists; if the view is gone, the raised
            // count is kept.
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewProducts) != null) {
                allProduct!!.productData!!.productDataList!![position].cartQuantity = allProduct!!.productData!!.productDataList!![position].cartQuantity - 1
                productsAdapter!!.notifyItemChanged(position)
            }
        }) {}
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1.0f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
    }

    /**
     * Mirrors addItem: the count drops at once and the request goes to remove_from_cart.
     */
    override fun removeItem(position: Int) {
        allProduct!!.productData!!.productDataList!![position].cartQuantity = allProduct!!.productData!!.productDataList!![position].cartQuantity - 1
        productsAdapter!!.notifyItemChanged(position)

        val url = CommonData.baseUrl + "remove_from_cart/" + sharedPreferences.getString("USER_ID", null) + "/" + sharedPreferences.getString("AUTH_ID", null) + "/" + allProduct!!.productData!!.productDataList!![position].proId
        val stringRequest = object : StringRequest(Method.GET, url, Response.Listener { response ->
            val cart = Gson().fromJson(response, Cart::class.java)
            // As in addItem, the returned cart list replaces CommonData.cartArray.
            CommonData.cartArray = cart.cartList

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (activity as? MainActivity)?.setBadge(true)
            }
        }, Response.ErrorListener {
            // Restores the count lowered above when the request fails and the view still exists.
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewProducts) != null) {
                allProduct!!.productData!!.productDataList!![position].cartQuantity = allProduct!!.productData!!.productDataList!![position].cartQuantity + 1
                productsAdapter!!.notifyItemChanged(position)
            }
        }) {}
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1.0f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
    }
}
