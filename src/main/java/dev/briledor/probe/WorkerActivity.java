/*
 * Builds a single text screen showing this process's id and private files directory through a
 * string resource, and logs the same text.
 */
package dev.briledor.probe;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public final class WorkerActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        TextView view = new TextView(this);
        String result = getString(
                R.string.probe_worker_result,
                android.os.Process.myPid(),
                getFilesDir());
        view.setText(result);
        // Padding values are raw pixels, not density-scaled units.
        view.setPadding(32, 100, 32, 32);
        setContentView(view);
        Log.i("TwinProbe", "WORKER " + result);
    }
}
