/*
 * Keeps the blocked-number list in LiveData, loading it from the repository on a background
 * AsyncTask the first time and re-emitting the stored list afterwards. Because loaded turns true
 * only once a load finishes, calls made while the first load is still running each start another
 * task.
 */
package blocklist;

import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import antispam.BlockList;
import antispam.BlockListImpl;
import app.util2.LogTag;
import model.Label;

import java.util.ArrayList;

public class BlockListViewModel extends ViewModel {

    private static final String TAG = LogTag.buildTag(BlockListViewModel.class);

    private boolean loaded = false;
    private MutableLiveData<ArrayList<Label>> blockList = new MutableLiveData<>();
    private BlockList repository = BlockListImpl.getInstance();

    public MutableLiveData<ArrayList<Label>> getBlockList() {
        return blockList;
    }

    public void loadBlockList() {
        if (loaded) {
            // postValue re-delivers the same list object so observers run again without a reload.
            blockList.postValue(blockList.getValue());
        } else {
            new LoadBlockListTask().execute();
        }
    }

    private class LoadBlockListTask extends AsyncTask<Void, Void, ArrayList<Label>> {

        @Override
        protected ArrayList<Label> doInBackground(Void... voids) {
            Log.d(TAG, "Loading block list content...");
            ArrayList<Label> newBlockList = new ArrayList<>();
            // The repository fills the passed list in place.
            repository.loadBlockedNumbers(newBlockList);
            return newBlockList;
        }

        @Override
        protected void onPostExecute(ArrayList<Label> newBlockList) {
            Log.d(TAG, "Loading block list content finished. Notify to UI now.");
            blockList.setValue(newBlockList);
            // Set on the main thread after setting the value, so later loadBlockList calls reuse
            // the stored value.
            loaded = true;
        }
    }
}
