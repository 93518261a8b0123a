/*
 * Shows a list of Z-Wave lock brands and reports the chosen one as an action. stateId exposes
 * STATE_SELECT_ZWAVE_BRAND to the CdaBaseFragment contract. The list is wired in onViewCreated,
 * after the layout from onCreateView exists. A tap sends ZWAVE_BRAND_SELECTED to viewModel with
 * the brand's name in a Bundle.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.innovateCda.model.LockBrand
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.view.ImageSelectAdapter
import com.ralvovo.wwalarmdragon.R

/**
 * @see [CdaBaseFragment] of [state] STATE_SELECT_ZWAVE_BRAND
 */
class ZwaveBrandSelectFragment : CdaBaseFragment() {

    companion object Factory {
        fun newInstance(): ZwaveBrandSelectFragment {
            return ZwaveBrandSelectFragment()
        }
    }

    private val state = CdaState.StateId.STATE_SELECT_ZWAVE_BRAND

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_zwave_select_brand_fragment, container, false)
    }

    override val stateId: CdaState.StateId get() {
        return state
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.zwave_brand_select_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Tells RecyclerView that adapter changes never change its own size, so it can skip a
        // relayout of itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = ImageSelectAdapter(object : ImageSelectAdapter.OnImageSelectListener {
            override fun onImageClick(brandType: LockBrand) {
                viewModel.handleAction(
                    CdaState.Action.ZWAVE_BRAND_SELECTED, Bundle().apply {
                        // Stores the enum constant's name, not the enum. The receiver must read it
                        // under the same ZWAVE_BRAND_NAME key name and map the string back to a
                        // LockBrand.
                        putString(CdaState.ZwaveNameKey.ZWAVE_BRAND_NAME.name, brandType.name)
                    })
            }
        })
    }
}
