/*
 * A fragment that shows the fragment_intro_third layout and nothing else; it keeps no state.
 */
package com.torralor.fragment.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.torralor.R

class IntroThirdFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false, leaving it to the fragment manager to add the view to the
        // container.
        return inflater.inflate(R.layout.fragment_intro_third, container, false)
    }
}
