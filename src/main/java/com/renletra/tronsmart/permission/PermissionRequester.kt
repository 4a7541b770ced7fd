/*
 * request() builds a cold Observable: each subscription checks the permissions, and only if one is
 * missing hands its emitter to a view-less RequestFragment. That fragment gives each request its
 * own code and keeps the emitter under it. On the system's answer it emits the combined result and
 * completes. One fragment per activity is shared through its tag.
 */
package com.renletra.tronsmart.permission

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/**
 * Asks for runtime permissions: request(...) emits true once every one is granted, false otherwise,
 * then completes. Permissions already held give true at once without asking.
 */
class PermissionRequester(private val activity: FragmentActivity) {

    /**
     * The check runs at subscribe time, not when request() is called, so each subscriber checks
     * again.
     */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            emitter.onNext(true)
            emitter.onComplete()
        } else {
            requestFragment().ask(arrayOf(*permissions), emitter)
        }
    }

    private fun requestFragment(): RequestFragment {
        val manager = activity.supportFragmentManager
        // Reuses the tagged fragment if there is one; otherwise commitNow adds it at once, since
        // requestPermissions needs an attached fragment.
        return manager.findFragmentByTag(FRAGMENT_TAG) as RequestFragment?
            ?: RequestFragment().also { manager.beginTransaction().add(it, FRAGMENT_TAG).commitNow() }
    }

    /** A view-less fragment of the activity that asks the system and receives the answer. */
    class RequestFragment : Fragment() {

        private val pending = HashMap<Int, ObservableEmitter<Boolean>>()
        private var nextCode = 1

        fun ask(permissions: Array<String>, emitter: ObservableEmitter<Boolean>) {
            val code = nextCode++
            pending[code] = emitter
            requestPermissions(permissions, code)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // Unknown codes are ignored, and removing the entry means each emitter is answered
            // only once.
            val emitter = pending.remove(requestCode) ?: return
            // An empty result array, as an interrupted request gives, counts as not granted.
            emitter.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            emitter.onComplete()
        }
    }

    private companion object {
        const val FRAGMENT_TAG = "PermissionRequester"
    }
}
