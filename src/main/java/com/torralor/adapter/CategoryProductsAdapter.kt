/*
 * Shows a grid or list of product cards for one sub-category, reading every row from
 * categoryProducts.subCategory.categoryProductsData each time a row is bound. Each card loads its
 * first image with Glide, shows the price, and shows either an MRP-and-discount pair or neither.
 * It also shows either cart controls or an out-of-stock label, depending on stock. Add and remove
 * taps never change counts here; they pass the row position to the fragment through
 * UpdateProducts. The displayed cartQuantity therefore changes only when that row is bound again.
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
import com.torralor.fragment.CategoryProductsFragment
import com.torralor.model.categoryproducts.CategoryProducts
import com.torralor.model.categoryproducts.CategoryProductsData

/**
 * The fragment argument is stored as UpdateProducts, so CategoryProductsFragment must implement
 * that interface for this to compile.
 */
class CategoryProductsAdapter(context: Context, categoryProducts: CategoryProducts, categoryProductsFragment: CategoryProductsFragment) : RecyclerView.Adapter<CategoryProductsAdapter.ViewHolder>() {

    private var context = context
    /**
     * Declared nullable, but every read uses !!, so a null value or a null subCategory throws as
     * soon as the list is counted or bound.
     */
    private var categoryProducts : CategoryProducts? = categoryProducts
    private var updateProducts : UpdateProducts = categoryProductsFragment



