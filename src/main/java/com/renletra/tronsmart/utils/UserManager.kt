/*
 * getUser always returns the same Guest object, never null.
 */
package com.renletra.tronsmart.utils

/**
 * The app has no sign-in: everyone uses it as the one guest user, so screens that need a user always
 * have one.
 */
object UserManager {

    object Guest

    fun getUser(): Any? = Guest
}
