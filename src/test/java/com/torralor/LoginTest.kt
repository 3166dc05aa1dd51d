package com.torralor

import com.torralor.activity.AddressActivity
import com.torralor.activity.EditProfileActivity
import com.torralor.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : Phone() {
    @Test
    fun newUserGoesOnToProfileThenAddressThenHome() {
        val number = newNumber()
        assertEquals(EditProfileActivity::class.java.name, logIn(number).component!!.className)
        val main = user(number)
        assertEquals(MainActivity::class.java, main.javaClass)
    }
}
