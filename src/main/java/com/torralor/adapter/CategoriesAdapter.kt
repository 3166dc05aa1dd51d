/*
 * Shows each entry of a Category's categoryDataList as a row with a Glide-loaded image and a
 * title, and opens SubCategoryFragment for the tapped entry. RecyclerView calls onCreateViewHolder
 * to inflate custom_categories_layout, then onBindViewHolder fills each row by position from the
 * same list that getItemCount measures. A click hands the chosen entry to the new fragment as a
 * Parcelable under the key "data" and swaps that fragment into R.id.frameLayout on the back stack.
 * The context passed in must be a FragmentActivity for that navigation to work.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torralor.R
import com.torralor.fragment.SubCategoryFragment
import com.torralor.model.category.Category

class CategoriesAdapter(private var context: Context, private var category: Category) :
    RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once per inflated row so binding doesn't search the view tree
     * again; ivLogoPlaceholder sits with ivLogo and is shown or hidden according to the image load
     * result.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout     = view.findViewById(R.id.layout) as ConstraintLayout
        val ivLogo     = view.findViewById(R.id.ivLogo) as ImageView
        val ivLogoPlaceholder = view.findViewById(R.id.ivLogoPlaceholder) as ImageView
        val tvTitle    = view.findViewById(R.id.tvTitle) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.custom_categories_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so the adapter can be attached before any data has
        // arrived.
        return category?.categoryDataList?.size?:0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Both branches set a background because rows are recycled; only the first row gets
        // category_bg, and every later row gets the plain colorBG.
        when (position)
        {
            0 ->
            {
                holder.layout.setBackgroundResource(R.drawable.category_bg)
            }
            else ->
            {
                holder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBG))
            }
        }

        Glide.with(context)
            .load(category.categoryDataList!![position].catImageUrl)
            .placeholder(R.drawable.placeholder_bg)
            .listener(object : RequestListener<Drawable> {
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

            })
            .into(holder.ivLogo)

        holder.tvTitle.text = category.categoryDataList!![position].catName

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                val fragment = SubCategoryFragment()
                // Throws ClassCastException if the adapter was built with a context that isn't a
                // FragmentActivity.
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                // here we are setting data as Arguments
                val bundle = Bundle()

                bundle.putParcelable("data", category.categoryDataList!![position])

                // now set arguments
                fragment.setArguments(bundle)

                fragmentTransaction.replace(R.id.frameLayout, fragment)
                // Adding the replace to the back stack lets the back button return to this
                // category list.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
        })

    }

}
