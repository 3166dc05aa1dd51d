/*
 * Supplies the intro pager's pages: positions 0, 1 and 2 map to the first, second and third intro
 * fragments, and any other position falls back to the first. The page count comes from tabCount,
 * so a tabCount of 4 would show the first intro fragment twice.
 */
package com.torralor.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.torralor.fragment.intro.IntroFirstFragment
import com.torralor.fragment.intro.IntroSecondFragment
import com.torralor.fragment.intro.IntroThirdFragment

class IntroAdapter(private var fragmentManager: FragmentManager, private var tabCount: Int) :
    FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {

        when (position) {
            0 -> {
                return IntroFirstFragment()
            }

            1 -> {
                return IntroSecondFragment()
            }

            2 -> {
                return IntroThirdFragment()
            }

            else -> {
                return IntroFirstFragment()
            }
        }
    }

    override fun getCount(): Int {
        return tabCount
    }


}
