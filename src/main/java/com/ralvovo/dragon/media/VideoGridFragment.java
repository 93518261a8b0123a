/*
 * One page of a camera grid: each fragment shows a GridView of the cameras that
 * MediaUtils.getPageItems returns for its page number. Fragments are kept in a static SparseArray
 * keyed by page number. getFragment therefore hands back the same instance for a page until
 * releaseAll refreshes every cached adapter and discards the cache. The page number travels
 * through the arguments Bundle to onCreate, the view is inflated in onCreateView, and
 * onActivityCreated builds the CameraGridAdapter and then notifies the OnAdapterReadyListener.
 */
package com.ralvovo.dragon.media;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.ralvovo.dragon.adapter.CameraGridAdapter;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoGridFragment extends Fragment {
    /**
     * Static, so cached fragments outlive any single pager; releaseAll sets it to null and
     * getFragment rebuilds it on next use.
     */
    private static SparseArray<VideoGridFragment> fragmentCache = new SparseArray<VideoGridFragment>();
    private ArrayList<IpcamInfo> videoList;
    private OnAdapterReadyListener adapterReadyListener;
    private int fragmentNumber;
    private GridView gridView;
    private CameraGridAdapter adapter;
    /**
     * Created empty here and handed to the adapter when it is constructed.
     */
    private HashMap<String, ArrayList<Integer>> channelIndexes = new HashMap<>();

    public static Fragment getFragment(int num) {
        if (fragmentCache == null) {
            fragmentCache = new SparseArray<>();
        }
        if (fragmentCache.get(num) == null) {
            return createFragment(num);
        } else {
            return fragmentCache.get(num);
        }
    }

    private static VideoGridFragment createFragment(int num) {
        VideoGridFragment fragment = new VideoGridFragment();

        // Only the first fragment created for a page is cached, as judged by ViewUtils.isNonEmpty;
        // the new fragment is returned either way.
        if (!ViewUtils.isNonEmpty(fragmentCache.get(num))) {
            fragmentCache.put(num, fragment);
        }
        Bundle args = new Bundle();
        // The page number is read back under the same "num" key in onCreate, with 0 used when no Bundle
        // is present.
        args.putInt("num", num);
        fragment.setArguments(args);
        return fragment;
    }

    public static void releaseAll() {
        // An empty or absent cache needs no refresh; it is still nulled so that the next
        // getFragment starts fresh.
        if (fragmentCache == null || fragmentCache.size() == 0) {
            fragmentCache = null;
            return;
        }

        // Each cached fragment that has built its adapter gets refresh() before the cache is
        // dropped; fragments whose onActivityCreated has not run have a null adapter and are
        // skipped.
        for (int i = 0; i < fragmentCache.size(); i++) {
            VideoGridFragment fragment = fragmentCache.valueAt(i);
            if (ViewUtils.isNonEmpty(fragment) && fragment.getAdapter() != null) {
                fragment.getAdapter().refresh();
            }
        }
        fragmentCache.clear();
        fragmentCache = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ViewUtils.logMemoryUsage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = (GridView) inflater.inflate(
                R.layout.gridvideo, container, false);
        return gridView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on fragmentNumber from onCreate and gridView from onCreateView, so both must have
        // run before this point. Whatever getActivity() returns must be an OGFlipMultiVideoActivity, or the cast
        // fails.
        videoList = MediaUtils.getPageItems(fragmentNumber);

        adapter = new CameraGridAdapter(getActivity(), videoList, (OGFlipMultiVideoActivity) getActivity(), channelIndexes);
        gridView.setAdapter(adapter);
        // Tags the grid with its page number, the same value passed as the tag to onAdapterReady.
        gridView.setTag(fragmentNumber);
        // The listener is called only here, so setOnAdapterReadyListener must run before
        // onActivityCreated for this view creation to be reported.
        if (ViewUtils.isNonEmpty(adapterReadyListener)) {
            adapterReadyListener.onAdapterReady(getAdapter(), fragmentNumber);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentNumber = getArguments() != null ? getArguments().getInt("num") : 0;

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    public CameraGridAdapter getAdapter() {
        return this.adapter;
    }

    public void setOnAdapterReadyListener(OnAdapterReadyListener adapterReadyListener) {
        this.adapterReadyListener = adapterReadyListener;
    }

    public interface OnAdapterReadyListener {
        public void onAdapterReady(CameraGridAdapter adapter, int tag);
    }


}
