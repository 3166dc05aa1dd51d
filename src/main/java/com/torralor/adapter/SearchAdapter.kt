/*
 * Fills a RecyclerView with one custom_products_layout row per entry in a product's
 * productDataList. Each row shows the image, price, struck-through MRP, discount badge, title,
 * brand and size, plus either cart controls or an out-of-stock label. onCreateViewHolder inflates
 * a row and ViewHolder caches its views; onBindViewHolder then fills those views from the list
 * entry at that position. The adapter keeps no cart state: add and remove taps pass only the row
 * position to the UpdateProducts receiver, and counts come from the entry's fields when the row is
 * bound.
 */
package com.torralor.adapter

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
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
import com.torralor.fragment.SearchFragment
import com.torralor.model.products.Product

/**
 * The fragment passed in is stored as the UpdateProducts receiver, so SearchFragment must
 * implement that interface for this constructor to compile.
 */
class SearchAdapter(
    context: Context,
    product: Product,
    searchFragment: SearchFragment
) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    private var context: Context = context
    /**
     * Declared nullable, but every member reads it through !!, so both product and its productData
     * must be set before the list is counted or bound.
     */
    private var product: Product? = product
    /**
     * Add and remove taps are handed to the fragment.
     */
    private var updateProducts: UpdateProducts = searchFragment

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_products_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null productDataList gives zero rows instead of throwing; an empty list also gives
        // zero.
        return if (product!!.productData!!.productDataList == null) 0 else product!!.productData!!.productDataList!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only the first fullImage entry is loaded, so fullImage must be non-null with at least
        // one element for any bound row. placeholder_bg shows while loading.
        Glide.with(context).load(product!!.productData!!.productDataList!![position].fullImage!![0])
            .placeholder(R.drawable.placeholder_bg)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false leaves Glide's own failure handling in place; the extra logo
                    // placeholder is just shown on top.
                    holder.ivLogoPlaceholder.visibility = View.VISIBLE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Hidden on success because a recycled holder may still show the placeholder
                    // from an earlier failed load.
                    holder.ivLogoPlaceholder.visibility = View.GONE
                    return false
                }
            }).into(holder.ivLogo)

        // The price string is shown as is, so proPrice "120" becomes "₹120".
        holder.tvPrice.text = "₹" + product!!.productData!!.productDataList!![position].proPrice
        if (!product!!.productData!!.productDataList!![position].proMrp.isNullOrEmpty()) {
            holder.tvMrp.visibility = View.VISIBLE
            holder.tvMrp.text = "₹" + product!!.productData!!.productDataList!![position].proMrp
            // The strike-through flag is OR-ed onto the existing paint flags and never removed, so
            // every MRP this adapter shows is struck through.
            holder.tvMrp.paintFlags = holder.tvMrp.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            holder.tvMrp.visibility = View.GONE
        }
        // The discount block decides tvMrp's final visibility, overriding the MRP check above. A
        // percent wins over a flat amount: proDisc "15" shows "15% OFF"; proDisc "0" with
        // proDiscVal "50" shows "Save ₹50"; both "0", or no flat amount, hides the badge and MRP.
        if (!product!!.productData!!.productDataList!![position].proDisc.isNullOrEmpty()) {
            if (product!!.productData!!.productDataList!![position].proDisc != "0") {
                holder.tvDiscount.visibility = View.VISIBLE
                holder.tvDiscount.text = "${product!!.productData!!.productDataList!![position].proDisc}% OFF"
                holder.tvMrp.visibility = View.VISIBLE
            } else if (!product!!.productData!!.productDataList!![position].proDiscVal.isNullOrEmpty() && product!!.productData!!.productDataList!![position].proDiscVal != "0") {
                holder.tvDiscount.visibility = View.VISIBLE
                holder.tvDiscount.text = "Save ₹${product!!.productData!!.productDataList!![position].proDiscVal}"
                holder.tvMrp.visibility = View.VISIBLE
            } else {
                holder.tvDiscount.visibility = View.GONE
                holder.tvMrp.visibility = View.GONE
            }
        } else {
            holder.tvDiscount.visibility = View.GONE
            holder.tvMrp.visibility = View.GONE
        }
        holder.tvTitle.text = product!!.productData!!.productDataList!![position].title
        holder.tvBrand.text = product!!.productData!!.productDataList!![position].proComp
        holder.tvSize.text = product!!.productData!!.productDataList!![position].proSize

        // Both branches set every affected view's visibility, because a recycled holder keeps
        // whatever state the previous row left on it.
        if (product!!.productData!!.productDataList!![position].quantity > 0) {
            holder.tvOutOfStock.visibility = View.GONE
            holder.layoutUpdate.visibility = View.VISIBLE
            // With cartQuantity 2 the row shows remove, "2" and add. With 0 it shows only the
            // tvAdd button.
            if (product!!.productData!!.productDataList!![position].cartQuantity > 0) {
                holder.ivRemove.visibility = View.VISIBLE
                holder.tvCount.visibility = View.VISIBLE
                holder.tvCount.text = "" + product!!.productData!!.productDataList!![position].cartQuantity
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
        }
        // The stock limit is read when the tap happens, not when the row was bound. With quantity
        // 3 and cartQuantity 3, the tap shows the toast and addItem is not called. position is the
        // value captured at bind time.
        holder.tvAdd.setOnClickListener {
            if (product!!.productData!!.productDataList!![position].cartQuantity < product!!.productData!!.productDataList!![position].quantity) {
                updateProducts.addItem(position)
            } else {
                Toast.makeText(context, "You can't add more then ${product!!.productData!!.productDataList!![position].quantity} ${product!!.productData!!.productDataList!![position].title} in a cart.", Toast.LENGTH_SHORT).show()
            }
        }
        // This applies the same limit as tvAdd to the plus button of the count stepper.
        holder.ivAdd.setOnClickListener {
            if (product!!.productData!!.productDataList!![position].cartQuantity < product!!.productData!!.productDataList!![position].quantity) {
                updateProducts.addItem(position)
            } else {
                Toast.makeText(context, "You can't add more then ${product!!.productData!!.productDataList!![position].quantity} ${product!!.productData!!.productDataList!![position].title} in a cart.", Toast.LENGTH_SHORT).show()
            }
        }
        // No count check is made here; ivRemove is only visible when cartQuantity is above zero.
        holder.ivRemove.setOnClickListener {
            updateProducts.removeItem(position)
        }
    }


    /**
     * Receives cart changes as adapter positions of the tapped row, so the implementer indexes
     * into the same productDataList.
     */
    interface UpdateProducts {
        fun addItem(position: Int)
        fun removeItem(position: Int)
    }

    /**
     * Each view is looked up once per inflated row and reused on later binds. Every id must exist
     * in custom_products_layout, because the non-null property types reject a missing view.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val ivLogoPlaceholder: ImageView = view.findViewById(R.id.ivLogoPlaceholder)
        val tvDiscount: TextView = view.findViewById(R.id.tvDiscount)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
        val tvMrp: TextView = view.findViewById(R.id.tvMrp)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvBrand: TextView = view.findViewById(R.id.tvBrand)
        val tvSize: TextView = view.findViewById(R.id.tvSize)
        val tvAdd: TextView = view.findViewById(R.id.tvAdd)
        val ivRemove: ImageView = view.findViewById(R.id.ivRemove)
        val tvCount: TextView = view.findViewById(R.id.tvCount)
        val ivAdd: ImageView = view.findViewById(R.id.ivAdd)
        val layoutUpdate: ConstraintLayout = view.findViewById(R.id.layoutUpdate)
        val tvOutOfStock: TextView = view.findViewById(R.id.tvOutOfStock)
    }
}
