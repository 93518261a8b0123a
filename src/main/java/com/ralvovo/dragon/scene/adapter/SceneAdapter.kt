/*
 * Shows scenes as rows with a name, a remove icon and an action icon. Taps are reported to an
 * OnSceneActionListener: the icons pass the scene id, and a row tap passes the whole Scene. The
 * adapter keeps its own list, which setSceneListPeek refills and removeScene shrinks.
 */
package com.ralvovo.dragon.scene.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.scene.model.Scene
import com.ralvovo.wwalarmdragon.R

class SceneAdapter(private val listener: OnSceneActionListener) : RecyclerView.Adapter<SceneAdapter.SceneViewHolder>() {
    private var sceneList = ArrayList<Scene>()

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * are not seen until this is called again.
     */
    fun setSceneListPeek(data: ArrayList<Scene>) {
        sceneList.clear()
        sceneList.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneViewHolder =
        SceneViewHolder.Factory.create(parent)


    /**
     * Only the first row with a matching id is removed, and an unknown id does nothing. Example:
     * removing index 1 of 5 rows leaves 4, and the rows from index 1 on are rebound so the
     * positions their click handlers captured match the list again.
     */
    fun removeScene(sceneId: String) {
        val removeIndex = sceneList.indexOfFirst { it.sceneId == sceneId }
        if (removeIndex >= 0) {
            sceneList.removeAt(removeIndex)
            notifyItemRemoved(removeIndex)
            notifyItemRangeChanged(removeIndex, itemCount)
        }
    }

    override fun getItemCount(): Int = sceneList.size

    override fun onBindViewHolder(holder: SceneViewHolder, position: Int) {
        val scene = sceneList[position]
        holder.sceneName.text = scene.sceneName
        holder.removeButton.setOnClickListener {
            listener.onRemoveScene(scene.sceneId)
        }
        holder.actionButton.setOnClickListener {
            listener.onSceneAction(scene.sceneId)
        }
        // Looks the scene up by the bound position at click time, which is why removeScene rebinds
        // the rows after the removed one.
        holder.sceneItemLayout.setOnClickListener {
            listener.onSceneSelected(sceneList[position])
        }
    }

    class SceneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val removeButton: ImageView = itemView.findViewById(R.id.imageRemove)
        val sceneItemLayout: ConstraintLayout = itemView.findViewById(R.id.sceneItemLayout)
        val sceneName: TextView = itemView.findViewById(R.id.textSceneName)
        val actionButton: ImageView = itemView.findViewById(R.id.imageActionScene)

        companion object Factory {
            fun create(parent: ViewGroup): SceneViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.scene_recycler_item, parent, false)
                return SceneViewHolder(view)
            }
        }
    }

    interface OnSceneActionListener {
        fun onRemoveScene(sceneId: String)
        fun onSceneAction(sceneId: String)
        fun onSceneSelected(scene: Scene)
    }
}
