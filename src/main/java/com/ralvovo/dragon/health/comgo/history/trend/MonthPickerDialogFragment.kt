/*
 * A frameless dialog that offers four months on a NumberPicker, from the current month back three,
 * and reports the choice to a listener. Call setListener before OK is pressed, or the choice is
 * lost. selectedIndex follows the picker. On OK, the label at that index is parsed back with the
 * same format into a month and year, passed on, and the dialog is cancelled.
 */
package com.ralvovo.dragon.health.comgo.history.trend

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import com.ralvovo.wwalarmdragon.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MonthPickerDialogFragment : DialogFragment() {
    companion object {
        fun create(): MonthPickerDialogFragment {
            return MonthPickerDialogFragment()
        }
    }

    interface MonthSelectListener {
        fun onMonthSelected(month: Int, year: Int)
    }

    private var listener: MonthSelectListener? = null
    private var selectedIndex = 0
    private val dateFormat = SimpleDateFormat("MMMM, yyyy", Locale.getDefault())
    private val displayedValues = arrayOf("", "", "", "")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(context!!, theme) {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                if (window != null) {
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
            }

            /**
             * Back does nothing, so the back key does not close the dialog.
             */
            override fun onBackPressed() {
                // Do not call super.onBackPressed().
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
    }

    fun setListener(listener: MonthPickerDialogFragment.MonthSelectListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_comgo_history_select_month, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cal = Calendar.getInstance()
        // Starting one month ahead lets the loop step back before formatting, so index 0 is the
        // current month.
        cal.add(Calendar.MONTH, 1)

        // The current month followed by the three months before it
        for (i in 0 until 4) {
            cal.add(Calendar.MONTH, -1)
            displayedValues[i] = dateFormat.format(cal.time)
        }

        val picker = view.findViewById<NumberPicker>(R.id.text_picker)
        val button = view.findViewById<Button>(R.id.button_ok)

        picker.minValue = 0
        picker.maxValue = displayedValues.size - 1
        picker.displayedValues = displayedValues
        picker.value = 0
        // With wrapping off, the oldest month does not sit next to the current one.
        picker.wrapSelectorWheel = false
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        picker.setOnValueChangedListener { _, _, newVal ->
            selectedIndex = newVal
        }
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // For example, index 2 holds the month two back. Parsing its label gives day 1 of
                // that month, and Calendar.MONTH is zero-based, so January is reported as 0.
                cal.time = dateFormat.parse(displayedValues[selectedIndex])
                listener?.onMonthSelected(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR))
                // cancel() also runs any cancel listener before the dialog is dismissed.
                dialog?.cancel()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    fun clearViews() {
    }
}
