/*
 * Binds each entry of the sub-category's data list to a row with an image and a name, and opens a
 * product listing for an entry when its row is tapped. getItemCount takes the row count from the
 * list size, so RecyclerView only asks onBindViewHolder for positions inside that list, and every
 * bind reads the same list by position. Glide loads the image asynchronously, and a request
 * listener shows or hides a separate overlay placeholder view once the load settles. A tap
 * replaces the activity's frame container with a CategoryProductsFragment that receives the tapped
 * entry as a parcelable under "data".
 */
package com.torralor.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torralor.R
import com.torralor.fragment.CategoryProductsFragment
import com.torralor.model.subcategory.SubCategory

/**
 * The context must be a FragmentActivity, because the click handler casts it to one to reach the
 * fragment manager.
 */
class SubCategoriesAdapter(private var context: Context, private var subCategory: SubCategory) :
    RecyclerView.Adapter<SubCategoriesAdapter.ViewHolder>() {

    /**
     * Looks up the three child views once per inflated row, so later binds of a recycled row reuse
     * them without searching the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val ivLogoPlaceholder: ImageView = view.findViewById(R.id.ivLogoPlaceholder)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context).load(subCategory.subCategoryDataList!![position].fullImage)
            .placeholder(R.drawable.placeholder_bg).listener(object : RequestListener<Drawable> {
                // Returning false leaves Glide's normal handling of the target in place; this
                // callback only adds the overlay's visibility change.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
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
                    holder.ivLogoPlaceholder.visibility = View.GONE
                    return false
                }

            }).into(holder.ivLogo)
        holder.tvTitle.text = subCategory.subCategoryDataList!![position].subCatName

        // position is captured when the row is bound, so a tap opens the entry this row was last
        // bound to.
        holder.itemView.setOnClickListener {
            val fragment: Fragment = CategoryProductsFragment()
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()
            val bundle = Bundle()
            bundle.putParcelable("data", subCategory.subCategoryDataList!![position])
            fragment.arguments = bundle
            // addToBackStack lets Back return from the product list to this sub-category list.
            transaction.replace(R.id.frameLayout, fragment).addToBackStack(null).commit()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutView =
            LayoutInflater.from(context).inflate(R.layout.custom_sub_categories_layout, parent, false)
        return ViewHolder(layoutView)
    }

    override fun getItemCount(): Int {

        return subCategory.subCategoryDataList?.size ?: 0
    }
}
