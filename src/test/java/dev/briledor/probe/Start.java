/*
 * This is shared test setup: launch prepares the host state and builds the activity for
 * ProbeActivityTest as well, and joinProbes lets show print the logs only after the background
 * probes finish.
 */
package dev.briledor.probe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.security.Security;

import stubs.AndroidKeyStore;

/**
 * The start: Robolectric is the host. It does the host's part for the installed app (the device
 * keystore registered, nativeLibraryDir at the built library), opens the launcher screen and
 * prints the text of every view on it, then what the app logged. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    static ActivityController<ProbeActivity> launch() throws Exception {
        // Security.addProvider returns -1 and adds nothing when a provider of that name is already
        // installed, so repeated launches register the stub only once.
        Security.addProvider(new AndroidKeyStore());
        // java.library.path must name the single directory that holds the built library; its
        // canonical path becomes nativeLibraryDir.
        String libraryDir = new File(System.getProperty("java.library.path")).getCanonicalPath();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libraryDir;
        // setup runs create, start and resume, so onCreate already sees the stub and the library
        // path.
        return Robolectric.buildActivity(ProbeActivity.class).setup();
    }

    /** Waits for the probe threads that ProbeActivity.onCreate starts. */
    static void joinProbes() throws InterruptedException {
        // Only live threads are listed, so a probe that has already finished is simply not joined.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ts-attest-probe") || thread.getName().equals("ts-spawn-probe")) {
                thread.join();
            }
        }
    }

    @Test
    public void show() throws Exception {
        ProbeActivity activity = launch().get();
        joinProbes();
        print(activity.findViewById(android.R.id.content));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("TwinProbe")) {
                System.out.println(item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
    }

    private static void print(View view) {
        // Buttons are TextViews, so their labels print too; groups are walked depth first in child
        // order.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
