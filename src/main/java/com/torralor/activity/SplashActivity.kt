/*
 * Shows the intro pager, with its IntroAdapter given 3, and places MobileNumberFragment in
 * frameLayout, so the intro pages and the number entry share one screen.
 */
package com.torralor.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.torralor.R
import com.torralor.adapter.IntroAdapter
import com.torralor.fragment.login.MobileNumberFragment

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<ViewPager>(R.id.viewPager).adapter = IntroAdapter(supportFragmentManager, 3)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout, MobileNumberFragment())
        transaction.commit()
    }
}
