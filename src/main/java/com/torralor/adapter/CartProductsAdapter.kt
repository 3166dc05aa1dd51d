/*
 * Binds each product in a cart's product list to one row of a RecyclerView. Each row shows the
 * image, price, MRP, discount, line total, saving and quantity controls that depend on stock. The
 * adapter keeps the CartProduct it was built with and reads cartProductDataList by position on
 * every bind, but it never changes that list itself. Add and remove taps go to the fragment
 * through UpdateProducts with the bound position, so a row changes only after the fragment updates
 * the data and the row is bound again.
 */
package com.torralor.adapter

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torralor.R
import com.torralor.fragment.CartFragment
import com.torralor.model.cart.CartProduct
import com.torralor.model.cart.CartProductData

import android.graphics.drawable.Drawable

import java.math.BigDecimal
import java.math.RoundingMode

class CartProductsAdapter(private var context: Context, cartProduct: CartProduct, cartFragment: CartFragment) : RecyclerView.Adapter<CartProductsAdapter.ViewHolder>() {

    /**
     * Nullable, but init always sets it from a non-null argument, which is why the rest of the
     * class reads it with !!.
     */
    private var cartProduct: CartProduct? = null
    /**
     * Receives add and remove taps; all quantity changes happen on the other side of this
     * interface.
     */
    private var updateProducts: UpdateProducts

    init {
        this.cartProduct = cartProduct
        // The fragment is stored as an UpdateProducts, so CartFragment has to implement that
        // interface.
        this.updateProducts = cartFragment
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartProductsAdapter.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val mView = LayoutInflater.from(context).inflate(R.layout.custom_products_layout, parent, false)
        return ViewHolder(mView)
    }

    override fun getItemCount(): Int {
        // A null product list gives zero rows, so onBindViewHolder never runs against it.
        return if (cartProduct!!.cartProductDataList == null) {
            0
        } else {
            cartProduct!!.cartProductDataList!!.size
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Loads only the first entry of fullImage, so each product needs a non-null fullImage with
        // at least one entry.
        Glide.with(context).load(cartProduct!!.cartProductDataList!![position].fullImage!![0]).placeholder(R.drawable.placeholder_bg).listener(object : RequestListener<Drawable> {

            // Shows a separate placeholder image over a failed load; returning false lets Glide go
            // on with its normal failure handling.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                holder.ivLogoPlaceholder.visibility = View.VISIBLE
                return false
            }

            // Hides that placeholder once the image arrives; returning false lets Glide still set
            // the drawable into ivLogo.
            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                holder.ivLogoPlaceholder.visibility = View.GONE
                return false
            }
        }).into(holder.ivLogo)
        // The price is shown exactly as the proPrice string, with only the rupee sign added in
        // front.
        holder.tvPrice.text = "\u20b9" + cartProduct!!.cartProductDataList!![position].proPrice

        // quantity is the stock count here; zero stock swaps the quantity controls for the
        // out-of-stock label. The block further down sets these views again and also shows the
        // remove label.
        if (cartProduct!!.cartProductDataList!![position].quantity == 0) {
            holder.layoutUpdate.visibility = View.GONE
            holder.tvOutOfStock.visibility = View.VISIBLE
        } else {
            holder.tvOutOfStock.visibility = View.GONE
            holder.layoutUpdate.visibility = View.VISIBLE
        }

        if (!TextUtils.isEmpty(cartProduct!!.cartProductDataList!![position].proMrp)) {
            holder.tvMrp.visibility = View.VISIBLE

            holder.tvMrp.text = "\u20b9" + cartProduct!!.cartProductDataList!![position].proMrp
            // OR-ing the flag keeps the view's existing paint flags and adds strike-through on top
            // of them.
            holder.tvMrp.paintFlags = holder.tvMrp.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            holder.tvMrp.visibility = View.GONE
        }

