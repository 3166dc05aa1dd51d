/*
 * Binds a list of products to RecyclerView rows showing image, price, struck-through MRP, discount
 * badge, title, brand, size and a cart stepper. Every row reads from the single shared Product,
 * indexing productData.productDataList by adapter position. Add and remove taps are passed to the
 * UpdateProducts callback, which is the HomeFragment given to the constructor. The adapter never
 * changes cartQuantity itself, so new counts appear only after the host updates the Product and
 * the rows are rebound.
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
import com.torralor.fragment.HomeFragment
import com.torralor.model.products.Product

class ProductsAdapter(
    private var context: Context,
    private var product: Product,
    homeFragment: HomeFragment
) :
    RecyclerView.Adapter<ProductsAdapter.ViewHolder>() {
    /**
     * Set once in init from the fragment, so HomeFragment has to implement UpdateProducts for this
     * class to compile.
     */
    private var updateProducts: UpdateProducts

    init {
        updateProducts= homeFragment
    }

    /**
     * Inflates one row without attaching it, because RecyclerView attaches the row to the parent
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.custom_products_layout, parent, false)
        )
    }

    /**
     * productData must be non-null or this throws; a null list yields zero rows.
     */
    override fun getItemCount(): Int {
        return product.productData!!.productDataList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Shows only the first entry of fullImage, so every listed product needs at least one
        // image URL.
        Glide.with(context)
            .load(product.productData!!.productDataList!!.get(position).fullImage!![0])
            .placeholder(R.drawable.placeholder_bg)
            .listener(object : RequestListener<Drawable> {
                // Reveals the logo placeholder over the failed image; returning false lets Glide
                // still apply its own failure handling.
                override fun onLoadFailed(
                    e: GlideException?, model: Any?,
                    target: Target<Drawable>, isFirstResource: Boolean
                ): Boolean {
                    holder.ivLogoPlaceholder.visibility = View.VISIBLE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable, model: Any?,
                    target: Target<Drawable>,
                    dataSource: DataSource, isFirstResource: Boolean
                ): Boolean {

                    // Hides the placeholder once the real image is ready; false lets Glide set the
                    // drawable into ivLogo itself.
                    holder.ivLogoPlaceholder.visibility = View.GONE
                    return false
                }
            })
            .into(holder.ivLogo)

        holder.tvPrice.text =
            "\u20b9" + product.productData!!.productDataList!!.get(position).proPrice

        if (product.productData!!.productDataList!!.get(position).proMrp?.isNotEmpty() == true) {
            holder.tvMrp.visibility = View.VISIBLE
            holder.tvMrp.text =
                "\u20b9" + product.productData!!.productDataList!!.get(position).proMrp
            // ORs the strike flag into the existing flags so other paint flags are kept.
            holder.tvMrp.paintFlags = holder.tvMrp.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        } else {
            holder.tvMrp.visibility = View.GONE
        }

        // A percentage discount is shown first; otherwise a flat saving, if any.
        if (product.productData!!.productDataList!!.get(position).proDisc?.isNotEmpty() == true) {
            // Example: proDisc "10" shows "10% OFF"; proDisc "0" with proDiscVal "50" shows "Save
            // ₹50". This block overrides the MRP visibility set just above.
            if (product.productData!!.productDataList!!.get(position).proDisc != "0") {

                holder.tvDiscount.visibility = View.VISIBLE
                holder.tvDiscount.text =
                    product.productData!!.productDataList!!.get(position).proDisc + "% OFF"

                holder.tvMrp.visibility = View.VISIBLE
            } else {
                // Only reached when proDisc is exactly "0"; an empty or "0" proDiscVal counts as
                // no discount.
                if (product.productData!!.productDataList!!.get(position).proDiscVal?.isNotEmpty() == true &&
                    product.productData!!.productDataList!!.get(position).proDiscVal != "0") {
                    holder.tvDiscount.visibility = View.VISIBLE
                    holder.tvDiscount.text =
                        "Save \u20b9" + product.productData!!.productDataList!!.get(position).proDiscVal

                    holder.tvMrp.visibility = View.VISIBLE
                } else {
                    // Hiding the MRP here means a row with an MRP but no discount shows only the
                    // selling price.
                    holder.tvDiscount.visibility = View.GONE
                    holder.tvMrp.visibility = View.GONE
                }

            }
        } else {
            // An empty or null proDisc hides the badge and the MRP without checking proDiscVal.
            holder.tvDiscount.visibility = View.GONE
            holder.tvMrp.visibility = View.GONE
        }

        holder.tvTitle.text = product.productData!!.productDataList!!.get(position).title
        holder.tvBrand.text = product.productData!!.productDataList!!.get(position).proComp
        holder.tvSize.text = product.productData!!.productDataList!!.get(position).proSize

        // The stock count decides between the cart controls and the out-of-stock label; zero or
        // negative means out of stock.
        if (product.productData!!.productDataList!!.get(position).quantity > 0) {

            holder.tvOutOfStock.visibility = View.GONE
            holder.layoutUpdate.visibility = View.VISIBLE

            // With items already in the cart the row shows the stepper and count; otherwise it
            // shows only the Add text.
            if (product.productData!!.productDataList!!.get(position).cartQuantity > 0) {
                holder.ivRemove.visibility = View.VISIBLE
                holder.tvCount.visibility = View.VISIBLE
                holder.tvCount.text =
                    product.productData!!.productDataList!!.get(position).cartQuantity.toString()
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

        // Listeners are replaced on every bind, so a recycled holder always reports the position
        // it was last bound to.
        holder.tvAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Adding is allowed only while the cart holds fewer than the stock; e.g. quantity
                // 3 and cartQuantity 3 shows the toast instead.
                if(product.productData!!.productDataList!!.get(position).cartQuantity
                    < product.productData!!.productDataList!!.get(position).quantity){
                    updateProducts.addItem(position)
                } else{
                    Toast.makeText(
                        context,
                        "You can't add more then ${
                            product.productData!!.productDataList!!.get(position).quantity
                        } ${
                            product.productData!!.productDataList!!.get(position).title
                        } in a cart.", Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })

        // Same stock check as the Add text, for the plus icon of the stepper.
        holder.ivAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(product.productData!!.productDataList!!.get(position).cartQuantity
                    < product.productData!!.productDataList!!.get(position).quantity){
                    updateProducts.addItem(position)
                } else{
                    Toast.makeText(
                        context,
                        "You can't add more then ${
                            product.productData!!.productDataList!!.get(position).quantity
                        } ${
                            product.productData!!.productDataList!!.get(position).title
                        } in a cart.", Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })

        // Removal has no check here; any floor on the count is left to removeItem.
        holder.ivRemove.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                updateProducts.removeItem(position)
            }
        })
    }

    /**
     * Implemented by the host, which receives the row position and must apply the cart change and
     * refresh the list.
     */
    interface UpdateProducts {
        fun addItem(position: Int)
        fun removeItem(position: Int)
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding does no view searches.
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
