/*
 * Lists saved scenes from the shared model and shows an empty-state label when there are none.
 * Selecting a scene, or pressing NEW_SCENE, goes to selectScene, with null meaning a new scene.
 * The action callback triggers a scene, and removal asks for confirmation first. BACK closes the
 * host activity. Scenes are loaded each time the view is created, after the observer is attached.
 */
package com.ralvovo.dragon.scene.edit

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.scene.adapter.SceneAdapter
import com.ralvovo.dragon.scene.model.Scene
import com.ralvovo.wwalarmdragon.R
import util.log.Logger

class SceneListFragment : BaseSceneFragment(), SceneAdapter.OnSceneActionListener {

    private lateinit var adapter: SceneAdapter
    private lateinit var textEmpty: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scenes_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = SceneAdapter(this)
        textEmpty = view.findViewById(R.id.textEmpty)
        view.findViewById<RecyclerView>(R.id.recyclerview).let {
            it.layoutManager = LinearLayoutManager(context)
            it.setHasFixedSize(true)
            it.adapter = adapter
        }

        // Each delivery replaces the adapter contents and then refreshes the empty label, which
        // depends on the adapter count.
        viewModel.getSceneList().observe(viewLifecycleOwner, Observer<ArrayList<Scene>> { scenes ->
            if (scenes != null) {
                adapter.setSceneListPeek(scenes)
                updateEmptyView()
            }
        })

        // Issued after observing, so the observer is already attached when the result arrives.
        viewModel.loadScenes()
    }

    override fun onButtonClick(buttonType: ButtonListener.ButtonType) {
        when (buttonType) {
            ButtonListener.ButtonType.NEW_SCENE -> viewModel.selectScene(null)
            ButtonListener.ButtonType.BACK -> activity?.finish()
            else ->
                Logger.log("")
        }
    }

    override fun onSceneSelected(scene: Scene) {
        Logger.log("showSceneDetail " + scene.sceneName)
        viewModel.selectScene(scene)
    }

    override fun onRemoveScene(sceneId: String) {
        Logger.log("removeScene $sceneId")
        confirmRemove(sceneId)
    }

    override fun onSceneAction(sceneId: String) {
        Logger.log("actionScene $sceneId")
        viewModel.actionScene(sceneId)
    }

    private fun updateEmptyView() {
        // Reads the adapter rather than the model, so a local removal changes the label
        // immediately.
        if (adapter.itemCount > 0) {
            textEmpty.visibility = View.GONE
        } else {
            textEmpty.visibility = View.VISIBLE
        }
    }

    private fun confirmRemove(sceneId: String) {
        // On confirm, the row leaves the adapter at once, the model is asked to remove the scene,
        // and the empty label is rechecked. Cancel only closes the dialog.
        DragonUiHelper.createTwoButtonDialog(activity,
                R.string.notice,
                R.string.scene_notice_remove_scene,
                R.string.remove, R.string.cancel,
                DialogInterface.OnClickListener { dialog, _ ->
                    adapter.removeScene(sceneId)
                    viewModel.removeScene(sceneId)
                    updateEmptyView()
                    dialog.dismiss()
                }, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        }).show()
    }
}
