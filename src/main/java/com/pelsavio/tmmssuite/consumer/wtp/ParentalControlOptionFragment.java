/*
 * Shows and edits the parental control settings: three level images, deny and allow list entries
 * with their item counts, and buttons for setting up or changing the local password. Level
 * changes, status toggles and password changes first go through a password-check activity.
 * onActivityResult matches the request code to the action and performs it once the check returns
 * result code 100. After the first accepted check, later level and status changes apply directly.
 * Settings live in the shared ParentalControlPrefs instance, and the host WtpMainActivity is told
 * when they change.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.parentalcontrol.ParentalControlPrefs;
import app.util2.LogTag;
import app.util2.PermissionHelper;
import app.wtp.store.PcAllowList;
import app.wtp.store.PcDenyList;

public class ParentalControlOptionFragment extends Fragment {
	private static final String TAG = LogTag.buildTag(ParentalControlOptionFragment.class);

	private Context context = null;
	private FragmentActivity activity = null;

	ParentalControlPrefs pcSettings=null;

	private final ScrollView scrollView=null;
	private FrameLayout pcOptions=null;
	private LinearLayout unloginLayout=null;
	private RelativeLayout blackListLayout =null;
	private RelativeLayout whiteListLayout =null;

	private ImageView[] levelImages;
	private TextView[] levelTexts;
	private TextView descriptionView;
	private Switcher switcher = null;
	private Button setupAccountButton;
	private Button changePasswordButton;
	private TextView blackListDesc;
	private TextView whiteListDesc;

	/**
	 * Set only by an accepted password result and cleared only in onCreate. Because the instance
	 * is retained, one accepted check unlocks direct level and status changes across configuration
	 * changes too.
	 */
	private boolean resultReceived=false;
	/**
	 * Level tapped before a password check, applied when request code 2 comes back accepted.
	 */
	private int pendingLevel = -1;
	
	/**
	 * Cached accessibility state read by the level click handler. It is refreshed only through
	 * updatePcEnabled, from onResume and togglePcSetting.
	 */
	private boolean pcEnabled = false;

	private boolean updatePcEnabled(){
		pcEnabled=PermissionHelper.isBrowserAccessibilityEnabled();
		return pcEnabled;
	}

	/**
	 * Image index i stands for level 2-i. For example, level 0 highlights the image at index 2,
	 * and the other two are drawn unselected. With isPcOpen false, every image is unselected and
	 * nothing is stored.
	 */
	private void updateLevelView(boolean isPcOpen,int level) {
		int count = levelImages.length;
		//高：0, 中：1，低：2
		int num = 2-level;

		for (int i = 0; i < count; i++) {
			if (num == i && isPcOpen) {
				// Writes and notifies the activity only on a real change, so repeated redraws of
				// the same level stay silent.
				if (pcSettings.get(ParentalControlPrefs.pcLevel) != level) {
					pcSettings.put(ParentalControlPrefs.pcLevel, level);
					((WtpMainActivity) activity).onPcSettingsChanged();
				}
				levelImages[i].setBackgroundResource(R.drawable.btn_level_control_drag);
				levelTexts[i].setTypeface(null, Typeface.BOLD);
				setDescription(level);
			} else {
				levelImages[i].setBackgroundResource(R.drawable.btn_level_control_unselected);
				levelTexts[i].setTypeface(null, Typeface.NORMAL);
			}
		}
		if(!isPcOpen)
			setDescription(-1);
	}

	/**
	 * Any value outside 0 to 2, such as the -1 used when control is off, shows the off text.
	 */
	private void setDescription(int level){
		int descResId;
		switch(level){
			case 0:
				descResId=R.string.pc_info_low;
				break;
			case 1:
				descResId=R.string.pc_info_middle;
				break;
			case 2:
				descResId=R.string.pc_info_high;
				break;
			default:
				descResId=R.string.off;
				break;
		}

		descriptionView.setText(descResId);
	}
	
	/**
	 * The request code tells onActivityResult which action to finish: 2 for a level tap, 1 for the
	 * status toggle, 4 for a password change.
	 */
	private void startPasswordCheck(int requestCode){
		Intent newIntent = new Intent(context,ParentalControlLocalPasswordCheckActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(newIntent, requestCode);
	}

	/**
	 * The level images stay clickable here; their handler checks pcStatus and pcEnabled itself.
	 */
	private void disableControls(){
		pcOptions.setForeground(getResources().getDrawable(R.drawable.img_disable_mask));
		blackListLayout.setClickable(false);
		whiteListLayout.setClickable(false);
		if(null != switcher) {
			switcher.setCanChange(false);
		}
		if(null != changePasswordButton) {
			changePasswordButton.setClickable(false);
		}
	}
	private void enableControls(){
		pcOptions.setForeground(null);
		blackListLayout.setClickable(true);
		whiteListLayout.setClickable(true);
		if(null != switcher) {
			switcher.setCanChange(true);
		}
		if(null != changePasswordButton) {
			changePasswordButton.setClickable(true);
		}
	}
	
	private void openBwList(int listType) {
		Bundle b = new Bundle();
		Intent i = new Intent();
		i.setClass(getActivity(), WtpBWListActivity.class);

		// Type 1 comes from the deny list row and type 2 from the allow list row.
		b.putInt("wtp_list_type", listType);
		b.putInt("wtp_func_type", 2);

		i.putExtras(b);
		startActivity(i);
	}

	private void openPasswordSetup() {
		// Status is forced off first, because the accepted result for request code 1 runs
		// togglePcSetting, which then turns it on.
		pcSettings.put(ParentalControlPrefs.pcStatus, false);
		Intent newIntent = new Intent();
		newIntent.setClass(getActivity(), ParentalControlLocalPasswordSetActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(newIntent, 1);
	}
	
	/**
	 * Turning control on enables the controls only when the accessibility check passes; otherwise
	 * the status is stored as on while the controls stay masked.
	 */
	private void togglePcSetting(){
		if(pcSettings.get(ParentalControlPrefs.pcStatus)){
			pcSettings.put(ParentalControlPrefs.pcStatus,false);
			disableControls();
		}else{
			pcSettings.put(ParentalControlPrefs.pcStatus,true);
			if(updatePcEnabled()) {
				enableControls();
			}
			else disableControls();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated");

		// The activity and prefs must be set before bindViews and initListeners, and before
		// onResume reads pcSettings.
		activity = getActivity();
		context = activity;
		pcSettings=ParentalControlPrefs.getInstance();

		bindViews();
		initListeners();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("onActivityResult", "check resultCode" + resultCode);
		// Only result code 100 is acted on. Any other result changes nothing and leaves
		// resultReceived as it was.
		switch (resultCode) {
			// password accepted
			case 100:

				switch ((requestCode)) {
					// level change
					case 2:
						updateLevelView(pcSettings.get(ParentalControlPrefs.pcStatus), pendingLevel);
						break;
					// status switch or password setup
					case 1:
						// The toggle runs first so that updateLevelView and the status fragment
						// read the new status.
						togglePcSetting();
						updateLevelView(pcSettings.get(ParentalControlPrefs.pcStatus), pcSettings.get(ParentalControlPrefs.pcLevel));
						((WtpMainActivity) activity).onPcSettingsChanged();
						WtpStatusFragment.refreshPcToggle();
						break;
					// password change
					case 4:
						// An accepted check for a password change opens the password-setting
						// screen without waiting for a result.
						Intent i=new Intent();
						i.setClass(getActivity(), ParentalControlLocalPasswordSetActivity.class);
						startActivity(i);
						break;
				}

				resultReceived=true;
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRetainInstance(true);

		Log.d(TAG, "onCreate");

		resultReceived=false;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.wtp_pc_fragment, container, false);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without a password, only the setup prompt is shown, and the level views are not redrawn.
		if (pcSettings.hasPassword()) {
			pcOptions.setVisibility(View.VISIBLE);
			unloginLayout.setVisibility(View.GONE);

			if(pcSettings.get(ParentalControlPrefs.pcStatus)){
				// With the status on but the accessibility check failing, levels draw unselected
				// with the off text, and the stored level is kept.
				if(updatePcEnabled()){
					enableControls();
					updateLevelView(pcSettings.get(ParentalControlPrefs.pcStatus),
							pcSettings.get(ParentalControlPrefs.pcLevel));
				}
				else{
					disableControls();
					updateLevelView(false, pcSettings.get(ParentalControlPrefs.pcLevel));
				}
			}else{
				disableControls();
			}
		} else {
			// no password set up yet
			pcOptions.setVisibility(View.GONE);
			unloginLayout.setVisibility(View.VISIBLE);
		}
		
		// Counts are read again on each resume, so returning from a list screen shows the current
		// numbers.
		PcDenyList pDenyList = new PcDenyList(context);
		
		int black_list_count = pDenyList.count();
		PcAllowList pAllowList = new PcAllowList(context);
		
		int white_list_count = pAllowList.count();
			
		blackListDesc.setText(String.format( getString(R.string.wtp_block_list_count), black_list_count ));
		whiteListDesc.setText(String.format( getString(R.string.wtp_approved_list_count), white_list_count ));
	}


	public void initListeners(){
		for(int i=0;i<levelImages.length;i++){
			final ImageView imageView = levelImages[i];
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps do nothing while control is off or accessibility is disabled.
					if(!pcSettings.get(ParentalControlPrefs.pcStatus) || !pcEnabled){
						return;
					}

					int id = v.getId();
					int si = -1;
					// Maps the tapped view back to a level. For example, the image at index 0
					// gives level 2. An id that matches none leaves -1.
					for(int i=0;i<levelImages.length;i++){
						if(id==levelImages[i].getId()){
							si=2-i;
						}
					}

					if(resultReceived){
						updateLevelView(true, si);
					}else{
						pendingLevel=si;
						startPasswordCheck(2);
					}
				}
			});

		}

		blackListLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openBwList(1);
			}
		});

		whiteListLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openBwList(2);
			}
		});

		setupAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openPasswordSetup();
			}
		});

		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startPasswordCheck(4);
			}
		});
	}

	protected void bindViews() {
		// Views are looked up through the activity, so the fragment layout must already be part of
		// the activity's view tree.
		pcOptions =(FrameLayout)activity.findViewById(R.id.pc_options);
		unloginLayout=(LinearLayout) activity.findViewById(R.id.pc_unlogin);
		ImageView[] dragLevels={(ImageView)activity.findViewById(R.id.pc_image_low),
								(ImageView)activity.findViewById(R.id.pc_image_middle),
								(ImageView)activity.findViewById(R.id.pc_image_high)};
		this.levelImages=dragLevels;
		TextView[] levelViews={(TextView) activity.findViewById(R.id.pc_level_0),
								(TextView) activity.findViewById(R.id.pc_level_1),
								(TextView) activity.findViewById(R.id.pc_level_2)};
		// Labels are assigned in reverse, so text index i carries the label for level 2-i,
		// matching the images.
		levelViews[0].setText(R.string.pc_level_2);
		levelViews[1].setText(R.string.pc_level_1);
		levelViews[2].setText(R.string.pc_level_0);
		this.levelTexts=levelViews;
		blackListLayout = (RelativeLayout) activity.findViewById(R.id.rl_pc_black_list);
		whiteListLayout = (RelativeLayout) activity.findViewById(R.id.rl_pc_white_list);
		descriptionView= (TextView) activity.findViewById(R.id.pc_description);
		this.switcher = (Switcher) activity.findViewById(R.id.up_switcher);
		if(switcher != null) {
			this.switcher.setOnSwitchListener(new Switcher.OnSwitchListener() {
				@Override
				public void onSwitchChanged(View switcher, boolean newStatus) {
					// Acts only while the stored status is off, passing the opposite of the new
					// switch state to setEnable.
					if (!pcSettings.get(ParentalControlPrefs.pcStatus).booleanValue()) {
						ParentalControlOptionFragment.this.switcher.setEnable(!newStatus);
					}
				}
			});
		}
		setupAccountButton=(Button)activity.findViewById(R.id.btn_setup_account);
		changePasswordButton=(Button)activity.findViewById(R.id.btn_change_password);
		
		blackListDesc = (TextView)activity.findViewById(R.id.pc_black_list_desc);
		whiteListDesc = (TextView)activity.findViewById(R.id.pc_white_list_desc);
	}

	/**
	 * May be called from outside before onActivityCreated has set pcSettings, hence the null
	 * guard.
	 */
	public void onPcStatusChanged(){
		if(pcSettings==null){
			Log.e(TAG, "onPcStatusChanged, mPcSettings is null");
			return;
		}
		// Before any accepted check, the toggle is deferred to onActivityResult under request code
		// 1.
		if(resultReceived){
			togglePcSetting();
			updateLevelView(pcSettings.get(ParentalControlPrefs.pcStatus)
					, pcSettings.get(ParentalControlPrefs.pcLevel));
			((WtpMainActivity) activity).onPcSettingsChanged();
		}else{
			startPasswordCheck(1);
		}
	}

}
