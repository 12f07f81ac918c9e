/*
 * Shows two entries with blocked-history counts, one for type 0 and one for type 1, and opens
 * WtpHistoryActivity with the matching WtpHistoryType when an entry is tapped. Views are looked up
 * in the host activity's layout once the activity exists. Counts are recounted from HistoryRecords
 * on every resume. The type 1 entry is visible only while NetworkJobManager reports
 * needsLicenseRefresh as true.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import app.util2.LogTag;

import app.wtp.store.HistoryRecords;

public class WtpHistoryFragment extends Fragment{
    private static final String TAG = LogTag.buildTag(WtpHistoryFragment.class);

    /**
     * Application context set in onActivityCreated; updateCounts depends on it, and in the
     * fragment lifecycle onResume comes after onActivityCreated.
     */
    private Context context = null;
    private FragmentActivity activity = null;
    protected LinearLayout safeSurfLayout, pcLayout;
    protected TextView safeSurfDesc, pcDesc;

    /**
     * Looks up views through getActivity().findViewById, so these ids must be in the view tree
     * attached to the host activity.
     */
    private void initViews() {
        safeSurfLayout = (LinearLayout) getActivity().findViewById(R.id.ll_safe_surf_blocked_history);
        pcLayout = (LinearLayout) getActivity().findViewById(R.id.ll_pc_blocked_history);
        safeSurfDesc = (TextView) getActivity().findViewById(R.id.tv_safe_surf_history_desc);
        pcDesc = (TextView) getActivity().findViewById(R.id.tv_pc_history_desc);
        safeSurfLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getActivity(), WtpHistoryActivity.class);
                i.putExtra("WtpHistoryType", 0);
                startActivity(i);
            }
        });
        pcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getActivity(), WtpHistoryActivity.class);
                i.putExtra("WtpHistoryType", 1);
                startActivity(i);
            }
        });
        if (!NetworkJobManager.getInstance(context)
                .needsLicenseRefresh()) {
            pcLayout.setVisibility(View.GONE);
        } else {
            pcLayout.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Fills each count with the wtp_block_count format; 5 type 0 records, for example, format that
     * string with "5". The visibility check is repeated here so it is current on each resume.
     */
    private void updateCounts() {
        int safeSurfCount = HistoryRecords.countByType(context, 0);
        int pcCount = HistoryRecords.countByType(context, 1);
        safeSurfDesc.setText(String.format(getString(R.string.wtp_block_count),
                String.valueOf(safeSurfCount)));
        pcDesc.setText(String.format(getString(R.string.wtp_block_count), String.valueOf(pcCount)));
        if (!NetworkJobManager.getInstance(context)
                .needsLicenseRefresh()) {
            pcLayout.setVisibility(View.GONE);
        } else {
            pcLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        activity = getActivity();
        context = activity.getApplicationContext();
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance across configuration changes of the host activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wtp_history_fragment, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCounts();
    }
}
