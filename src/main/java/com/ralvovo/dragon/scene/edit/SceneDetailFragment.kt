/*
 * Edits one scene. The scene's name and its selectable device list come from the shared model's
 * detail data, are changed in place, and are then validated and sent back through createScene.
 * SAVE validates and then saves. BACK either asks about unsaved changes or cancels the edit at
 * once. The observer records the loaded name and id, so BACK can detect a renamed scene and a save
 * reuses the same id.
 */
package com.ralvovo.dragon.scene.edit

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.scene.adapter.SceneDeviceAdapter
import com.ralvovo.dragon.scene.model.SceneViewData
import com.ralvovo.utils.Validator
import com.ralvovo.wwalarmdragon.R
import util.log.Logger

class SceneDetailFragment : BaseSceneFragment() {

    /**
     * Stays empty until the detail observer fires, and saveScene passes whatever it holds to
     * createScene.
     */
    private var originalSceneId: String = ""
    /**
     * Baseline for the BACK check: a trimmed field value that differs from this counts as an
     * unsaved change.
     */
    private var originalSceneName: String = ""
    private lateinit var adapter: SceneDeviceAdapter
    private lateinit var editTextSceneName: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scene_detail_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = SceneDeviceAdapter(activity!!)
        editTextSceneName = view.findViewById(R.id.editTextSceneName)
        view.findViewById<RecyclerView>(R.id.recyclerview).let {
            it.layoutManager = LinearLayoutManager(context)
            it.setHasFixedSize(true)
            it.adapter = adapter
        }

        // Bound to the view lifecycle, so the observer stops when the view is destroyed. Each new
        // detail value overwrites the baseline name and id and replaces the adapter's device list.
        viewModel.getDetailData().observe(viewLifecycleOwner, Observer<SceneViewData> { data ->
            if (data != null) {
                originalSceneName = data.sceneName
                editTextSceneName.setText(data.sceneName)
                adapter.setPeekDevices(data.sceneDeviceViewDataList)
                originalSceneId = data.sceneId
            }
        })
    }

    override fun onButtonClick(buttonType: ButtonListener.ButtonType) {
        when (buttonType) {
            ButtonListener.ButtonType.SAVE -> {
                if (validateInput()) {
                    saveScene()
                }
            }
            // A change counts when the adapter is in edit mode or the trimmed field differs from
            // the loaded name. For example, loaded "Night" and field " Night " trim to equal
            // values, so no dialog appears and the edit is cancelled.
            ButtonListener.ButtonType.BACK -> if (adapter.editMode || originalSceneName != editTextSceneName.text.toString().trim())
                showUnsavedDialog()
            else
                viewModel.cancelEdit()
            else ->
                Logger.log("${buttonType.name} do nothing")
        }
    }

    private fun saveScene() {
        // Edit mode is cleared before the request, so a later BACK sees no pending device edits
        // unless the name still differs.
        adapter.editMode = false
        val sceneName = editTextSceneName.text.toString().trim()
        viewModel.createScene(originalSceneId, sceneName, adapter.peekDevices)
    }

    /**
     * Checks run in order and stop at the first failure, and each failure shows a single toast.
     * The order is: empty name, rejected by Validator, longer than 20 characters, then no device
     * selected. A 21-character name fails the length check, while a valid 20-character name passes
     * it.
     */
    private fun validateInput(): Boolean {
        var isValid = true
        val sceneName = editTextSceneName.text.toString().trim()
        if (sceneName.isEmpty()) {
            Toast.makeText(activity, getString(R.string.scene_enter_name), Toast.LENGTH_SHORT).show()
            isValid = false
        }

        if (isValid && !Validator.isValidName(sceneName)) {
            Toast.makeText(activity, getString(R.string.scene_name_invalid), Toast.LENGTH_SHORT).show()
            isValid = false
        }

        if (isValid && sceneName.length > 20) {
            Toast.makeText(activity, getString(R.string.scene_exceed_length), Toast.LENGTH_SHORT).show()
            isValid = false
        }

        // isValid is reset and only set back to true once a selected device is found, so an empty
        // device list fails.
        if (isValid) {
            isValid = false
            for (sceneDeviceViewData in adapter.peekDevices) {
                if (sceneDeviceViewData.isSelected) {
                    isValid = true
                    break
                }
            }

            if (!isValid) {
                Toast.makeText(activity, getString(R.string.scene_select_at_least_one), Toast.LENGTH_SHORT).show()
            }
        }

        return isValid
    }

    private fun showUnsavedDialog() {
        // Save validates first. If validation fails, the toast shows and the dialog still closes,
        // leaving the user on the edit screen. Discard cancels the edit without saving.
        DragonUiHelper.createTwoButtonDialog(activity,
                R.string.notice,
                R.string.scene_notice_save_change,
                R.string.save, R.string.discard,
                DialogInterface.OnClickListener { dialog, _ ->
                    if (validateInput()) {
                        saveScene()
                    }
                    dialog.dismiss()
                }, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            viewModel.cancelEdit()
        }).show()
    }

}
