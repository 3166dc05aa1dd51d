/*
 * Shows an order-confirmation screen with the amount saved and, once its Lottie animation ends,
 * moves on to that order's details. It reads orderId and saving from the fragment arguments and
 * shows the saving lines only when the amount is positive. When the animation ends, it sets the
 * shared goBackToHome flag on OrderDetailsFragment. It then swaps the content frame to a details
 * fragment that carries the order id.
 */
package com.torralor.fragment

import android.animation.Animator
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.torralor.R
import com.torralor.activity.MainActivity.Companion.bottomNavView
import com.torralor.fragment.OrderDetailsFragment.Companion.goBackToHome

class OrderSuccessFragment : Fragment() {
    private val TAG = CategoryProductsFragment::class.java.simpleName
    private var root: View? = null
    private var sharedPreferences: SharedPreferences? = null
    private var orderId=0
    private var saving=0.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is cached in root, so a later onCreateView returns the same view
        // instead of inflating a new one.
        if(root==null){
            root=inflater.inflate(R.layout.fragment_order_success, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bottomNavView!!.visibility= View.GONE
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // The caller must set arguments, or the !! throws. A missing key falls back to Bundle's
        // defaults of 0 and 0.0, and a saving of 0.0 hides both saving views.
        orderId=arguments!!.getInt("orderId")
        saving=arguments!!.getDouble("saving")
        if(saving>0){
            requireView().findViewById<TextView>(R.id.tvSavingText).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvSaving).visibility=View.VISIBLE
            // The Double is printed as is, so a saving of 25.0 shows as ₹25.0.
            requireView().findViewById<TextView>(R.id.tvSaving).text="\u20B9$saving"
        }else{
            requireView().findViewById<TextView>(R.id.tvSavingText).visibility=View.GONE
            requireView().findViewById<TextView>(R.id.tvSaving).visibility=View.GONE
        }
        requireView().findViewById<LottieAnimationView>(R.id.lottieAnimation).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {

            }
            override fun onAnimationEnd(animation: Animator?) {

                // The flag is set on the companion before the transaction is built and committed.
                goBackToHome=true
                val fragment=OrderDetailsFragment()
                val manager=requireActivity().supportFragmentManager
                val transaction=manager.beginTransaction()
                val bundle=Bundle()
                // The id goes under the key "id", not the "orderId" key this fragment received.
                bundle.putInt("id",orderId)
                fragment.arguments=bundle
                transaction.replace(R.id.frameLayout,fragment)
                // With the replace on the back stack, pressing back pops this transaction and
                // restores the fragment it replaced.
                transaction.addToBackStack(null)
                transaction.remove(OrderSuccessFragment())
                transaction.commit()

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }
        })

    }
}
