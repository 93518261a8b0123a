/*
 * Hosts a CdaHostFragment under a toolbar and reacts to CdaViewModel events: the logout events
 * toggle skipAutoConnect, FINISH closes the screen, and OPEN_LOGIN_PAGE redirects to login. The
 * fragment calls back to show or hide the toolbar and the close button, and to request permissions
 * through PermissionHelper. A request is recorded until it is granted or denied, and onStart
 * reissues it if the pending flag is still set. CdaRecords.flag is true from onCreate until
 * onDestroy, and the records are cleared on every back press.
 */
package com.ralvovo.dragon.innovateCda

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.innovateCda.model.CdaRecords
import com.ralvovo.dragon.innovateCda.model.CdaViewModel
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.view.BackHandlingFragment
import com.ralvovo.dragon.innovateCda.view.BooleanStateListener
import com.ralvovo.dragon.innovateCda.view.CdaHostFragment
import com.ralvovo.dragon.innovateCda.view.PermissionResultListener
import com.ralvovo.dragon.innovateCda.view.ViewEvent
import com.ralvovo.model.PermissionHelper
import com.ralvovo.wwalarmdragon.R

class InnovateCdaActivity : BaseActivity(), BooleanStateListener, PermissionResultListener {
    private lateinit var closeImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var toolbar: Toolbar
    private var fragment: CdaHostFragment? = null

    /**
     * Set together with permissions and explainContent in onPermissionsResult, so when it is true
     * both are non-null, which the !! in onStart relies on.
     */
    private var permissionPending: Boolean = false
    private var permissions: Array<String>? = null
    private var explainContent: String? = null

    override fun onEnabledChanged(enabled: Boolean) {
        toolbar.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun onVisibleChanged(visible: Boolean) {
        closeImageView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        // Copied to a local so the smart cast to BackHandlingFragment holds for the mutable
        // property.
        val fragment = fragment
        if (fragment is BackHandlingFragment) {
            fragment.handleBack()
        } else {
            super.onBackPressed()
        }
        // Runs whether the fragment or the activity handled the back press.
        CdaRecords.clearRecords(application)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inno_cda_activity)
        // After recreation the fragment manager restores the fragment under this tag, so a new one
        // is added only when none exists, which avoids stacking duplicates.
        var fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as CdaHostFragment?
        if (fragment == null) {
            fragment = CdaHostFragment.newInstance()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.container, fragment, FRAGMENT_TAG)
            transaction.commit()
        }
        this.fragment = fragment
        val viewModel = ViewModelProviders.of(this).get(CdaViewModel::class.java)
        // Null values and event kinds that are not listed are ignored.
        viewModel.viewStateLiveData.observe(this, Observer<ViewEvent> { event ->
            if (event != null) {
                when (event) {
                    ViewEvent.LOGOUT_DISABLE -> skipAutoConnect = true
                    ViewEvent.LOGOUT_ENABLE -> skipAutoConnect = false
                    ViewEvent.FINISH -> finish()
                    ViewEvent.OPEN_LOGIN_PAGE -> {
                        DragonUiHelper.redirectToLogin(this, getString(R.string.loginerr_kickout))
                    }
                    else -> {}
                }
            }
        })
        // These lateinit views back setTitle and the visibility callbacks, so those must not run
        // before this point.
        closeImageView = findViewById(R.id.tool_bar_close_button)
        closeImageView.setOnClickListener(CloseClickListener(viewModel))
        titleTextView = findViewById(R.id.tool_bar_title)
        toolbar = findViewById(R.id.toolbar)
        CdaRecords.flag = true
    }

    override fun onDestroy() {
        super.onDestroy()
        CdaRecords.flag = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result is routed with the same request code used in onPermissionsResult.
        PermissionHelper.getInstance().handleResult(this, REQUEST_PERMISSION_FROM_RESULT, permissions, grantResults, "", false)

    }

    override fun onStart() {
        super.onStart()
        // Request again the permissions still pending when the activity was stopped
        if(permissionPending) {
            onPermissionsResult(permissions!!, explainContent!!)
        }
    }

    override fun onStop() {
        super.onStop()
        // Cleared on every stop, so onStart reissues only a request recorded since the last stop.
        permissionPending = false
    }

    override fun setTitle(titleId: Int) {
        titleTextView.text = getString(titleId)
    }

    override fun onPermissionsResult(permissions: Array<String>, explainContent: String) {
        this.permissions = permissions
        this.explainContent = explainContent

        // Stays true until PermissionHelper reports onGranted or onDenied.
        permissionPending = true

        PermissionHelper.getInstance().requestPermissions(this, REQUEST_PERMISSION_FROM_RESULT, permissions, explainContent, object : PermissionHelper.Callback {
            override fun onGranted() {
                permissionPending = false
            }

            override fun onDenied() {
                permissionPending = false

                // On denial the fragment gets handleBack(true); without a back-handling fragment a
                // normal back press runs, which also clears CdaRecords.
                val fragment = fragment
                if (fragment is BackHandlingFragment) {
                    fragment.handleBack(true)
                } else {
                    onBackPressed()
                }
            }
        })
    }

    private class CloseClickListener(private val viewModel: CdaViewModel) : View.OnClickListener {
        override fun onClick(view: View) {
            // Closing is sent to the view model as an action, and finishing is left to the events
            // it emits in response.
            viewModel.handleAction(CdaState.Action.FINISH)
        }
    }

    companion object {
        private const val FRAGMENT_TAG = "FRAGMENT_TAG"
        /**
         * Shared by the request and the result handling so the two match.
         */
        private const val REQUEST_PERMISSION_FROM_RESULT = 5566
    }
}
