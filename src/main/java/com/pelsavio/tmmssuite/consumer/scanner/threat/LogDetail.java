/*
 * Shows one scan-log or update-log entry from the intent extras that ScanLog's list puts on its
 * Intent, and offers a delete/cancel menu. onCreate reads the extras into the category and index
 * fields. It then fills or hides rows depending on whether the category is "updatelog" or
 * "scanlog". onOptionsItemSelected later uses those two fields to pick the store to delete from,
 * and it closes the screen after delete, cancel or home.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.scanhistory.ScanLogResolver;
import app.scanhistory.UpdateLogStore;
import app.util2.LogTag;

public class LogDetail extends AppCompatActivity {
    private static final String TAG = LogTag.buildTag(LogDetail.class);
    /**
     * Read only for scan logs: 1 labels the second result field as an app name, any other value
     * labels it as a file location.
     */
    int installType = 0;
    private String logCategory;
    /**
     * Stays -1 when there are no extras; Bundle.getInt returns 0 if "logindex" is absent.
     */
    private int logIndex = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.threat_scan_log_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ico_action_bar_tball);
        actionBar.setTitle(R.string.details);

        Bundle extras = getIntent().getExtras();
        // Without extras the layout keeps its default texts and logCategory stays null, so a later
        // delete removes nothing and only finishes.
        if (null == extras) {
            return;
        }

        String sLogType = extras.getString("logtype");
        String logResult = extras.getString("logresult");
        String logTime = extras.getString("logtime");
        logIndex = extras.getInt("logindex");
        logCategory = extras.getString("logcategory");

        TextView logTypes = findViewById(R.id.logtypes);
        TextView tvThreatType = findViewById(R.id.tv_threat_type);
        TextView tvThreatName = findViewById(R.id.tv_threat_log_detail_threat_name);
        TextView tvAppTitle = findViewById(R.id.tv_history_app_name);
        TextView tvAppName = findViewById(R.id.tv_history_app_name_content);
        TextView tvStatus = findViewById(R.id.tv_scan_history_status_content);
        // Set log type (e.g. scan/update)
        TextView tvLogType = findViewById(R.id.logtype);
        TextView tvTime = findViewById(R.id.log_time);

        // Update logs hide the threat and app-name rows and show the raw result string as the
        // status.
        if (logCategory.equalsIgnoreCase("updatelog")) {
            // set label
            logTypes.setText(R.string.updatetype);

            findViewById(R.id.ll_threat).setVisibility(View.GONE);
            findViewById(R.id.ll_app_name).setVisibility(View.GONE);
            tvStatus.setText(logResult);
        } else if (logCategory.equalsIgnoreCase("scanlog")) {
            // set label
            logTypes.setText(R.string.scantype);

            installType = extras.getInt("loginstalltype");
            // Scan logs hide the status row and instead split the result into threat name and app
            // or location.
            findViewById(R.id.ll_threat_log_detail_status).setVisibility(View.GONE);
            if (logResult != null) {
                // The result is pipe-separated, e.g. "Foo,Adware|com.example.app" gives name
                // "Foo", the adware type label and "com.example.app" in the app row; with fewer
                // than two fields no row is filled.
                String[] result = logResult.split("\\|");
                if (result.length >= 2) {
                    String threatName = result[0].trim();
                    // The second comma field of the trimmed name must equal "Adware" exactly, so
                    // "Foo, Adware" keeps the full "Foo, Adware" as the name and sets no type
                    // label.
                    String[] nameTemp = threatName.split(",");
                    if (nameTemp.length > 1) {
                        if (nameTemp[1].equals("Adware")) {
                            threatName = nameTemp[0].trim();
                            tvThreatType.setText(R.string.adware);
                        }
                    }
                    tvThreatName.setText(threatName);
                    if (installType == 1) {
                        tvAppTitle.setText(R.string.threat_scan_history_app_name);
                        tvAppName.setText(result[1]);
                    } else {
                        tvAppTitle.setText(R.string.threat_scan_history_file_location);
                        tvAppName.setText(result[1]);
                    }
                }
            }
        }
        // Set for every category, including unknown ones that skipped both branches above.
        tvLogType.setText(sLogType);
        tvTime.setText(logTime);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 263 builds an indeterminate, non-cancelable progress dialog; any other id returns
        // null, so no dialog is created for it.
        switch (id) {
        case 263:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.wait_deleting));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            return progressDialog;
        default:
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10 is delete and 12 is cancel; onOptionsItemSelected matches on these ids, and
        // the submenu's own item shows as an always-visible action icon.
        SubMenu delete = menu.addSubMenu(R.string.delete);
        delete.add(0, 10, 0, R.string.delete);
        delete.add(0, 12, 0, R.string.cancel);
        delete.getItem()
                .setIcon(R.drawable.btn_action_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d(TAG, "onOptionsItemSelected" + id);
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == 10) {
            // The constant is compared first so a null category does not throw; every other
            // non-null category, "scanlog" included, goes to ScanLogResolver.
            if ("updatelog".equalsIgnoreCase(logCategory)) {
                UpdateLogStore.deleteLogById(this.getApplicationContext(), logIndex);
            } else if (logCategory != null) {
                ScanLogResolver.deleteById(this.getApplicationContext(), logIndex);
            }
            // The screen closes after a delete even if no store was called.
            finish();
            return true;
        } else if (item.getItemId() == 12) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