    /**
     * Looks up each child view once per inflated row, so binds only assign values; every id must
     * exist in custom_products_layout or construction throws.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        val ivLogo : ImageView = itemView.findViewById(R.id.ivLogo)
        val ivLogoPlaceholder : ImageView = itemView.findViewById(R.id.ivLogoPlaceholder)

        val tvDiscount : TextView = itemView.findViewById(R.id.tvDiscount)
        val tvPrice : TextView = itemView.findViewById(R.id.tvPrice)
        val tvMrp : TextView = itemView.findViewById(R.id.tvMrp)
        val tvTitle : TextView = itemView.findViewById(R.id.tvTitle)
        val tvBrand : TextView = itemView.findViewById(R.id.tvBrand)
        val tvSize : TextView = itemView.findViewById(R.id.tvSize)

        val tvAdd: TextView = itemView.findViewById(R.id.tvAdd)

        val ivRemove: ImageView = itemView.findViewById(R.id.ivRemove)
        val tvCount: TextView = itemView.findViewById(R.id.tvCount)
        val ivAdd: ImageView = itemView.findViewById(R.id.ivAdd)
        val layoutUpdate: ConstraintLayout = itemView.findViewById(R.id.layoutUpdate)
        val tvOutOfStock: TextView = itemView.findViewById(R.id.tvOutOfStock)

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View

        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        view = LayoutInflater.from(context).inflate(R.layout.custom_products_layout, parent, false)

        return ViewHolder(view)

    }

    override fun getItemCount(): Int {
        // A null product list yields zero rows rather than an exception, but subCategory itself
        // must still be non-null.
        return if(categoryProducts!!.subCategory!!.categoryProductsData == null) 0
        else categoryProducts!!.subCategory!!.categoryProductsData!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Uses only the first entry of fullImage, so each product is expected to carry at least
        // one image URL.
        Glide.with(context)
            .load(categoryProducts!!.subCategory!!.categoryProductsData!![position].fullImage!![0])
            .placeholder(R.drawable.placeholder_bg)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false leaves Glide's normal failure handling in place; the
                    // separate placeholder view is simply made visible over it.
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
                    // Hides the placeholder view once an image is ready, and false lets Glide
                    // still set the drawable into ivLogo.
                    holder.ivLogoPlaceholder.visibility = View.GONE
                    return false
                }
            })
            .into(holder.ivLogo)

        holder.tvPrice.text = "₹" + categoryProducts!!.subCategory!!.categoryProductsData!![position].proPrice

        // A null or empty MRP hides the struck-through price; or-ing the flag keeps the TextView's
        // other paint flags.
        if(categoryProducts!!.subCategory!!.categoryProductsData!![position].proMrp.isNullOrEmpty()){
            holder.tvMrp.visibility = View.GONE
        } else {
            holder.tvMrp.visibility = View.VISIBLE
            holder.tvMrp.text = "₹" + categoryProducts!!.subCategory!!.categoryProductsData!![position].proMrp
            holder.tvMrp.paintFlags = holder.tvMrp.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }


        // This block can override the MRP visibility set just above, so the MRP shows only when a
        // discount is shown too. For example, MRP "120" with proDisc "0" and an empty proDiscVal
        // hides both views.
        if(categoryProducts!!.subCategory!!.categoryProductsData!![position].proDisc.isNullOrEmpty()){
            holder.tvDiscount.visibility = View.GONE
            holder.tvMrp.visibility = View.GONE
        } else {

            // A plain string comparison: only exactly "0" falls through to the amount check, so
            // "10" gives "10% OFF".
            if(categoryProducts!!.subCategory!!.categoryProductsData!![position].proDisc != "0"){
                holder.tvDiscount.visibility = View.VISIBLE
                holder.tvDiscount.text = categoryProducts!!.subCategory!!.categoryProductsData!![position].proDisc + "% OFF"
                holder.tvMrp.visibility = View.VISIBLE
            } else {
                // Falls back to a rupee saving: proDisc "0" with proDiscVal "15" shows "Save ₹15";
                // a null, empty or "0" value hides both views.
                if(!categoryProducts!!.subCategory!!.categoryProductsData!![position].proDiscVal.isNullOrEmpty() && categoryProducts!!.subCategory!!.categoryProductsData!![position].proDiscVal != "0"){
                    holder.tvDiscount.visibility = View.VISIBLE
                    holder.tvDiscount.text = "Save ₹" + categoryProducts!!.subCategory!!.categoryProductsData!![position].proDiscVal
                    holder.tvMrp.visibility = View.VISIBLE
                } else {
                    holder.tvDiscount.visibility = View.GONE
                    holder.tvMrp.visibility = View.GONE
                }
            }
        }

        holder.tvTitle.text = categoryProducts!!.subCategory!!.categoryProductsData!![position].title

        holder.tvBrand.text = categoryProducts!!.subCategory!!.categoryProductsData!![position].proComp

        holder.tvSize.text = categoryProducts!!.subCategory!!.categoryProductsData!![position].proSize

        // quantity is the available stock; at zero the whole cart control area is swapped for the
        // out-of-stock label.
        if(categoryProducts!!.subCategory!!.categoryProductsData!![position].quantity > 0){
            holder.tvOutOfStock.visibility = View.GONE
            holder.layoutUpdate.visibility = View.VISIBLE

            // With items already in the cart the row shows the minus, count and plus stepper;
            // otherwise it shows only the Add label.
            if(categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity > 0) {
                holder.ivRemove.visibility = View.VISIBLE
                holder.tvCount.visibility = View.VISIBLE
                holder.tvCount.text =
                    categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity.toString()
                holder.ivAdd.visibility = View.VISIBLE
                holder.tvAdd.visibility = View.GONE
            } else {
                holder.ivRemove.visibility = View.GONE
                holder.tvCount.visibility = View.GONE
                holder.ivAdd.visibility = View.GONE
                holder.tvAdd.visibility = View.VISIBLE

            }
        } else{
            holder.layoutUpdate.visibility = View.GONE
            holder.tvOutOfStock.visibility = View.VISIBLE

        }

        // Listeners are replaced on every bind and capture this bind's position. Adding is refused
        // once cartQuantity reaches stock, e.g. stock 3 with 3 in the cart shows the toast.
        holder.tvAdd.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if(categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity < categoryProducts!!.subCategory!!.categoryProductsData!![position].quantity){
                    updateProducts.addItem(position)
                } else {
                    Toast.makeText(context, "You can't add more then "+categoryProducts!!.subCategory!!.categoryProductsData!![position].quantity + " "+categoryProducts!!.subCategory!!.categoryProductsData!![position].title+" in a cart.", Toast.LENGTH_SHORT).show()
                }

            }

        })


        // Repeats the same stock limit as the Add label, because both controls add one item.
        holder.ivAdd.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if(categoryProducts!!.subCategory!!.categoryProductsData!![position].cartQuantity < categoryProducts!!.subCategory!!.categoryProductsData!![position].quantity){
                    updateProducts.addItem(position)
                } else {
                    Toast.makeText(context, "You can't add more then "+categoryProducts!!.subCategory!!.categoryProductsData!![position].quantity + " "+categoryProducts!!.subCategory!!.categoryProductsData!![position].title+" in a cart.", Toast.LENGTH_SHORT).show()
                }
            }
        })

        holder.ivRemove.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // No lower bound is checked here; the minus button is visible only while
                // cartQuantity is above zero.
                updateProducts.removeItem(position)
            }

        })
    }

    /**
     * Lets the hosting fragment apply the cart change for the product at the given adapter
     * position.
     */
    interface UpdateProducts{
        fun addItem(position: Int)
        fun removeItem(position: Int)
    }

}
