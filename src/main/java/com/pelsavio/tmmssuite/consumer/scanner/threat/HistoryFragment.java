/*
 * Builds a two-row list in code. Position 0 opens ScanLog and any other row opens UpdateLog.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * The log tab of the threat scanner settings: opens the scan log or the pattern update log.
 */
public class HistoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        // The row order is what the click handler relies on: index 0 is the anti-malware log and
        // index 1 is the update log. Reordering these rows means changing the position test below.
        String[] rows = {getString(R.string.anti_mal), getString(R.string.update)};
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(requireContext(), position == 0 ? ScanLog.class : UpdateLog.class)));
        return list;
    }
}
