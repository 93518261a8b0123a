/*
 * Supplies the pages of a ViewPager guide, choosing each page's layout from the numeric mode fixed
 * at construction and from the page position. The page count is the cameraCount argument, whatever
 * the mode. Mode 11 hands out the five intro pages inflated once in the constructor, while every
 * other listed mode inflates a new view on each instantiateItem call. Modes 0 and 3 use one layout
 * at position 0 and a second for every later position, and modes 0, 1, 3 and 8 then prefix text
 * through the two private helpers.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.List;

public class GuidePagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private int mode;
    /**
     * Page count reported to the pager, taken from cameraCount; in mode 11 it must not exceed the
     * five prebuilt pages, since guidePages is read by position.
     */
    private int pageCount;
    /**
     * Prebuilt intro pages in order, read only by mode 11 and matched by identity in
     * getItemPosition.
     */
    private List<View> guidePages;

    public GuidePagerAdapter(Context context, int mode, int cameraCount, int recentFirmwareSupportStatus, String firmwareVersion) {
        this.mode = mode;
        this.pageCount = cameraCount;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent, so each root view is detached and can later be added to the
        // pager's container.
        View pre1 = inflater.inflate(R.layout.cda_guide_app_pre1, null);
        View pre2 = inflater.inflate(R.layout.cda_guide_app_pre2, null);
        View pre3 = inflater.inflate(R.layout.cda_guide_app_pre3, null);
        View pre4 = inflater.inflate(R.layout.cda_guide_app_pre4, null);
        View pre5 = inflater.inflate(R.layout.cda_guide_app_pre5, null);
        guidePages = new ArrayList();

        guidePages.add(0, pre1);
        guidePages.add(1, pre2);
        guidePages.add(2, pre3);
        guidePages.add(3, pre4);
        guidePages.add(4, pre5);
    }

    /**
     * Prefixes the two list items with their numbers, so a layout text such as Plug in becomes 1.
     * Plug in; it runs once per fresh inflation, so the prefix is never doubled.
     */
    private void numberItems(View view) {
        TextView item1text = (TextView) view.findViewById(R.id.item1Text);
        TextView item2text = (TextView) view.findViewById(R.id.item2Text);
        item1text.setText("1. " + item1text.getText().toString());
        item2text.setText("2. " + item2text.getText().toString());
    }

    /**
     * Marks the flash-drive step with a leading asterisk; it is applied only to freshly inflated
     * first pages of modes 0 and 3.
     */
    private void markFlashDriveStep(View view) {
        TextView insert_fd = (TextView) view.findViewById(R.id.insert_flashdrive);
        insert_fd.setText("* " + insert_fd.getText().toString());
    }

    @Override
    public void destroyItem(ViewGroup container, int position,Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;
        if (guidePages.contains(view)) {
            return guidePages.indexOf(view);
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View guideView = null;
        if (mode == 0) {
            if (position == 0) {
                guideView = inflater.inflate(R.layout.cda_guide_opu_pre1, null);
                markFlashDriveStep(guideView);
            } else {
                guideView = inflater.inflate(R.layout.cda_guide_opu_pre2, null);
            }
        } else if (mode == 1) {
            guideView = inflater.inflate(R.layout.cda_guide_opu_post, null);
            numberItems(guideView);
        } else if (mode == 11) { //android intro
            // The cached view is reused rather than inflated, so destroyItem must have removed it
            // from its old parent before it is added again.
            container.addView(guidePages.get(position));
            return guidePages.get(position);
        } else if (mode == 2){
            guideView = inflater.inflate(R.layout.cda_guide_opu_barcode_scan, null);
        } else if (mode == 3) {
            if (position == 0) {
                guideView = inflater.inflate(R.layout.cda_guide_replace_opu_pre1, null);
                markFlashDriveStep(guideView);
            } else {
                guideView = inflater.inflate(R.layout.cda_guide_replace_opu_pre2, null);
            }
        } else if (mode == 4) {
            guideView = inflater.inflate(R.layout.cda_guide_replace_post, null);
        } else if (mode == 5) {
            if (position == 0) {
                guideView = inflater.inflate(R.layout.cda_guide_ipcam_pre1, null);
            } else {
                guideView = inflater.inflate(R.layout.cda_guide_ipcam_pre2, null);
            }
        } else if (mode == 6) {
            guideView = inflater.inflate(R.layout.cda_guide_ipcam_post, null);
        } else if (mode == 9) {
            guideView = inflater.inflate(R.layout.cda_guide_3g_pre, null);
        }else if (mode == 7) {
            guideView = inflater.inflate(R.layout.cda_guide_sensor_pre, null);
        }else if (mode == 8) {
            guideView = inflater.inflate(R.layout.cda_guide_sensor_post, null);
            numberItems(guideView);
        }

        // Inserted at the front of the container's children, unlike mode 11 which appends.
        container.addView(guideView,0);

        return guideView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
