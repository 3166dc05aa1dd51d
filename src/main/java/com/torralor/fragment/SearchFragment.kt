/*
 * Shows a product search screen. Each edit that leaves three or more characters in the field sends
 * a search request, and the answer fills a list whose rows carry cart quantities copied from
 * CommonData.cartArray. Scrolling to the end of that list fetches the next page from the answer's
 * next-page URL through loadMoreProducts, and loadMoreData keeps one page request in flight at a
 * time. The adapter calls addItem and removeItem, which change a row's quantity at once, send the
 * cart request, replace the shared cart on success and undo the change on error. Listeners that
 * touch views first check that the view still exists, since answers can arrive after it is gone.
 */
package com.torralor.fragment

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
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
import com.google.gson.Gson
import com.torralor.R
import com.torralor.activity.MainActivity
import com.torralor.adapter.SearchAdapter
import com.torralor.model.Cart
import com.torralor.model.products.Product
import com.torralor.utils.CommonData
import com.torralor.utils.Utils

import kotlinx.android.synthetic.main.fragment_search.*

import org.json.JSONObject

class SearchFragment : Fragment(), View.OnClickListener, SearchAdapter.UpdateProducts {

    private lateinit var sharedPreferences: SharedPreferences
    private val TAG = SearchFragment::class.java.simpleName
    private var root: View? = null
    var searchAdapter: SearchAdapter? = null
    /**
     * Next-page URL of the current result list; null when the last answer had no next page, which
     * stops the scroll listener from fetching.
     */
    var loadMoreUrl: String? = null
    private var apiDataReceived: Boolean = false
    /**
     * True while a page request from loadMoreProducts is in flight; the scroll listener sets it
     * and both of that method's listeners clear it.
     */
    var loadMoreData = false
    /**
     * One instance is kept for the fragment's life and each search swaps only its productData;
     * loadMoreProducts relies on that swap to notice a newer search.
     */
    var allProduct: Product? = Product()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated once and returned again on later calls, so the same view tree is reused when
        // the fragment's view is recreated.
        if (root == null)
            root = inflater.inflate(R.layout.fragment_search, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // !! throws if MainActivity has not set its bottom navigation view.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        // USER_ID and AUTH_ID read from this store become path segments of every request URL.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
        // entering the screen usually opens it.
        val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    ivClear.visibility = View.VISIBLE
                    // There is no delay between keystrokes: typing "shoe" sends one request for
                    // "sho" and one for "shoe", both may be in flight at once, and isStale sorts
                    // out which answer counts.
                    if (s.length > 2) {
                        lottieAnimation.visibility = View.GONE
                        tvSearchMsg.visibility = View.GONE
                        recyclerViewSearch.visibility = View.GONE
                        shimmerLayoutSearch.visibility = View.VISIBLE
                        // The query is the trimmed field text, so "sho " and "sho" produce the
                        // same request.
                        getSearchData(etSearch.text.toString().trim())
                    }
                } else {
                    // Emptying the field returns to the placeholder animation and message; one or
                    // two characters leave the current view as it is.
                    lottieAnimation.visibility = View.VISIBLE
                    tvSearchMsg.visibility = View.VISIBLE
                    recyclerViewSearch.visibility = View.GONE
                    shimmerLayoutSearch.visibility = View.GONE
                    ivClear.visibility = View.GONE
                }
            }
            override fun afterTextChanged(s: Editable?) { }
        })

        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // On the search key the keyboard is toggled again, which hides it if it is open;
                // returning false still lets the default action run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                }
                return false
            }

        })

        // The cast throws if the host activity is not MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activity as MainActivity).setBadge(true)
        }

        ivClear.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivClear -> {
                // Clearing the text fires onTextChanged with an empty value, which restores the
                // placeholder and hides this button.
                etSearch.text.clear()
            }
        }
    }

    private fun getSearchData(searchText: String) {

        // The path is search_product/USER_ID/AUTH_ID/query/10. A missing preference turns into the
        // text "null". Uri.encode escapes characters such as "/" and spaces so the query stays one
        // segment, e.g. "a b/c" becomes "a%20b%2Fc".
        val url =
                CommonData.baseUrl + "search_product/" +
                        sharedPreferences.getString("USER_ID", null).toString() + "/" +
                        sharedPreferences.getString("AUTH_ID", null).toString() + "/" +
                        Uri.encode(searchText) + "/" + 10

        // An answer to an earlier query is dropped once the field is emptied or holds a newer query
        fun isStale() = etSearch.text.length !in 1..2 && etSearch.text.toString().trim() != searchText

        val request = StringRequest(
                Request.Method.GET, url,
                Response.Listener<String> { response ->

                    if(recyclerViewSearch==null || isStale())
                        // Dropped when the view is gone or when isStale says so. With "shoes" in
                        // the field, an answer for "shoe" is ignored. With "sh" it is still shown,
                        // because one or two characters don't start a search of their own.
                        return@Listener

                    // A body that is not JSON or has no boolean "status" makes JSONObject throw
                    // inside the listener.
                    val jsonObject = JSONObject(response)
                    val status = jsonObject.getBoolean("status")

                    if (status) {
                        // The same body is read twice: by JSONObject for the key checks and by
                        // Gson for the typed fields.
                        val categories = Gson().fromJson(response, Product::class.java)

                        // The first key present wins, in the order All Products, Sub Category
                        // Based, Category Based. Each answer assigns a freshly parsed object here,
                        // which loadMoreProducts compares by identity. If none of the keys is
                        // present, the previous productData stays.
                        if (jsonObject.has("All Products")) {
                            allProduct!!.productData = categories.productData
                        } else if (jsonObject.has("Sub Category Based")) {
                            allProduct!!.productData = categories.subCategoryBased
                        } else if (jsonObject.has("Category Based")) {
                            allProduct!!.productData = categories.categoryBased
                        }

                        // Copies server cart quantities onto matching rows: a cart entry with
                        // proId 7 and cartQty 2 sets the first row with proId 7 to 2, and rows not
                        // in the cart keep the parsed value. productDataList!! throws if the
                        // answer has no list.
                        if (CommonData.cartArray != null) {
                            for (k in CommonData.cartArray!!.indices) {
                                val index = allProduct!!.productData!!.productDataList!!.indexOfFirst { it.proId == CommonData.cartArray!![k].proId }
                                if (index >= 0) {
                                    allProduct!!.productData!!.productDataList!![index].cartQuantity = CommonData.cartArray!![k].cartQty
                                }
                            }
                        }

                        lottieAnimation.visibility = View.GONE
                        tvSearchMsg.visibility = View.GONE
                        recyclerViewSearch.visibility = View.VISIBLE

                        // A new layout manager and adapter are made for each answer, so the list
                        // starts again from the top.
                        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

                        recyclerViewSearch.layoutManager = linearLayoutManager
                        searchAdapter = SearchAdapter(activity!!, allProduct!!, this)
                        recyclerViewSearch.adapter = searchAdapter

                        // An empty or missing next-page URL stores null, which stops paging.
                        if (allProduct!!.productData!!.nextPageUrl != null &&
                                allProduct!!.productData!!.nextPageUrl!!.isNotEmpty()) {

                            loadMoreUrl = allProduct!!.productData!!.nextPageUrl
                        } else {
                            loadMoreUrl = null
                        }

                        // Loads the next page once the list is scrolled to its end
                        recyclerViewSearch.clearOnScrollListeners()
                        // The listener captures this answer's layout manager; the clear before it
                        // keeps listeners from earlier answers from also firing.
                        recyclerViewSearch.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                super.onScrolled(recyclerView, dx, dy)

                                // Only downward scrolls can start paging.
                                if (dy > 0) {
                                    val visibleItemCount = linearLayoutManager.childCount
                                    val totalItemCount = linearLayoutManager.itemCount
                                    val pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition()

                                    // The end is reached when visible children plus the first
                                    // visible position cover the item count: 6 children from
                                    // position 14 of 20 items gives 20 >= 20.
                                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                                        val isNetworkAvailable = Utils().verifyAvailableNetwork(activity!!)
                                        if (isNetworkAvailable) {
                                            // loadMoreData is set before the call so later scroll
                                            // events don't request the same page again.
                                            if (!loadMoreUrl.isNullOrEmpty() && !loadMoreData) {
                                                loadMoreData = true
                                                loadMoreProducts()
                                            }
                                        } else {
                                            // Shown on each downward scroll event at the end of
                                            // the list while offline.
                                            Toast.makeText(activity!!, activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }
                        })
                    } else {
                        // A false status shows the placeholder instead of the list.
                        recyclerViewSearch.visibility = View.GONE
                        lottieAnimation.visibility = View.VISIBLE
                        tvSearchMsg.visibility = View.VISIBLE
                    }
                    // The loading shimmer is hidden whichever way the status went.
                    shimmerLayoutSearch.visibility = View.GONE
                },
                Response.ErrorListener { error ->
                    if(shimmerLayoutSearch==null || isStale())
                        return@ErrorListener

                    // Any failure left after Volley's retries shows the placeholder.
                    shimmerLayoutSearch.visibility = View.GONE
                    recyclerViewSearch.visibility = View.GONE
                    lottieAnimation.visibility = View.VISIBLE
                    tvSearchMsg.visibility = View.VISIBLE
                })

        // 10 s first timeout, 2 retries, multiplier 1. Volley adds timeout × multiplier on each
        // retry, so the attempts wait 10, 20 and 40 s.
        request.retryPolicy = DefaultRetryPolicy(10000, 2, 1f)
        // activity!! throws if the fragment is detached when the search is sent.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(request)
    }

    // Loads the next page of search results and appends it to the list, unless another search has replaced the list
    fun loadMoreProducts(){
        // Stays visible until either listener answers.
        progressBar.visibility = View.VISIBLE
        // The list this page belongs to. A later search replaces allProduct's productData, so the
        // identity check below then drops the page.
        val productData = allProduct!!.productData
        val request = StringRequest(Request.Method.GET, loadMoreUrl,
            Response.Listener<String> { response ->
                loadMoreData = false
                if (recyclerViewSearch == null) return@Listener
                val jsonObject = JSONObject(response)
                val status = jsonObject.getBoolean("status")

                if (status && allProduct!!.productData === productData) {
                    // Parsed twice: categories supplies the chosen section and newProducts
                    // receives it, using the same key order as a new search.
                    val categories = Gson().fromJson(response, Product::class.java)
                    val newProducts = Gson().fromJson(response, Product::class.java)

                    if (jsonObject.has("All Products")) {
                        newProducts.productData = categories.productData
                    } else if (jsonObject.has("Sub Category Based")) {
                        newProducts.productData = categories.subCategoryBased
                    } else if (jsonObject.has("Category Based")) {
                        newProducts.productData = categories.categoryBased
                    }

                    // Cart quantities are copied onto the new rows only; earlier rows keep theirs.
                    if (CommonData.cartArray != null) {
                        for (k in CommonData.cartArray!!.indices) {
                            val index = newProducts.productData!!.productDataList!!.indexOfFirst { it.proId == CommonData.cartArray!![k].proId }
                            if (index >= 0) {
                                newProducts.productData!!.productDataList!![index].cartQuantity = CommonData.cartArray!![k].cartQty
                            }
                        }
                    }

                    // Replaces the next-page URL; null at the last page stops further loads.
                    if (newProducts.productData!!.nextPageUrl != null && newProducts.productData!!.nextPageUrl!!.isNotEmpty()) {
                        loadMoreUrl = newProducts.productData!!.nextPageUrl
                    } else {
                        loadMoreUrl = null
                    }

                    // Appended into the list the adapter was built on, then the whole list is
                    // redrawn.
                    for (k in newProducts.productData!!.productDataList!!.indices) {
                        allProduct!!.productData!!.productDataList!!.add(newProducts.productData!!.productDataList!![k])
                    }

                    searchAdapter!!.notifyDataSetChanged()
                }
                // Also hidden when the status is false or the page was dropped.
                progressBar.visibility = View.GONE
            },
            Response.ErrorListener { error ->
                loadMoreData = false
                if (progressBar == null) return@ErrorListener
                // On failure loadMoreUrl is kept, so scrolling to the end again retries the same
                // page.
                progressBar.visibility = View.GONE
            })
        request.retryPolicy = DefaultRetryPolicy(10000, 2, 1f)
        VolleySingleton.getInstance(activity!!).addToRequestQueue(request)
    }

    /**
     * Raises the row's quantity before the server answers: 2 shows 3 at once and falls back to 2
     * if add_to_cart fails.
     */
    override fun addItem(position: Int) {

        allProduct!!.productData!!.productDataList!![position].cartQuantity = allProduct!!.productData!!.productDataList!![position].cartQuantity + 1
        searchAdapter!!.notifyItemChanged(position)

        val url =
                CommonData.baseUrl + "add_to_cart/" +
                        sharedPreferences.getString("USER_ID", null).toString() + "/" +
                        sharedPreferences.getString("AUTH_ID", null).toString() +
                        "/" + allProduct!!.productData!!.productDataList!![position].proId

        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->

                val cart = Gson().fromJson(response, Cart::class.java)
                // The server's cart list replaces the shared cart, which later searches copy
                // quantities from; the shown row quantity is not rewritten from it.
                CommonData.cartArray = cart.cartList

                // as? skips the badge update when the fragment is no longer attached to a
                // MainActivity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (activity as? MainActivity)?.setBadge(true)
                }

            },
            Response.ErrorListener { error ->
                if (recyclerViewSearch == null) return@ErrorListener
                // Undoes the early +1 at the same index; skipped when the view is gone.
                allProduct!!.productData!!.productDataList!![position].cartQuantity = allProduct!!.productData!!.productDataList!![position].cartQuantity - 1
                searchAdapter!!.notifyItemChanged(position)
            })

        // Same retry timing as the search request.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 2, 1f)

        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }

    /**
     * Works like addItem in reverse: the quantity drops at once, 2 to 1, and returns to 2 if
     * remove_from_cart fails.
     */
    override fun removeItem(position: Int) {
        allProduct!!.productData!!.productDataList!![position].cartQuantity = allProduct!!.productData!!.productDataList!![position].cartQuantity - 1
        searchAdapter!!.notifyItemChanged(position)

        val url = CommonData.baseUrl + "remove_from_cart/" +
                sharedPreferences.getString("USER_ID", null).toString() + "/" +
                sharedPreferences.getString("AUTH_ID", null).toString() +
                "/" + allProduct!!.productData!!.productDataList!![position].proId

        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->

                val cart = Gson().fromJson(response, Cart::class.java)
                // The shared cart is replaced by the server's list, as in addItem.
                CommonData.cartArray = cart.cartList

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (activity as? MainActivity)?.setBadge(true)
                }

            },
            Response.ErrorListener { error ->
                if (recyclerViewSearch == null) return@ErrorListener
                // Undoes the early −1; skipped when the view is gone.
                allProduct!!.productData!!.productDataList!![position].cartQuantity = allProduct!!.productData!!.productDataList!![position].cartQuantity + 1
                searchAdapter!!.notifyItemChanged(position)
            })

        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 2, 1f)

        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }
}
