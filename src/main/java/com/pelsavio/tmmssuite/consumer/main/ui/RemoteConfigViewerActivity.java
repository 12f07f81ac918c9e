/*
 * Runs a debug screen that lists each remote config key with its fetched value and an editable
 * local override value. On create it shows a blocking progress dialog and loads the configs on a
 * background task, then refreshes the list and dismisses the dialog. The force-fetch button asks
 * RemoteConfigMgr to fetch everything with this activity as listener, and onFetchFinished
 * refreshes the list. A switch stores the local-value flag in LocalConfigStore and enables the
 * apply button, which writes each visible row's edited text back as that key's local value. The
 * adapter keeps no data of its own and reads keys and values from RemoteConfigMgr and
 * LocalConfigStore on every call, with position 0 reserved for a header row.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.frc.RemoteConfigMgr;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import localconfig.LocalConfigStore;
import app.util2.LogTag;

public class RemoteConfigViewerActivity extends TrackedActivity implements RemoteConfigMgr.ConfigFetchListener {
    public static final String TAG = LogTag.buildTag(RemoteConfigViewerActivity.class);
    /**
     * Built with no Looper argument, so it is bound to the thread that creates the activity (the
     * main thread); it is handed to fetchAll together with this listener.
     */
    private final Handler handler = new Handler();
    private RecyclerView configList;
    private Switch useLocalSwitch;
    private Button forceFetchButton;
    private Button localValueButton;
    /**
     * Non-null only while the dialog is showing; show and dismiss use that null check, so repeated
     * calls to either are no-ops.
     */
    private ProgressDialog progressDialog;

    /**
     * This activity is passed as the ConfigFetchListener, so the outcome arrives in
     * onFetchFinished, which refreshes the list and re-enables the force-fetch button.
     */
    private void fetchAllConfigs() {
        Log.d(TAG, "fetch all configs");
        RemoteConfigMgr.getInstance().fetchAll(this, handler);
    }

    private void initViews() {
        forceFetchButton = (Button) findViewById(R.id.btn_force_fetch_remote_config);
        forceFetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only onFetchFinished re-enables this button, so repeated taps cannot start
                // overlapping fetches from here.
                forceFetchButton.setEnabled(false);
                fetchAllConfigs();
                if (useLocalSwitch.isChecked()) {
                    // This fires the switch's change listener, which stores the flag as off and
                    // greys out the apply button, so freshly fetched values are not masked by
                    // local ones.
                    useLocalSwitch.setChecked(false);
                }
            }
        });
        configList = (RecyclerView) findViewById(R.id.remote_config_list);
        configList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                configList.getContext(), new LinearLayoutManager(this).getOrientation());
        configList.addItemDecoration(dividerItemDecoration);
        configList.setHasFixedSize(true);
        configList.setAdapter(new ConfigAdapter());

        // Read and applied before the switch listener is attached, so the setChecked below does
        // not write the flag back to the store.
        boolean useLocalValue = new LocalConfigStore().isLocalValueEnabled();
        useLocalSwitch = (Switch) findViewById(R.id.use_local_value_sw);
        useLocalSwitch.setChecked(useLocalValue);

        localValueButton = (Button) findViewById(R.id.btn_use_local_value);
        // The apply button's colour and enabled state follow the stored flag; the switch listener
        // keeps them in sync afterwards.
        localValueButton.setTextColor(useLocalValue ? Color.BLACK : Color.GRAY);
        localValueButton.setEnabled(useLocalValue);
        useLocalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once, not when the apply button is pressed.
                new LocalConfigStore().setLocalValueEnabled(isChecked);
                localValueButton.setEnabled(isChecked);
                localValueButton.setTextColor(isChecked ? Color.BLACK : Color.GRAY);
            }
        });
        localValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays true unless at least one row's value is rejected by the store.
                boolean success = true;
                // position 0 is the header row
                for (int idx = configList.getAdapter().getItemCount() - 1; idx > 0; --idx) {
                    // Returns null for rows that are not laid out (scrolled off screen), and those
                    // rows are skipped. For example, with 20 keys and 8 rows visible, only those 8
                    // are saved.
                    RowViewHolder viewHolder =
                            (RowViewHolder) configList.findViewHolderForAdapterPosition(idx);
                    if (viewHolder == null) {
                        continue;
                    }
                    Log.d(TAG, viewHolder.keyView.getText().toString());
                    Log.d(TAG, viewHolder.localValueEdit.getText().toString());
                    // The key is read back from the row's label text, so that label must hold the
                    // exact config key. A rejected value triggers a toast naming the key, and the
                    // loop still goes on to the remaining rows.
                    boolean updated = new LocalConfigStore().setLocalValue(
                            viewHolder.keyView.getText().toString(),
                            viewHolder.localValueEdit.getText().toString());
                    if (!updated) {
                        success = false;
                        Toast.makeText(RemoteConfigViewerActivity.this, getString(R.string.wrong_value_set, viewHolder.keyView.getText().toString()), Toast.LENGTH_SHORT).show();
                    }
                }
                // Also shown when no row was visible, because success then stays true.
                if (success) {
                    Toast.makeText(RemoteConfigViewerActivity.this, R.string.correct_value_set, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showProgressDialog() {
        if (progressDialog != null) {
            return;
        }

        // The dialog cannot be cancelled and stays up until FetchConfigTask's onPostExecute
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }

        progressDialog.dismiss();
        progressDialog = null;
    }

    @SuppressLint("StaticFieldLeak")
    private class FetchConfigTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected  Void doInBackground(Void... v) {
            RemoteConfigMgr.getInstance().loadConfigs();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            configList.getAdapter().notifyDataSetChanged();
            dismissProgressDialog();
        }
    }

    @Override
    public void onFetchFinished(boolean success) {
        Log.d(TAG, "Finished fetch configs, refresh list");
        configList.getAdapter().notifyDataSetChanged();
        forceFetchButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.view_remote_config);
        getSupportActionBar().setTitle(R.string.remote_config_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the task starts, because onPostExecute calls the adapter that initViews
        // sets.
        initViews();
        showProgressDialog();

        new FetchConfigTask().execute();
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume(); Refresh list");
        // Rebinds every row from the current store values, so text that was typed into a row but
        // not applied is replaced.
        configList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Holds the header row at position 0; onBindViewHolder binds nothing into it.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the row's three views; the apply button reads keyView and localValueEdit back from
     * here.
     */
    public static class RowViewHolder extends RecyclerView.ViewHolder {

        public TextView keyView;
        public TextView valueView;
        public EditText localValueEdit;

        public RowViewHolder(View itemView) {
            super(itemView);
            keyView = (TextView) itemView.findViewById(R.id.row_config_key);
            valueView = (TextView) itemView.findViewById(R.id.row_config_value);
            localValueEdit = (EditText) itemView.findViewById(R.id.row_config_local_value);
        }
    }

    /**
     * Holds no data: every call queries the RemoteConfigMgr singleton and a new LocalConfigStore,
     * so notifyDataSetChanged is enough to show fresh values.
     */
    public static class ConfigAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // One extra item for the header. For example, 3 keys give 4 items, and positions 1 to
            // 3 map to keys 0 to 2.
            return RemoteConfigMgr.getInstance().getConfigKeys().size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }

            return 1;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            if (holder instanceof HeaderViewHolder) {
                return;
            }

            // Guards against casting position 0 to a row holder if a header position is ever bound
            // with a non-header holder.
            if (pos < 1) {
                return;
            }

            RowViewHolder rowViewHolder = ((RowViewHolder) holder);
            RemoteConfigMgr rcm = RemoteConfigMgr.getInstance();
            // Shifted by one to skip the header. For example, position 1 reads key index 0.
            String key = rcm.getConfigKeys().get(pos - 1);
            rowViewHolder.keyView.setText(key);
            rowViewHolder.valueView.setText(rcm.getConfigValue(key));

            String localValue = new LocalConfigStore().getLocalValue(key);
            rowViewHolder.localValueEdit.setText(localValue);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View view;
            // Views are inflated with attachToRoot false because RecyclerView attaches them
            // itself.
            if (viewType == 0) {
                view = LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.view_remote_config_header,
                        parent,
                        false);
                viewHolder = new HeaderViewHolder(view);
                return viewHolder;
            }

            view = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.view_remote_config_row,
                    parent,
                    false);
            viewHolder = new RowViewHolder(view);
            return viewHolder;
        }
    }
}