        // A percent discount takes priority over a flat one. For example, proDisc "10" shows "10%
        // OFF", while proDisc "0" with proDiscVal "50" shows "₹50 OFF". This block sets tvMrp
        // visibility again, showing it with a discount only when there is an MRP.
        if (!TextUtils.isEmpty(cartProduct!!.cartProductDataList!![position].proDisc)) {
            // proDisc is compared as text, so only the exact string "0" falls through to the
            // flat-amount branch.
            if (cartProduct!!.cartProductDataList!![position].proDisc != "0") {
                holder.tvDiscount.visibility = View.VISIBLE
                holder.tvDiscount.text = cartProduct!!.cartProductDataList!![position].proDisc + "% OFF"
                holder.tvMrp.visibility = if (TextUtils.isEmpty(cartProduct!!.cartProductDataList!![position].proMrp)) View.GONE else View.VISIBLE
            } else if (!TextUtils.isEmpty(cartProduct!!.cartProductDataList!![position].proDiscVal) && cartProduct!!.cartProductDataList!![position].proDiscVal != "0") {
                holder.tvDiscount.visibility = View.VISIBLE
                holder.tvDiscount.text = "\u20b9" + cartProduct!!.cartProductDataList!![position].proDiscVal + " OFF"
                holder.tvMrp.visibility = if (TextUtils.isEmpty(cartProduct!!.cartProductDataList!![position].proMrp)) View.GONE else View.VISIBLE
            } else {
                // With neither kind of discount, the MRP is hidden even if one was set above.
                holder.tvDiscount.visibility = View.GONE
                holder.tvMrp.visibility = View.GONE
            }
        } else {
            holder.tvDiscount.visibility = View.GONE
            holder.tvMrp.visibility = View.GONE
        }

        holder.tvTitle.text = cartProduct!!.cartProductDataList!![position].title
        holder.tvBrand.text = cartProduct!!.cartProductDataList!![position].proComp
        holder.tvSize.text = cartProduct!!.cartProductDataList!![position].proSize

        // tvTotal is made visible on every bind.
        holder.tvTotal.visibility = View.VISIBLE
        // proPrice and cartQty are multiplied as Doubles and rounded to 2 decimals, so "99.5" with
        // a cartQty of 2 shows "₹199.0". A null or non-numeric proPrice throws.
        holder.tvTotal.text = "\u20b9" + BigDecimal((cartProduct!!.cartProductDataList!![position].proPrice!!.toDouble() * cartProduct!!.cartProductDataList!![position].cartQty.toDouble()).toString()).setScale(2, RoundingMode.HALF_UP).toDouble()

