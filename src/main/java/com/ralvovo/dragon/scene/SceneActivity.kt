/*
 * Hosts the scene screens and switches between them as the view model's flow step changes.
 * onCreate wires up the action bar and starts observing the view state. Each step then sets the
 * title and one action item and swaps in the fragment stored under that step's name, while FINISH
 * closes the activity. Action-bar taps and Back are passed, as button types, to whichever fragment
 * is showing for the current step. Data is reloaded on every start: at once when logged in, or
 * after a service-policy packet arrives from the device manager.
 */
package com.ralvovo.dragon.scene

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.actionbar.ActionItem.ActionType
import com.ralvovo.dragon.scene.edit.BaseSceneFragment
import com.ralvovo.dragon.scene.edit.ButtonListener.ButtonType
import com.ralvovo.dragon.scene.edit.SceneDetailFragment
import com.ralvovo.dragon.scene.edit.SceneListFragment
import com.ralvovo.dragon.scene.model.SceneFlow.SceneFlowStep
import com.ralvovo.dragon.scene.model.SceneViewModel
import com.ralvovo.model.ProductTourManager
import com.ralvovo.wwalarmdragon.R
import app.control.AppSession
import app.control.DeviceManager
import app.proto.packet.Packet
import util.log.Logger
import java.util.Observable
import java.util.Observer

class SceneActivity : BaseActivity(), ActionBar.OnActionBarListener, Observer {
    private lateinit var actionBar: ActionBar
    private lateinit var viewModel: SceneViewModel
    /**
     * Set in onStart when the session is not logged in. update() clears it on the first
     * SERVICE_POLICY packet, so a waiting start triggers only one refresh.
     */
    private var needRefresh = false

    /**
     * Driven by the view-state LiveData and by dispatchState. LIST gets an Add item and both
     * detail steps a Check item. DETAIL and DETAIL_NEW differ only in title and in the fragment
     * tag used by showFragment.
     */
    private fun applyState(state: SceneFlowStep) {
        Logger.log("current state = ${state.name}")
        // Cleared on every step change, before the new step's own item is added.
        actionBar.removeItem(0)

        when (state) {
            SceneFlowStep.LIST -> {
                actionBar.setTitle(getString(R.string.scene))
                actionBar.addItemOfType(ActionType.Add, R.id.action_bar_add)
                showFragment(state)
            }

            SceneFlowStep.DETAIL -> {
                actionBar.setTitle(getString(R.string.scene_edit))
                actionBar.addItemOfType(ActionType.Check, R.id.action_bar_check)
                showFragment(state)
            }

            SceneFlowStep.DETAIL_NEW -> {
                actionBar.setTitle(getString(R.string.scene_create))
                actionBar.addItemOfType(ActionType.Check, R.id.action_bar_check)
                showFragment(state)
            }

            SceneFlowStep.FINISH -> {
                finish()
            }
        }

        Logger.log("Fragment size = ${supportFragmentManager.fragments.size}")
    }

    private fun initBars() {
        DragonUiHelper.setupTabBar(this, R.drawable.tab_scene)
        findViewById<View>(R.id.tab_bar)
        actionBar = findViewById(R.id.action_bar)
        actionBar.setOnActionBarListener(this)
    }

    private fun observeViewState() {
        // Bound to this activity's lifecycle, so steps are applied only while it is active; null
        // values are skipped.
        viewModel.getViewState().observe(this, androidx.lifecycle.Observer {
            if (it != null) applyState(it)
        })
    }

    /**
     * Back does not call super. It goes to the current fragment as BACK, with -1 as the sentinel
     * that onActionBarItemClick checks for.
     */
    override fun onBackPressed() {
        onActionBarItemClick(-1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scene)

        // Scoped to the activity, so the same SceneViewModel outlives configuration changes such
        // as rotation.
        viewModel = ViewModelProviders.of(this).get(SceneViewModel::class.java)

        initBars()
        observeViewState()
    }

    override fun onStart() {
        super.onStart()

        // Paired with deleteObserver in onStop, so packets are handled only between start and
        // stop.
        DeviceManager.getInstance().addObserver(this)

        if (AppSession.isLoggedIn()) {
            viewModel.refresh()
        } else {
            // Refresh later, once the service policy arrives
            needRefresh = true
        }
    }

    override fun onStop() {
        super.onStop()
        DeviceManager.getInstance().deleteObserver(this)
    }

    override fun update(o: Observable?, arg: Any?) {
        // Every packet from the device manager arrives here. Only a SERVICE_POLICY group, and only
        // while a refresh is pending, triggers one.
        if ((arg as Packet).groupName == "SERVICE_POLICY" && needRefresh) {
            needRefresh = false
            viewModel.refresh()
        }
    }

    private fun showFragment(state: SceneFlowStep) {
        Logger.log("showFragment ${state.name}")
        // Fragments are tagged with the step name, so returning to a step reuses the instance the
        // manager still holds. DETAIL and DETAIL_NEW both use SceneDetailFragment but under
        // different tags, so each gets its own instance.
        var frag = supportFragmentManager.findFragmentByTag(state.name)
        if (frag == null) {
            frag = when (state) {
                SceneFlowStep.LIST -> {
                    SceneListFragment()
                }

                SceneFlowStep.DETAIL, SceneFlowStep.DETAIL_NEW -> {
                    SceneDetailFragment()
                }

                // FINISH has no fragment: applyState finishes the activity instead, and the
                // container is left untouched.
                SceneFlowStep.FINISH -> null
            }
        }

        if (frag != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, frag, state.name)
            transaction.commit()
        }
    }


    companion object {
        /**
         * Lets other code in the module push a step straight into applyState without going through
         * the LiveData.
         */
        internal fun dispatchState(activity: SceneActivity, it: SceneFlowStep) {
            activity.applyState(it)
        }
    }

    override fun onActionBarItemClick(view: Int) {
        Logger.log("position = $view")

        // With no current step, or no fragment tagged with its name, the click is dropped.
        val currentState = viewModel.getViewState().value

        currentState?.let { state ->
            val frag = supportFragmentManager.findFragmentByTag(state.name)
            if (frag != null) {
                val sceneFragment = frag as BaseSceneFragment
                // Back is checked before the product-tour guard, so it reaches the fragment even
                // when the guard would block other taps.
                if (view == -1) {
                    sceneFragment.onButtonClick(ButtonType.BACK)
                    return
                }

                // When the guard returns true the click is consumed and the fragment is not told.
                if (ProductTourManager.guardStreamOption(this)) return

                // LIST maps to NEW_SCENE and both detail steps map to SAVE. For example, a Check
                // tap in DETAIL_NEW sends SAVE to the fragment tagged DETAIL_NEW.
                sceneFragment.onButtonClick(
                    when (state) {
                        SceneFlowStep.LIST -> ButtonType.NEW_SCENE
                        SceneFlowStep.DETAIL, SceneFlowStep.DETAIL_NEW -> ButtonType.SAVE
                        else -> ButtonType.NONE
                    }
                )
            }
        }
    }
}
