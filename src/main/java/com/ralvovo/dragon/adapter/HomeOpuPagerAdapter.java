/*
 * Builds the pages of a home header pager, one page per Device in opus, or a single placeholder
 * page when the list holds exactly one entry whose address is "-1". Each page is inflated by
 * inflateHeader, which sizes margins and widths as fractions of the screen, horizontal ones of the
 * width and vertical ones of the height, read from dimension resources. createOpuView or
 * createNoOpuView then fills the page. Status icons are scaled once and cached in fields, so all
 * pages share them. Because getItemPosition returns POSITION_NONE, setOpus rebuilds every page
 * instead of reusing any.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.OGEmergencyActivity;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.Device;
import com.ralvovo.model.UnderlineTextView;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.ArrayList;

public class HomeOpuPagerAdapter extends PagerAdapter {
	private ArrayList<Device> opus;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Read once in the constructor from the default display; later size changes are not picked up.
	 */
	private int screenHeight, screenWidth;
	/**
	 * -1 means not yet computed; loadScaledIcon fills it on first use.
	 */
	private int iconSize = -1;
	/**
	 * Each is loaded lazily by getStatusIcon and then kept; OFFLINE and NOOPU share offlineIcon.
	 */
	private Drawable armIcon, disarmedIcon, stayIcon, offlineIcon, emergencyIcon;

	public HomeOpuPagerAdapter(Context context, ArrayList<Device> list) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.opus = list;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
	}
	
	private void bindOpuInfo(Device opu, View layout) {
		UnderlineTextView serviceInfo = layout.findViewById(R.id.service_info);
		ImageView infoIcon = layout.findViewById(R.id.home_info);
		// The two checks of the same flag are complementary: hidden service info drops the
		// underline and icon, otherwise the settings value decides.
		if (AppBuildType.SignUpConfig.isServiceInfoHidden()) {
			serviceInfo.setUnderline(false);
			infoIcon.setVisibility(View.GONE);
		}
    	if (!AppBuildType.SignUpConfig.isServiceInfoHidden()) {
    		// "1" shows the info icon with plain text; any other value, null included, hides the
    		// icon and underlines the text at 14 sp.
    		if ("1".equals(opu.getSettingsData())) {
    			infoIcon.setVisibility(View.VISIBLE);
    			serviceInfo.setUnderline(false);
    		} else {
    			infoIcon.setVisibility(View.GONE);
    			serviceInfo.setUnderline(true);
    			serviceInfo.setTextSize(14);
    		}
		}

		// The label is a string resource that DeviceAccessPolicy picks for this device.
		int stringRes = DeviceAccessPolicy.INSTANCE.getServicePlanStringRes(opu);

		serviceInfo.setText(stringRes);		
	}
	
	private void bindHeaderButtons(View layout) {
		ViewGroup armArea = (ViewGroup) layout.findViewById(R.id.arm_flayout);
		// Placeholder and device pages get the same arm and emergency handlers, which do not
		// depend on the page.
		armArea.setOnClickListener((v) -> openArmActivity());

		ViewGroup emergArea = (ViewGroup) layout.findViewById(R.id.emerg_flayout);
		emergArea.setOnClickListener((v) -> openEmergencyActivity());

		Button emergBtn = (Button) layout.findViewById(R.id.emerg_btn);
		Drawable emergIcon = getStatusIcon(OpuStatus.EMERGENCY);
		emergBtn.setCompoundDrawablesWithIntrinsicBounds(emergIcon, null, null, null);
	}

	public void setOpus(ArrayList<Device> list) {
		opus = list;
		notifyDataSetChanged();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns each page's root view, so identity is the match.
		return view == object;
	}

	@Override
	public int getCount() {
		if (opus != null)
			return opus.size();
		else
			return 0;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object objects) {
		// Returning POSITION_NONE for every page makes the pager destroy and re-create all pages
		// on each data change.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A lone entry with address "-1" stands for no device and gets the placeholder page.
		if (opus.size() == 1 && "-1".equals(opus.get(0).getAddress()))
			return createNoOpuView(container);
		else
			return createOpuView(container, position);
	}
	
	private Object createNoOpuView(ViewGroup container) {
		View layout = inflateHeader(true);

		ImageView landmark = (ImageView) layout.findViewById(R.id.landmark);
		landmark.setVisibility(View.INVISIBLE);
		
		TextView text = (TextView) layout.findViewById(R.id.opu_name);
		text.setText(R.string.activate_device);

    	ViewGroup serviceArea = (ViewGroup) layout.findViewById(R.id.service_area);
    	// INVISIBLE replaces the GONE set by inflateHeader, so the service area keeps its space
    	// while showing nothing.
    	serviceArea.setVisibility(View.INVISIBLE);

    	Button armBtn = (Button) layout.findViewById(R.id.arm_btn);
		armBtn.setText(R.string.no_opu);
		Drawable icon = getStatusIcon(OpuStatus.NOOPU);
		armBtn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    	
		ViewGroup fly = (ViewGroup) layout.findViewById(R.id.arrow_flayout);
		// The placeholder's arrow opens the device list without selecting a device, unlike a
		// device page's arrow.
		fly.setOnClickListener((v) -> openDeviceList());
		
		bindHeaderButtons(layout);
		
		// The page is added to the container before being returned, since the pager only keeps the
		// returned object.
		container.addView(layout, 0);
		return layout;
	}
	
	private Object createOpuView(ViewGroup container, int position) {
		final Device opu = opus.get(position);

		View layout = inflateHeader(false);
		// Name landmark
		ImageView landmark = (ImageView) layout.findViewById(R.id.landmark);
		// Only VIRTUAL devices change the landmark image; the others keep the layout's default.
		if (Device.Category.VIRTUAL == opu.getCategory()) {
			landmark.setImageResource(R.drawable.home_virtual_opu);
		}
		TextView opuName = (TextView) layout.findViewById(R.id.opu_name);
		// The firmware value is what appears as the page name.
		opuName.setText(opu.getFirmware());
		
		ViewGroup serviceArea = (ViewGroup) layout.findViewById(R.id.service_area);
		if (!AppBuildType.SignUpConfig.isPromoteDisabled()) {
			// The lambda captures this page's device, so the promote dialog gets that device's
			// address.
			serviceArea.setOnClickListener((v) -> showToast(opu.getAddress()));
		}
		bindOpuInfo(opu, layout);

		String statusString;
		OpuStatus status;
		// Order of checks: no schedule gives OFFLINE; otherwise isConnected gives ARM, then
		// isOffline gives STAYMODE, and anything else DISARM. For example, a device with a
		// schedule that is not connected but isOffline shows the stay-mode text and icon.
		if (opu.hasSchedule()) {
			if (opu.isConnected()) {
				statusString = context.getString(R.string.armed);
				status = OpuStatus.ARM;
			} else if (opu.isOffline()) {
				statusString = context.getString(R.string.stay_mode);
				status = OpuStatus.STAYMODE;
			} else {
				statusString = context.getString(R.string.disarmed);
				status = OpuStatus.DISARM;
			}
		} else {
			statusString = context.getString(R.string.offline);
			status = OpuStatus.OFFLINE;
		}

		// Arm Status
		Button armBtn = (Button) layout.findViewById(R.id.arm_btn);
		armBtn.setText(statusString);

		Drawable statusIcon = getStatusIcon(status);
		armBtn.setCompoundDrawablesWithIntrinsicBounds(statusIcon, null, null, null);

		// Arrow
		ViewGroup fly = (ViewGroup) layout.findViewById(R.id.arrow_flayout);
		// The device is read back from the arrow's tag at click time; the tag is set on the next
		// line.
		fly.setOnClickListener((v) -> openOpuDevices((Device) v.getTag()));
		fly.setTag(opu);

		// Multiplies the arrow area's width by the factor ViewUtils derives from the current edit
		// text's size; a 100 px width with a factor of 1.2 becomes 120 px.
		float opuNameWidthIdx = ViewUtils.getScreenWidthInEm(context, OGApplication.getCurrentEditText().getTextSize());
		fly.getLayoutParams().width = (int) (fly.getLayoutParams().width * opuNameWidthIdx);
		
		bindHeaderButtons(layout);

		container.addView(layout, 0);
		return layout;
	}

	private void openArmActivity() {
		try {
			// The launch source is set on the shared session manager before the activity starts;
			// any exception from either step is printed and the screen does not open.
			OGApplication.getInstance().getSessionManager().armLaunchSource = 3;
			context.startActivity(new Intent(context, OGArmActivity.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void openEmergencyActivity() {
		context.startActivity(new Intent(context, OGEmergencyActivity.class));
	}
	
	private void openDeviceList() {
		context.startActivity(new Intent(context, OGDeviceListActivity.class));
	}

	private void showToast(String opuId) {
		// Opens the promote dialog rather than a toast, passing the device address and false.
		DragonUiHelper.showPromoteDialog(context, opuId, false);
	}

	private Drawable getStatusIcon(OpuStatus status) {
		// Each case loads its drawable on first request and caches it; if loading gave null the
		// field stays null and the next call tries again.
		Drawable icon = null;
		
		switch (status) {
		case ARM:
			if (armIcon == null) {
				armIcon = loadScaledIcon(R.drawable.icon_home_arm);
			}
			icon = armIcon;
			break;
		case DISARM:
			if (disarmedIcon == null) {
				disarmedIcon = loadScaledIcon(R.drawable.icon_home_disarmed);
			}
			icon = disarmedIcon;
			break;
		case STAYMODE:
			if (stayIcon == null) {
				stayIcon = loadScaledIcon(R.drawable.icon_home_staymode);
			}
			icon = stayIcon;
			break;
		case OFFLINE:
		// The placeholder status reuses the offline icon.
		case NOOPU:
			if (offlineIcon == null) {
				offlineIcon = loadScaledIcon(R.drawable.icon_home_offline);
			}
			icon = offlineIcon;
			break;
		case EMERGENCY:
			if (emergencyIcon == null) {
				emergencyIcon = loadScaledIcon(R.drawable.icon_home_emergency);
			}
			icon = emergencyIcon;
			break;
		}
		
		return icon;
	}
	
	private Drawable loadScaledIcon(int resId) {
		// Computed once from the screen width: 1080 px with a resource fraction of 0.1 gives icons
		// 108 px square.
		if (iconSize == -1)
			iconSize = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_icon_size));
		
		Drawable drawable = context.getResources().getDrawable(resId);
		if (drawable == null)
			return null;
		
		// The resource must be a bitmap drawable for this cast to succeed.
		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
		if (bmp == null)
			return null;
		
		// Scaled to a square whatever the source aspect ratio, with filtering on.
		return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true));
	}
	
	private View inflateHeader(boolean noOpu) {
		// Inflated without a parent; the create methods add it to the pager's container.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.home_header_opu, null);

		// layout
		RelativeLayout infoLayout = (RelativeLayout) layout.findViewById(R.id.info_view);
		((ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams()).leftMargin = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_info_layout_left_margin));
		((ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams()).rightMargin = (int) (screenWidth * (ViewUtils.getResourceFloat(context, R.dimen.home_header_info_layout_right_margin)));
		((ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams()).topMargin = (int) (screenHeight * (ViewUtils.getResourceFloat(context, R.dimen.home_header_info_layout_top_margin)));
		((ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams()).bottomMargin = (int) (screenHeight * (ViewUtils.getResourceFloat(context, R.dimen.home_header_info_layout_bottom_margin)));

		// landmark
		ImageView landmark = (ImageView) layout.findViewById(R.id.landmark);
		if (noOpu) {
			landmark.setVisibility(View.INVISIBLE);
		} else {
			landmark.setVisibility(View.VISIBLE);
			landmark.getLayoutParams().width = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_landmark_width));
			((ViewGroup.MarginLayoutParams) landmark.getLayoutParams()).leftMargin = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_landmark_left_margin));
		}

		// opu_information
		TextView opuName = (TextView) layout.findViewById(R.id.opu_name);
		if (noOpu) {
			opuName.getLayoutParams().width = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_opuname_width_empty));
			opuName.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			opuName.getLayoutParams().width = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_opuname_width));
			((ViewGroup.MarginLayoutParams) opuName.getLayoutParams()).topMargin = (int) (screenHeight * ViewUtils.getResourceFloat(context, R.dimen.home_header_opuname_top_margin));
		}
		
		ViewGroup serviceArea = (ViewGroup) layout.findViewById(R.id.service_area);
		if (noOpu) {
			serviceArea.setVisibility(View.GONE);
		} else {
			serviceArea.getLayoutParams().width = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_opuname_width));
		}

		// arrow
		float left_margin = ViewUtils.getResourceFloat(context, R.dimen.home_header_landmark_width) + 
				ViewUtils.getResourceFloat(context, R.dimen.home_header_landmark_left_margin) + 
				(noOpu ? ViewUtils.getResourceFloat(context, R.dimen.home_header_arrow_left_margin_empty) : ViewUtils.getResourceFloat(context, R.dimen.home_header_arrow_left_margin));

		// The arrow's left margin is the sum of the landmark width, the landmark's left margin and
		// the arrow gap (the empty variant for the placeholder), times the screen width, which
		// puts it past the landmark; fractions 0.2, 0.05 and 0.6 on a 1080 px screen give 918 px.
		ViewGroup arrowLayout = (ViewGroup) layout.findViewById(R.id.arrow_flayout);
		((ViewGroup.MarginLayoutParams) arrowLayout.getLayoutParams()).leftMargin = (int) (screenWidth * left_margin);
		
		ImageView arrow = (ImageView) layout.findViewById(R.id.arrow);
		// The arrow is a square sized from the screen height, not the width.
		arrow.getLayoutParams().height = arrow.getLayoutParams().width = (int)(screenHeight * ViewUtils.getResourceFloat(context, R.dimen.home_header_arrow_size));

		// button_layout
		ViewGroup buttonLayout = (ViewGroup) layout.findViewById(R.id.button_view);
		// The button row's height and bottom margin follow the screen height, while the two
		// buttons and the spacer between them follow the width.
		buttonLayout.getLayoutParams().height = (int) (screenHeight * ViewUtils.getResourceFloat(context, R.dimen.home_header_button_layout_height));
		((ViewGroup.MarginLayoutParams) buttonLayout.getLayoutParams()).bottomMargin = (int) (screenHeight * ViewUtils.getResourceFloat(context, R.dimen.home_header_button_layout_bottom_margin));

		// button
		ViewGroup armLayout = (ViewGroup) layout.findViewById(R.id.arm_flayout);
		armLayout.getLayoutParams().width = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_button_width));
		ViewGroup emergLayout = (ViewGroup) layout.findViewById(R.id.emerg_flayout);
		emergLayout.getLayoutParams().width = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_button_width));
		View paddingView = layout.findViewById(R.id.button_view_padding);
		paddingView.getLayoutParams().width = (int) (screenWidth * ViewUtils.getResourceFloat(context, R.dimen.home_header_button_padding_width));

		return layout;
	}

	private void openOpuDevices(Device opu) {
		Intent intent = new Intent(context, OGDeviceListActivity.class);
		// The static DeviceManager.logTag is set to this device's address before the list opens;
		// the intent itself carries no extra.
		DeviceManager.logTag = opu.getAddress();
		context.startActivity(intent);
	}
	
	/**
	 * NOOPU serves the placeholder page and EMERGENCY the emergency button; the others come from
	 * the device checks in createOpuView.
	 */
	enum OpuStatus {
		ARM, DISARM, STAYMODE, OFFLINE, NOOPU, EMERGENCY
	}
}
