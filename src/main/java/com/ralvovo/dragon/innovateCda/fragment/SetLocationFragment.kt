package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.view.ModelUpdateListener
import com.ralvovo.dragon.innovateCda.view.OpuSelectAdapter
import com.ralvovo.dragon.innovateCda.view.ViewEvent
import com.ralvovo.wwalarmdragon.R

/**
 * Location step: pick one of the OPUs the product can join, or type the name of a new location.
 * Next hands the name (ARGUMENT_1) and the picked OPU id (ARGUMENT_2) to the view model, which
 * prefers the id; an ERROR coming back is shown as a toast.
 */
class SetLocationFragment : CdaBaseFragment(), ModelUpdateListener, OpuSelectAdapter.OnOpuSelectListener {

    override val stateId: CdaState.StateId = CdaState.StateId.STATE_SET_LOCATION
    private var selectedOpuId = ""
    private lateinit var editTextName: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_set_location_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editTextName = view.findViewById(R.id.edit_text_location_name)
        val adapter = OpuSelectAdapter(this)
        view.findViewById<RecyclerView>(R.id.recyclerview).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        adapter.setOptions(viewModel.devices)
        view.findViewById<View>(R.id.layout_common_cda_next).setOnClickListener {
            val arguments = Bundle()
            arguments.putString("ARGUMENT_1", editTextName.text.toString().trim())
            arguments.putString("ARGUMENT_2", selectedOpuId)
            viewModel.handleArguments(arguments)
        }
        // Runs the step's own check: a product that needs an existing OPU ends here when there is
        // none.
        viewModel.handleAction()
    }

    override fun onOpuSelected(opuId: String) {
        selectedOpuId = opuId
    }

    override fun onModelChanged(update: ViewEvent) {
        if (update == ViewEvent.ERROR) {
            Toast.makeText(context, R.string.inno_cda_location_required, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        fun newInstance(): SetLocationFragment {
            return SetLocationFragment()
        }
    }
}
