/*
 * Drives ProbeActivity under Robolectric, mostly through Start.launch, and checks the screen, the
 * saved count, the rebuild, the worker screen, the report and what the background probes log.
 * Views are found by position under the content view's first child, so the tests depend on this
 * order: title, count and paths, +1, rebuild, worker, restore status, report. Log checks read
 * ShadowLog by tag, and the attest and spawn tests join the probe threads first because those
 * lines are written off the main thread.
 */
package dev.briledor.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class ProbeActivityTest {
    @After
    public void joinProbes() throws InterruptedException {
        // Each launch starts the attest and spawn threads; waiting here lets them end before the
        // next test begins.
        Start.joinProbes();
    }

    private static TextView view(ProbeActivity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void opensWithCountZeroAndFirstLaunch() throws Exception {
        ProbeActivity activity = Start.launch().get();
        // The second view packs three lines, count, package name and files directory, joined by
        // newlines.
        String[] texts = {"探针运行中", "计数：0\n包名：dev.briledor.probe\n文件目录：" + activity.getFilesDir(),
                "+1", "测试重建", "测试工作进程", "恢复状态：首次启动"};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], view(activity, i).getText().toString());
        }
        assertTrue(logs("TwinProbe").contains("START count=0 files=" + activity.getFilesDir()));
        // The lifecycle line must be the tag's first entry, so it is logged before START.
        assertTrue(logs("TwinProbe").get(0).startsWith("LIFECYCLE restored=initial pid="));
    }

    @Test
    public void plusOneCommitsAndShowsTheCount() throws Exception {
        ProbeActivity activity = Start.launch().get();
        view(activity, 2).performClick();
        view(activity, 2).performClick();
        assertTrue(view(activity, 1).getText().toString().startsWith("计数：2\n"));
        // The file is read straight from disk without idling the looper, so after two clicks the
        // count must already be written to isolation.xml.
        String saved = new String(Files.readAllBytes(
                activity.getDataDir().toPath().resolve("shared_prefs/isolation.xml")), "UTF-8");
        assertTrue(saved, saved.contains("name=\"count\" value=\"2\""));
    }

    @Test
    public void rebuildRestoresTheSavedState() throws Exception {
        ActivityController<ProbeActivity> controller = Start.launch();
        ProbeActivity first = controller.get();
        view(first, 3).performClick();
        // Runs what the rebuild click posted to the main thread; afterwards the controller holds a
        // new activity instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, controller.get());
        // The new instance must show restored-ok, so the state saved by the first instance reached
        // it.
        assertEquals("恢复状态：restored-ok", view(controller.get(), 5).getText().toString());
        assertTrue(logs("TwinProbe").stream().anyMatch(line -> line.startsWith("LIFECYCLE restored=restored-ok ")));
    }

    @Test
    public void workerButtonStartsWorkerWithItsPidAndFilesDir() throws Exception {
        ProbeActivity activity = Start.launch().get();
        view(activity, 4).performClick();
        // Robolectric only records the intent, and the test then builds the worker from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkerActivity.class.getName(), started.getComponent().getClassName());
        WorkerActivity worker = Robolectric.buildActivity(WorkerActivity.class, started).setup().get();
        // Robolectric runs the worker in the test's own process, so its pid is this JVM's pid.
        String expected = "工作进程 pid=" + android.os.Process.myPid() + "\n文件目录：" + worker.getFilesDir();
        ViewGroup content = worker.findViewById(android.R.id.content);
        assertEquals(expected, ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(logs("TwinProbe").contains("WORKER " + expected));
    }

    @Test
    public void reportHoldsTheNativeAndPathChecks() throws Exception {
        ProbeActivity activity = Start.launch().get();
        String report = view(activity, 6).getText().toString();
        String sourceDir = activity.getApplicationInfo().sourceDir;
        // The field after native= must equal this JVM's own pid.
        assertTrue(report, report.startsWith("native=" + ProcessHandle.current().pid() + " "));
        assertTrue(report, report.contains(" libMap=true "));
        assertTrue(report, report.contains("\nREADLINK exe=/"));
        assertTrue(report, report.contains("\ncodePaths=true "));
        // The path behind a file descriptor must be the APK's sourceDir and must match it by both
        // path and inode.
        assertTrue(report, report.contains("\nALIAS fdPath=" + sourceDir + " samePath=true sameInode=true\n"));
        assertTrue(report, report.contains("\nLEAK"));
    }

    @Test
    public void reportFailureShowsOnlyTheError() {
        // Without the host's nativeLibraryDir the path comparison throws inside the report.
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        // The report view then holds only the exception's text, and the part before the first
        // colon is the class name.
        assertEquals(NullPointerException.class.getName(), view(activity, 6).getText().toString().split(":")[0]);
    }

    @Test
    public void attestationLogsTheChainInPieces() throws Exception {
        Start.launch();
        // The chain is logged from the ts-attest-probe thread, so that thread must end before the
        // logs are read.
        Start.joinProbes();
        List<String> lines = logs("TwinProbeAttest");
        assertTrue(lines.toString(), lines.get(0).startsWith("ATTEST_OK chain="));
        int chain = Integer.parseInt(lines.get(0).substring("ATTEST_OK chain=".length()));
        assertTrue(chain > 0);
        for (int i = 0; i < chain; i++) {
            StringBuilder base64 = new StringBuilder();
            String length = null;
            for (String line : lines) {
                // The LEN line holds the certificate's byte count, and every other line with this
                // prefix is one Base64 piece; ATTEST_CERT1_ cannot match ATTEST_CERT10_, so pieces
                // from different indices don't mix.
                if (line.startsWith("ATTEST_CERT" + i + "_LEN=")) {
                    length = line.substring(line.indexOf('=') + 1);
                } else if (line.startsWith("ATTEST_CERT" + i + "_")) {
                    // A piece is the text after the first colon, and pieces are appended in log
                    // order.
                    String piece = line.substring(line.indexOf(':') + 1);
                    assertTrue(piece.length() <= 2500);
                    base64.append(piece);
                }
            }
            // Decoding the joined pieces must give exactly the LEN byte count, so a missing or
            // extra piece fails here.
            assertEquals(length, String.valueOf(Base64.decode(base64.toString(), Base64.NO_WRAP).length));
        }
    }

    @Test
    public void spawnRunsPmAndShell() throws Exception {
        Start.launch();
        Start.joinProbes();
        List<String> lines = logs("TwinProbeSpawn");
        // pm's single output line must name this package together with the test process's uid.
        assertTrue(lines.toString(), lines.contains("PMOUT:package:dev.briledor.probe uid:" + android.os.Process.myUid()));
        assertTrue(lines.toString(), lines.contains("PM_DONE lines=1"));
        // The shell output briledor-spawn-ok must be logged with the SHOUT prefix.
        assertTrue(lines.toString(), lines.contains("SHOUT:briledor-spawn-ok"));
    }
}
