/*
 * A frameless, transparent dialog that shows three intro pages in a ViewPager with a page
 * indicator. onCreateView inflates the layout, and onViewCreated then calls setupViews, which
 * builds the pages and wires up the pager and button. The "next" view closes the dialog and is
 * made visible when the user reaches the last page. Back presses are ignored, so that view is the
 * only way out of the dialog shown in this code.
 */
package com.ralvovo.dragon.health.comgo.main.view

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.ralvovo.dragon.ui.CirclePageIndicator
import com.ralvovo.wwalarmdragon.R

/**
 * Dialog which contains the first startup text information.
 */
class ComgoStartupDialogFragment : DialogFragment() {

    /**
     * Set in setupViews and read by the page change listener to find the last page.
     */
    private lateinit var adapter: DialogPagerAdapter

    /**
     * Associate views in layout and set onClick registrations
     * @param view view
     */
    private fun setupViews(view: View) {

        val pager = view.findViewById<ViewPager>(R.id.viewpager)
        val next = view.findViewById<TextView>(R.id.layout_next)

        // Cancels rather than dismisses, so any cancel listener on the dialog also runs.
        next.setOnClickListener {
            dialog?.cancel()
        }

        // Throws if the fragment is no longer attached when its view is set up.
        val context = context!!

        val listItems = createPages()

        adapter = DialogPagerAdapter(context, listItems)
        pager.adapter = adapter

        with(view.findViewById<CirclePageIndicator>(R.id.controlsPageIndicator)){
            setViewPager(pager)
        }

        // ViewPager doesn't report the first page shown as selected. Until the first page change,
        // the button's visibility comes from the layout.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // With three pages, only position 2 shows the button; moving back hides it again.
                if (position == adapter.count - 1) {
                    next.visibility = View.VISIBLE
                } else {
                    next.visibility = View.INVISIBLE
                }
            }
        })
    }

    /**
     * Create the view items of the pager
     * @return list of view items
     */
    private fun createPages(): ArrayList<DialogPagerAdapter.ViewItem> {
        val listItems = arrayListOf<DialogPagerAdapter.ViewItem>()
        // Without an attached context the list stays empty and the pager shows no pages.
        val res = context
        if (res != null){
            val title1 = res.getString(R.string.comgo_startup_dialog_title1)
            val description1 = res.getString(R.string.comgo_startup_dialog_description1)
            // The app name is put into the format placeholder of the first description.
            val descriptionFormatted1 = String.format(description1, res.getString(R.string.app_name))
            listItems.add(DialogPagerAdapter.ViewItem(R.drawable.comgo_intro_1_img,title1, descriptionFormatted1  , false))

            val title2 = res.getString(R.string.comgo_startup_dialog_title2)
            val description2 = res.getString(R.string.comgo_startup_dialog_description2)
            listItems.add(DialogPagerAdapter.ViewItem(R.drawable.comgo_intro_2_img, title2, description2, false))

            val title3 = res.getString(R.string.comgo_startup_dialog_title3)
            val description3 = res.getString(R.string.comgo_startup_dialog_description3)
            // Only the third page passes true as the last flag.
            listItems.add(DialogPagerAdapter.ViewItem(R.drawable.comgo_intro_3_img,title3, description3, true))
        }
        return listItems
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME drops the dialog's default frame, so the layout sets the whole look.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Uses the fragment's theme, which is set in onCreate through setStyle.
        return object : Dialog(context!!, theme) {

            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)

                // The transparent window background lets the inflated layout's own shape show,
                // without a default box behind it.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            /**
             * Empty on purpose in effect: the back key can't close the dialog, so the user has to
             * use the next view on the last page.
             */
            override fun onBackPressed() {}
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.comgo_startup_dialog_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments; all content is read from resources when the view is set up.
         */
        fun newInstance(): ComgoStartupDialogFragment {
            return ComgoStartupDialogFragment()
        }
    }
}
