/*
 * Base for the setup step fragments. It obtains the activity-scoped CdaViewModel, forwards
 * action-bar changes to a host that implements BooleanStateListener, and turns taps on the common
 * next view into viewModel.handleArguments calls on the main thread. It also passes view events to
 * subclasses that implement ModelUpdateListener. Calls must come in lifecycle order: onAttach
 * creates the handler and the action-bar link, onViewCreated sets viewModel and the next-tap
 * listener, onStart starts observing and onStop stops. A subclass receives events only while its
 * stateId matches the current state.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.innovateCda.model.CdaViewModel
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.view.BooleanStateListener
import com.ralvovo.dragon.innovateCda.view.ModelUpdateListener
import com.ralvovo.dragon.innovateCda.view.ViewEvent
import com.ralvovo.wwalarmdragon.R

abstract class CdaBaseFragment : Fragment() {

    /**
     * Shared by every step fragment in the same activity. It is assigned in onViewCreated, so any
     * earlier access throws.
     */
    protected lateinit var viewModel: CdaViewModel
    /**
     * Assigned only when the host implements BooleanStateListener. onViewCreated calls
     * setActionBarVisible unconditionally, so any other host makes that call throw.
     */
    private lateinit var actionBar: BooleanStateListener
    private var stateText: TextView? = null
    private lateinit var handler: Handler

    abstract val stateId: CdaState.StateId
    open fun clearViewCache() {}

    override fun onResume() {
        super.onResume()
        // Writes the current state's toString into the label, or "null" when the LiveData holds no
        // value. onViewCreated sets the label to GONE, so it stays hidden unless a subclass shows
        // it.
        stateText?.text = viewModel.getStateLiveData().value.toString()

    }

    override fun onStart() {
        super.onStart()
        // Uses viewLifecycleOwner, so the view must exist. The observer is added here and removed
        // in onStop.
        viewModel.viewStateLiveData.observe(viewLifecycleOwner, viewModelObserver)
    }

    override fun onStop() {
        super.onStop()
        viewModel.viewStateLiveData.removeObserver(viewModelObserver)
    }

    fun setActionBarEnabled(b: Boolean) {
        actionBar.onEnabledChanged(b)
    }

    fun setActionBarVisible(b: Boolean) {
        actionBar.onVisibleChanged(b)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is BooleanStateListener) {
            actionBar = context
        }

        // This handler runs on the main looper, so the step's input is handled on the UI thread.
        // Message 999 is the next-button trigger.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg != null && msg.what == 999) {
                    viewModel.handleArguments()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Relies on actionBar, which is set in onAttach.
        setActionBarVisible(true)
        // Throws if the fragment has no activity.
        viewModel = ViewModelProviders.of(activity!!).get(CdaViewModel::class.java)

        view.findViewById<View>(R.id.layout_common_cda_next)?.setOnClickListener {
            // Dropping any pending 999 first means rapid taps queue at most one next.
            handler.removeMessages(999)
            handler.sendEmptyMessage(999)
        }
        stateText = view.findViewById(R.id.layout_common_cda_state)
        stateText?.visibility = View.GONE

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    /**
     * Events are dropped for fragments that do not implement ModelUpdateListener, and for
     * fragments whose stateId is not the current state's id. Only the step the state machine is on
     * reacts.
     */
    private val viewModelObserver = Observer<ViewEvent> { s ->
        if (s != null && this is ModelUpdateListener) {
            if (this.stateId == viewModel.getStateLiveData().value?.getStateId()) {
                this.onModelChanged(s)
            }
        }
    }

}
