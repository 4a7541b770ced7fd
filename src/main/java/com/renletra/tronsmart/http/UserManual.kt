/*
 * Each access calls its get function anew, so no link value is stored here.
 */
package com.renletra.tronsmart.http

/**
 * The manual links as properties, read at each use so they follow App.language.
 */
val userManual get() = getUserManual()
val apolloUserManual get() = getApolloUserManual()
val apolloQ10UserManual get() = getApolloQ10UserManual()
val force2UserManual get() = getForce2UserManual()
