/*
 * Builds a one-screen report of what the running app can observe about its own process, package
 * identity and surroundings, and logs it under fixed tags. onCreate lays out a counter kept in
 * private SharedPreferences, rebuild and worker buttons, and a restored-state line that pairs with
 * onSaveInstanceState. It then starts two background threads, one for a KeyStore attestation check
 * and one for child-process checks. Finally it loads the native library, reads /proc/self files,
 * queries PackageManager and settings, calls the native methods and joins all results into one
 * text; any throwable in that block replaces the report with the error text.
 */
package dev.briledor.probe;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ProbeActivity extends Activity {
    /**
     * None of the three native methods is bound until System.loadLibrary runs in onCreate, so
     * calling one before that throws UnsatisfiedLinkError.
     */
    private static native int nativePing();

    private static native String nativeReadlinkCheck();

    /**
     * Receives the APK path; the text it returns becomes its own line in the report.
     */
    private static native String nativeAliasCheck(String sourceDir);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This value is what onCreate shows after recreation; a first launch gets no bundle and
        // shows a separate string instead.
        outState.putString("probe-state", "restored-ok");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 80, 32, 32);

        TextView title = new TextView(this);
        title.setText(getString(R.string.probe_running));
        title.setTextSize(28);
        root.addView(title);

        // The counter lives in a private preferences file, so unlike the instance bundle it
        // survives recreate() and process restarts.
        SharedPreferences prefs =
                getSharedPreferences("isolation", MODE_PRIVATE);
        TextView state = new TextView(this);
        root.addView(state);
        // Re-reads the stored count on every call, so the label always reflects the latest commit.
        Runnable refresh =
                () -> state.setText(
                        getString(
                                R.string.probe_instance_details,
                                prefs.getInt("count", 0),
                                getPackageName(),
                                getFilesDir()));
        refresh.run();

        Button plus = new Button(this);
        plus.setText(getString(R.string.probe_plus_one));
        root.addView(plus);
        plus.setOnClickListener(
                v -> {
                    // commit() writes synchronously before refresh re-reads the count, so with a
                    // stored 3 the label shows 4 right after the click.
                    prefs.edit()
                            .putInt("count", prefs.getInt("count", 0) + 1)
                            .commit();
                    refresh.run();
                });

        Button recreateButton = new Button(this);
        recreateButton.setText(getString(R.string.probe_test_rebuild));
        root.addView(recreateButton);
        // recreate() goes through onSaveInstanceState, so the rebuilt activity shows the saved
        // value instead of the first-launch text.
        recreateButton.setOnClickListener(v -> recreate());

        Button workerButton = new Button(this);
        workerButton.setText(getString(R.string.probe_test_worker));
        root.addView(workerButton);
        workerButton.setOnClickListener(
                v ->
                        startActivity(
                                new Intent(this, WorkerActivity.class)));

        TextView restore = new TextView(this);
        String restored =
                savedInstanceState == null
                        ? getString(R.string.probe_first_launch)
                        : savedInstanceState.getString("probe-state");
        restore.setText(getString(R.string.probe_restore_status, restored));
        root.addView(restore);
        // The pid lets a log reader tell whether a recreation kept the same process.
        Log.i(
                "TwinProbe",
                "LIFECYCLE restored=" + (savedInstanceState == null ? "initial" : savedInstanceState.getString("probe-state")) + " pid=" + android.os.Process.myPid());
        setContentView(root);
        Log.i(
                "TwinProbe",
                "START count="
                        + prefs.getInt("count", 0)
                        + " files="
                        + getFilesDir());
        // Both probes run on their own threads, so their log lines can interleave with or follow
        // the report built below.
        runAttestationProbe();
        runSpawnProbe();

        TextView info = new TextView(this);
        root.addView(info);
        try {
            // Must precede every native call in this block; if loading fails the outer catch shows
            // the error and no report is produced.
            System.loadLibrary("twinprobe");
            ApplicationInfo app = getApplicationInfo();
            boolean mapsApk = false;
            boolean mapsNative = false;
            int rwx = 0;
            int execBss = 0;
            // A maps line holds address, permissions, offset, device, inode and an optional path;
            // limiting the split to 6 keeps a path containing spaces in the last field.
            try (BufferedReader reader =
                    new BufferedReader(
                            new FileReader("/proc/self/maps"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.trim().split("\\s+", 6);
                    if (fields.length < 2) {
                        continue;
                    }
                    // fields[1] is the permission string such as rw-p or r-xp; a mapping counts
                    // here when it is both writable and executable.
                    if (fields[1].contains("w")
                            && fields[1].contains("x")) {
                        rwx++;
                    }
                    // Counts executable regions that the kernel labels as anonymous .bss.
                    if (line.contains("[anon:.bss]")
                            && fields[1].contains("x")) {
                        execBss++;
                    }
                    // Only lines with a path field can match, and the path must equal sourceDir
                    // exactly for the APK to count as mapped.
                    if (fields.length == 6
                            && fields[5].equals(app.sourceDir)) {
                        mapsApk = true;
                    }
                    // The library counts only when mapped executable from nativeLibraryDir itself;
                    // a copy mapped from any other path leaves this false.
                    if (fields.length == 6
                            && fields[5].equals(
                                    app.nativeLibraryDir
                                            + "/libtwinprobe.so")
                            && fields[1].contains("x")) {
                        mapsNative = true;
                    }
                }
            }

            // The setting holds a flattened component name; when it is unset defaultIme is null
            // and imeVisible stays false.
            String defaultImeSetting =
                    Settings.Secure.getString(
                            getContentResolver(),
                            Settings.Secure
                                    .DEFAULT_INPUT_METHOD);
            ComponentName defaultIme =
                    defaultImeSetting == null
                            ? null
                            : ComponentName.unflattenFromString(defaultImeSetting);
            boolean imeVisible = false;
            if (defaultIme != null) {
                // imeVisible becomes true only if PackageManager can resolve the keyboard's
                // package; any exception from the lookup leaves it false.
                try {
                    getPackageManager()
                            .getPackageInfo(
                                    defaultIme.getPackageName(),
                                    0);
                    imeVisible = true;
                } catch (Exception ignored) {
                }
            }
            String report =
                    "native="
                            + nativePing()
                            + " apkMap="
                            + mapsApk
                            + " libMap="
                            + mapsNative
                            + " RWX="
                            + rwx
                            + " execBss="
                            + execBss
                            + " imeVisible="
                            + imeVisible;
            String[] ownPackages =
                    getPackageManager()
                            .getPackagesForUid(
                                    android.os.Process.myUid());
            // 99999 is expected to resolve to no packages.
            String[] unknownPackages =
                    getPackageManager().getPackagesForUid(99999);
            String[] systemServicePackages =
                    getPackageManager().getPackagesForUid(android.os.Process.SYSTEM_UID);
            // True only when the uid lookup returns a list that includes this package's name.
            boolean ownUid =
                    ownPackages != null
                            && Arrays.asList(ownPackages)
                                    .contains(getPackageName());
            // A null or zero-length result both count as empty.
            boolean unknownEmpty =
                    unknownPackages == null
                            || unknownPackages.length == 0;
            // true when the system uid does not claim this package
            boolean systemUid =
                    systemServicePackages == null
                            || !Arrays.asList(systemServicePackages)
                                    .contains(getPackageName());
            // Becomes true only when the lookup throws SecurityException; a null or empty result
            // leaves it false.
            boolean crossUserDenied = false;
            try {
                getPackageManager().getPackagesForUid(Integer.MAX_VALUE);
            } catch (SecurityException ignored) {
                crossUserDenied = true;
            }
            report +=
                    " ownUid="
                            + ownUid
                            + " unknownUid="
                            + unknownEmpty
                            + " systemUid="
                            + systemUid
                            + " crossUserDenied="
                            + crossUserDenied;
            // The native readlink result starts a new report line.
            report += '\n' + nativeReadlinkCheck();
            Set<String> applicationNames = new HashSet<>();
            Set<String> packageNames = new HashSet<>();
            List<ApplicationInfo> installedApplications =
                    getPackageManager()
                            .getInstalledApplications(0);
            List<PackageInfo> installedPackages =
                    getPackageManager()
                            .getInstalledPackages(0);
            for (ApplicationInfo item : installedApplications) {
                applicationNames.add(item.packageName);
            }
            for (PackageInfo item : installedPackages) {
                packageNames.add(item.packageName);
            }
            // resolveAll stays true only if every listed package resolves through both
            // getPackageInfo and getApplicationInfo; a single NameNotFoundException turns it
            // false.
            boolean resolvable = true;
            for (String packageName : packageNames) {
                try {
                    getPackageManager()
                            .getPackageInfo(packageName, 0);
                    getPackageManager()
                            .getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException error) {
                    resolvable = false;
                }
            }
            // True when PackageManager reports INTERNET as not granted to this package.
            boolean undeclaredDenied =
                    getPackageManager()
                            .checkPermission(
                                    Manifest.permission.INTERNET,
                                    getPackageName())
                            == PackageManager.PERMISSION_DENIED;
            // packageLists requires identical name sets and no duplicates, since each set size
            // must equal its list size; 120 applications and 120 packages with the same names
            // gives true, while one repeated name in either list gives false.
            report +=
                    "\npackageLists="
                            + (applicationNames.equals(packageNames)
                                    && applicationNames.size()
                                            == installedApplications.size()
                                    && packageNames.size() == installedPackages.size())
                            + " resolveAll="
                            + resolvable
                            + " undeclaredDenied="
                            + undeclaredDenied;
            // True when no default keyboard is configured; otherwise its package must appear in
            // both installed lists.
            boolean imeKnown =
                    defaultIme == null
                            || (applicationNames.contains(
                                            defaultIme.getPackageName())
                                    && packageNames.contains(
                                            defaultIme.getPackageName()));
            boolean apkReadable;
            // One successful byte read shows the file is readable; if the file cannot be opened
            // the exception escapes to the outer catch and the whole report is replaced by the
            // error.
            try (FileInputStream apk = new FileInputStream(app.sourceDir)) {
                apkReadable = apk.read() >= 0;
            }
            boolean publicReadable;
            try (FileInputStream apk =
                    new FileInputStream(app.publicSourceDir)) {
                publicReadable = apk.read() >= 0;
            }
            report +=
                    "\nimeLists="
                            + imeKnown
                            + " apkReadable="
                            + apkReadable
                            + " publicReadable="
                            + publicReadable;
            // Compares the Context's own paths with a fresh lookup of this package; all five
            // comparisons must hold for codePaths to be true.
            ApplicationInfo official =
                    getPackageManager()
                            .getApplicationInfo(getPackageName(), 0);
            boolean officialPaths =
                    getPackageCodePath().equals(app.sourceDir)
                            && getPackageResourcePath()
                                    .equals(app.publicSourceDir)
                            && app.sourceDir.equals(official.sourceDir)
                            && app.publicSourceDir.equals(
                                    official.publicSourceDir)
                            && app.nativeLibraryDir.equals(
                                    official.nativeLibraryDir);
            // These fields are looked up by reflection because they are not in the public SDK; if
            // either is absent getField throws and the outer catch replaces the report.
            String expectedScanDir =
                    (String) app.getClass().getField("scanSourceDir").get(app);
            String expectedScanPublicDir =
                    (String) app.getClass().getField("scanPublicSourceDir").get(app);
            // scanPaths needs both APK parent directories to equal the scan fields and the data
            // directory (the parent of getFilesDir) to differ from the code scan directory.
            boolean scanPaths =
                    new File(app.sourceDir).getParent()
                                    .equals(expectedScanDir)
                            && new File(app.publicSourceDir)
                                            .getParent()
                                            .equals(expectedScanPublicDir)
                            && !getFilesDir()
                                    .getParent()
                                    .equals(expectedScanDir);
            report +=
                    "\ncodePaths="
                            + officialPaths
                            + " scanPaths="
                            + scanPaths;
            report += '\n' + nativeAliasCheck(app.sourceDir);
            // readText returns an empty string on any failure, so the status lines then stay empty
            // rather than aborting the report.
            String status =
                    readText("/proc/self/status");
            String uidLine = "";
            String gidLine = "";
            String groupsLine = "";
            // If a key appears more than once, the last matching line wins.
            for (String line : status.split("\n")) {
                if (line.startsWith("Uid:")) {
                    uidLine = line.trim();
                }
                if (line.startsWith("Gid:")) {
                    gidLine = line.trim();
                }
                if (line.startsWith("Groups:")) {
                    groupsLine = line.trim();
                }
            }
            // Read again as whole text so the checks below can use plain substring searches.
            String maps = readText("/proc/self/maps");
            boolean sourceDirMapped = maps.contains(app.sourceDir);
            // True if any part of the maps text contains either marker substring, not only a path
            // field.
            boolean virtualCode =
                    maps.contains("/virtual/code/")
                            || maps.contains("com.cw.vir/virtual");
            // Counts executable mappings that have no path field, meaning fewer than six fields
            // after the split.
            int anonExec = 0;
            for (String line : maps.split("\n")) {
                String[] fields = line.trim().split("\\s+", 6);
                if (fields.length >= 2
                        && fields[1].contains("x")
                        && fields.length < 6) {
                    anonExec++;
                }
            }
            // True when the path does not exist or is not visible to this process; the check
            // cannot tell the two apart.
            boolean studioDeviceHidden = !new File("/data/local/tmp/.studio").exists();
            String dataDirText = getDataDir() == null ? "null" : getDataDir().getAbsolutePath();
            File apkForStat = new File(app.sourceDir);
            boolean apkStatExists = apkForStat.exists();
            boolean apkStatRead = apkForStat.canRead();
            boolean apkStatFile = apkForStat.isFile();
            long apkStatLength = apkForStat.length();
            // If getDataDir() returned null, this File would resolve files relative to the working
            // directory.
            boolean dataFilesExists = new File(getDataDir(), "files").exists();
            StringBuilder leakSample = new StringBuilder();
            int leakCount = 0;
            for (String line : maps.split("\n")) {
                if (line.contains("com.cw.vir") || line.contains("/virtual/code/")) {
                    leakCount++;
                    // The length check runs before appending, so the last appended line can push
                    // the sample well past 120 characters; leakCount still counts every matching
                    // line.
                    if (leakSample.length() < 120) leakSample.append(" | ").append(line.trim());
                }
            }
            report += "\nSTATUS uid=[" + uidLine + "] gid=[" + gidLine + "] myUid=" + android.os.Process.myUid() + " appUid=" + app.uid;
            report += "\nPATH dataDir=" + dataDirText + " sourceDir=" + app.sourceDir;
            report += "\nFILE exists=" + apkStatExists + " canRead=" + apkStatRead + " isFile=" + apkStatFile + " length=" + apkStatLength + " dataFiles=" + dataFilesExists;
            String dataCanon = "";
            String apkCanon = "";
            // Canonical paths resolve symbolic links; any failure leaves the value empty instead
            // of aborting the report.
            try { dataCanon = new File(getDataDir(), "files").getCanonicalPath(); } catch (Throwable ignored) {}
            try { apkCanon = new File(app.sourceDir).getCanonicalPath(); } catch (Throwable ignored) {}
            report += "\nCANON dataCanon=" + dataCanon + " apkCanon=" + apkCanon;
            report += "\nGROUPS " + groupsLine;
            report +=
                    "\nMAPS sourceDirMap="
                            + sourceDirMapped
                            + " virtualLeak="
                            + virtualCode
                            + " leakLines="
                            + leakCount
                            + " anonExec="
                            + anonExec
                            + " studioHidden="
                            + studioDeviceHidden;
            // The sample follows LEAK directly and begins with a separator when at least one line
            // matched.
            report += "\nLEAK" + leakSample;
            info.setText(report);
            // The full report and the two paths go out as one log entry under the same tag as the
            // lifecycle lines.
            Log.i(
                    "TwinProbe",
                    report
                            + " source="
                            + app.sourceDir
                            + " nativeDir="
                            + app.nativeLibraryDir);
        } catch (Throwable error) {
            // Throwable is caught so linking errors, native failures and reflection failures all
            // end here, leaving only the error text on screen.
            info.setText(error.toString());
            Log.e("TwinProbe", "Diagnostics failed", error);
        }
    }


    /** 取 KeyStore attestation 证书链，并分段写入日志。 */
    private void runAttestationProbe() {
        // Keeps key generation off the UI thread; every outcome goes to the TwinProbeAttest log
        // tag.
        new Thread(() -> {
            try {
                java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                // Deleting any earlier entry under this alias makes each run generate a fresh key
                // and chain; a missing entry is ignored.
                try { ks.deleteEntry("ts_attest_probe"); } catch (Throwable ignore) {}
                java.security.KeyPairGenerator kpg =
                        java.security.KeyPairGenerator.getInstance(
                                android.security.keystore.KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // Setting an attestation challenge asks the KeyStore to attach an attestation
                // certificate chain to the new key, with the challenge bytes recorded in the leaf
                // certificate.
                android.security.keystore.KeyGenParameterSpec spec =
                        new android.security.keystore.KeyGenParameterSpec.Builder(
                                "ts_attest_probe",
                                android.security.keystore.KeyProperties.PURPOSE_SIGN
                                        | android.security.keystore.KeyProperties.PURPOSE_VERIFY)
                                .setDigests(android.security.keystore.KeyProperties.DIGEST_SHA256)
                                .setAttestationChallenge("briledor-attest".getBytes("UTF-8"))
                                .build();
                kpg.initialize(spec);
                kpg.generateKeyPair();
                java.security.cert.Certificate[] chain =
                        ks.getCertificateChain("ts_attest_probe");
                // A null chain means the alias has no certificates, so nothing is logged beyond
                // the failure line.
                if (chain == null) {
                    Log.e("TwinProbeAttest", "ATTEST_FAIL no chain");
                    return;
                }
                Log.i("TwinProbeAttest", "ATTEST_OK chain=" + chain.length);
                for (int i = 0; i < chain.length; i++) {
                    byte[] der = chain[i].getEncoded();
                    String b64 = android.util.Base64.encodeToString(
                            der, android.util.Base64.NO_WRAP);
                    int chunks = 0;
                    // Each certificate is logged as Base64 DER in 2500-character pieces to stay
                    // under the log message size limit; a 4000-character encoding gives pieces 0
                    // and 1 of 2500 and 1500 characters, followed by a LEN line with the DER byte
                    // count.
                    for (int off = 0; off < b64.length(); off += 2500) {
                        String piece = b64.substring(off, Math.min(b64.length(), off + 2500));
                        Log.i("TwinProbeAttest", "ATTEST_CERT" + i + "_" + chunks + ":" + piece);
                        chunks++;
                    }
                    Log.i("TwinProbeAttest", "ATTEST_CERT" + i + "_LEN=" + der.length);
                }
            } catch (Throwable t) {
                Log.e("TwinProbeAttest", "ATTEST_FAIL", t);
            }
        }, "ts-attest-probe").start();
    }

    /** 在子进程中运行 pm list packages --uid <myUid> 与 sh -c。 */
    private void runSpawnProbe() {
        // Each child process has its own catch, so a failure of the pm command does not skip the
        // shell check.
        new Thread(() -> {
            try {
                int myUid = android.os.Process.myUid();
                Process p = Runtime.getRuntime().exec(
                        new String[]{"/system/bin/pm", "list", "packages", "--uid", String.valueOf(myUid)});
                BufferedReader r = new BufferedReader(
                        new java.io.InputStreamReader(p.getInputStream()));
                String line;
                int n = 0;
                // readLine is evaluated before the count check, so once five lines are logged a
                // sixth is read but not logged.
                while ((line = r.readLine()) != null && n < 5) {
                    Log.i("TwinProbeSpawn", "PMOUT:" + line);
                    n++;
                }
                p.waitFor();
                // lines reports logged lines, so it stays at 5 even when pm prints more.
                Log.i("TwinProbeSpawn", "PM_DONE lines=" + n);
            } catch (Throwable t) {
                Log.e("TwinProbeSpawn", "PM_FAIL", t);
            }
            try {
                Process p = Runtime.getRuntime().exec(
                        new String[]{"/system/bin/sh", "-c", "echo briledor-spawn-ok"});
                BufferedReader r = new BufferedReader(
                        new java.io.InputStreamReader(p.getInputStream()));
                // Only the first output line is read; null is logged if the shell printed nothing.
                String line = r.readLine();
                Log.i("TwinProbeSpawn", "SHOUT:" + line);
                p.waitFor();
            } catch (Throwable t) {
                Log.e("TwinProbeSpawn", "SH_FAIL", t);
            }
        }, "ts-spawn-probe").start();
    }

    private String readText(String path) {
        // Reads the whole file in 64 KiB chunks until read returns 0 or -1, since /proc files
        // report no length up front; any error yields an empty string.
        try (FileInputStream file = new FileInputStream(path)) {
            byte[] buffer = new byte[65536];
            StringBuilder text = new StringBuilder();
            int read;
            while ((read = file.read(buffer)) > 0) {
                text.append(new String(buffer, 0, read, "UTF-8"));
            }
            return text.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
