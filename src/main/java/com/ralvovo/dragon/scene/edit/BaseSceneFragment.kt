/*
 * Base class for the scene editing fragments. Each subclass gets the SceneViewModel scoped to its
 * host activity, so sibling fragments share one model, and each must handle ButtonListener clicks.
 */
package com.ralvovo.dragon.scene.edit

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.scene.model.SceneViewModel

abstract class BaseSceneFragment : Fragment(), ButtonListener {

    lateinit var viewModel: SceneViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The model is assigned here rather than at construction, so subclasses must call
        // super.onViewCreated before they touch viewModel.
        viewModel = ViewModelProviders.of(activity!!).get(SceneViewModel::class.java)
    }
}
