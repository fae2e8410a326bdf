// Stand-in for RxPermissions (com.tbruyelle.rxpermissions3 is not served here): asks Android for
// the permissions through a headless fragment and emits whether all of them were granted.
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.AsyncSubject

/**
 * Skips the fragment when every permission is already held; with no permissions this stub emits
 * true, whereas RxPermissions throws IllegalArgumentException.
 */
class RxPermissions(private val activity: FragmentActivity) {

    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Observable.just(true)
        }
        val fragment = PermissionRequestFragment()
        activity.runOnUiThread {
            activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
            fragment.requestPermissions(arrayOf(*permissions), 1)
        }
        return fragment.result
    }

    class PermissionRequestFragment : Fragment() {
        val result: AsyncSubject<Boolean> = AsyncSubject.create()

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            result.onComplete()
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