        // An item without an MRP shows no saving; otherwise proMrp must parse as a number here.
        if (!TextUtils.isEmpty(cartProduct!!.cartProductDataList!![position].proMrp) && (cartProduct!!.cartProductDataList!![position].proMrp!!.toDouble() - cartProduct!!.cartProductDataList!![position].proPrice!!.toDouble()) * cartProduct!!.cartProductDataList!![position].cartQty.toDouble() != 0.0) {
            // Example: proMrp "120", proPrice "100" and cartQty 3 give (120 − 100) × 3 = 60.0,
            // shown as "Save ₹60.0".
            holder.tvSaving.visibility = View.VISIBLE

            holder.tvSaving.text = "Save \u20b9" + BigDecimal(((cartProduct!!.cartProductDataList!![position].proMrp!!.toDouble() - cartProduct!!.cartProductDataList!![position].proPrice!!.toDouble()) * cartProduct!!.cartProductDataList!![position].cartQty.toDouble()).toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
        } else {
            holder.tvSaving.visibility = View.GONE
        }

        // Re-applies the stock-based controls and is the last block to set them. In-stock rows
        // hide the remove label, and out-of-stock rows show it along with the out-of-stock label.
        if (cartProduct!!.cartProductDataList!![position].quantity > 0) {
            holder.tvOutOfStock.visibility = View.GONE
            holder.tvRemoveFromCart.visibility = View.GONE
            holder.layoutUpdate.visibility = View.VISIBLE
            // An item with a cart quantity of zero shows the plain add label in place of the
            // minus/count/plus stepper.
            if (cartProduct!!.cartProductDataList!![position].cartQty > 0) {
                holder.ivRemove.visibility = View.VISIBLE
                holder.tvCount.visibility = View.VISIBLE
                // Concatenating with an empty string turns the Int count into text for the
                // TextView.
                holder.tvCount.text = "" + cartProduct!!.cartProductDataList!![position].cartQty
                holder.ivAdd.visibility = View.VISIBLE
                holder.tvAdd.visibility = View.GONE
            } else {
                holder.ivRemove.visibility = View.GONE
                holder.tvCount.visibility = View.GONE
                holder.ivAdd.visibility = View.GONE
                holder.tvAdd.visibility = View.VISIBLE
            }
        } else {
            holder.layoutUpdate.visibility = View.GONE
            holder.tvOutOfStock.visibility = View.VISIBLE
            holder.tvRemoveFromCart.visibility = View.VISIBLE
        }


        // The add label and the plus icon run the same stock check, so both entry points enforce
        // the same limit.
        holder.tvAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Adding is allowed only while cartQty is below the stock quantity. position
                // is fixed at bind time, so the item must be re-bound after the list changes.
                if (cartProduct!!.cartProductDataList!![position].cartQty < cartProduct!!.cartProductDataList!![position].quantity) {
                    updateProducts.addItem(position)
                } else {
                    // Example: with quantity 5 and cartQty 5 the check fails, and the toast
                    // reports the limit of 5 for that title.
                    Toast.makeText(context, "You can't add more then " + cartProduct!!.cartProductDataList!![position].quantity + " " + cartProduct!!.cartProductDataList!![position].title + " in a cart.", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Same check as the add label: cartQty must be below quantity before addItem is called.
        holder.ivAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (cartProduct!!.cartProductDataList!![position].cartQty < cartProduct!!.cartProductDataList!![position].quantity) {
                    updateProducts.addItem(position)
                } else {
                    Toast.makeText(context, "You can't add more then " + cartProduct!!.cartProductDataList!![position].quantity + " " + cartProduct!!.cartProductDataList!![position].title + " in a cart.", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // No lower bound is checked here. The minus icon is visible only while cartQty > 0, and
        // removeItem decides what happens at 1.
        holder.ivRemove.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateProducts.removeItem(position)
            }
        })
    }

    /**
     * Holds the row's views, looked up once when the row is inflated and reused on every later
     * bind of that row.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView
        val ivLogoPlaceholder: ImageView
        val tvDiscount: TextView
        val tvPrice: TextView
        val tvMrp: TextView
        val tvTotal: TextView
        val tvSaving: TextView
        val tvTitle: TextView
        val tvBrand: TextView
        val tvSize: TextView
        val tvAdd: TextView
        val ivRemove: ImageView
        val tvCount: TextView
        val ivAdd: ImageView
        /**
         * Groups the stepper controls, so hiding it hides the add label, minus, count and plus
         * together.
         */
        val layoutUpdate: ConstraintLayout
        val tvOutOfStock: TextView
        val tvRemoveFromCart: TextView

        init {
            ivLogo = view.findViewById(R.id.ivLogo)
            ivLogoPlaceholder = view.findViewById(R.id.ivLogoPlaceholder)
            tvDiscount = view.findViewById(R.id.tvDiscount)
            tvPrice = view.findViewById(R.id.tvPrice)
            tvMrp = view.findViewById(R.id.tvMrp)
            tvTotal = view.findViewById(R.id.tvTotal)
            tvSaving = view.findViewById(R.id.tvSaving)
            tvTitle = view.findViewById(R.id.tvTitle)
            tvBrand = view.findViewById(R.id.tvBrand)
            tvSize = view.findViewById(R.id.tvSize)
            tvAdd = view.findViewById(R.id.tvAdd)
            ivRemove = view.findViewById(R.id.ivRemove)
            tvCount = view.findViewById(R.id.tvCount)
            ivAdd = view.findViewById(R.id.ivAdd)
            layoutUpdate = view.findViewById(R.id.layoutUpdate)
            tvOutOfStock = view.findViewById(R.id.tvOutOfStock)
            tvRemoveFromCart = view.findViewById(R.id.tvRemoveFromCart)

        }
    }

    /**
     * Implemented by the cart fragment; position is the adapter position captured when the tapped
     * row was bound.
     */
    interface UpdateProducts {
        fun addItem(position: Int)

        fun removeItem(position: Int)
    }
}
