/*
 * Persists a short history of diagnostic operations in a cache-directory file, one byte per
 * operation. write keeps only the newest 48 entries and stores each as its enum ordinal through
 * AtomicFile, so a failed write leaves the previous file as it was. read decodes up to 48 bytes
 * back into Operation values and skips bytes beyond the current enum range. The byte format
 * depends on the declaration order of Operation, so reordering or inserting constants changes what
 * existing files decode to.
 */
package com.elrozo.virtual.diagnostics;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DiagnosticSample {
    /**
     * Categories that each Operation points to; label is display text only and plays no part in
     * the stored format.
     */
    public enum Group {
        PREFERENCES("SharedPreferences"),
        STORAGE("资源与文件"),
        UI("界面"),
        WEBVIEW("WebView"),
        DATABASE("SQLite"),
        MEDIA("媒体"),
        LOG("日志"),
        CRYPTO("算法");

        public final String label;

        Group(String label) {
            this.label = label;
        }
    }

    /**
     * The ordinal is the on-disk code, so new constants belong at the end if older files must keep
     * decoding to the same operations; with 27 constants every ordinal fits in the single byte
     * write stores.
     */
    public enum Operation {
        PREFERENCES_OPEN(Group.PREFERENCES, "初始化"),
        PREFERENCES_GET(Group.PREFERENCES, "Get"),
        PREFERENCES_PUT(Group.PREFERENCES, "Put"),
        ASSET_READ(Group.STORAGE, "读取样例 asset"),
        FILE_READ(Group.STORAGE, "读取临时文件"),
        FILE_WRITE(Group.STORAGE, "写入临时文件"),
        FILE_DELETE(Group.STORAGE, "删除临时文件"),
        BUTTON_CLICK(Group.UI, "点击样例按钮"),
        DIALOG_SHOW(Group.UI, "展示样例弹窗"),
        DIALOG_DISMISS(Group.UI, "关闭样例弹窗"),
        TEXT_SET(Group.UI, "设置样例控件文本"),
        WEBVIEW_LOAD(Group.WEBVIEW, "LoadUrl · 本地空白页"),
        DATABASE_OPEN(Group.DATABASE, "打开内存数据库"),
        DATABASE_INSERT(Group.DATABASE, "Insert"),
        DATABASE_DELETE(Group.DATABASE, "Delete"),
        DATABASE_UPDATE(Group.DATABASE, "Update"),
        DATABASE_QUERY(Group.DATABASE, "Query"),
        DATABASE_EXEC(Group.DATABASE, "ExecSQL"),
        PHOTO_PICKER(Group.MEDIA, "打开照片选择器"),
        PHOTO_PICKED(Group.MEDIA, "已选择照片"),
        PHOTO_CANCELLED(Group.MEDIA, "取消选择照片"),
        SAMPLE_LOG(Group.LOG, "写入样例日志"),
        SHA_256(Group.CRYPTO, "SHA-256"),
        HMAC_SHA_256(Group.CRYPTO, "HMAC-SHA256"),
        AES_ENCRYPT(Group.CRYPTO, "AES-GCM 加密"),
        AES_DECRYPT(Group.CRYPTO, "AES-GCM 解密"),
        SAMPLE_FAILED(Group.LOG, "样例执行失败");

        public final Group group;
        public final String label;

        Operation(Group group, String label) {
            this.group = group;
            this.label = label;
        }
    }

    public static final String PROBE_PACKAGE = "dev.briledor.probe";

    private static final int MAX_EVENTS = 48;
    /**
     * Cached once because values() builds a new array on each call; read indexes it directly by
     * the stored byte.
     */
    private static final Operation[] OPERATIONS = Operation.values();

    private DiagnosticSample() {
    }

    public static File file(File cacheDirectory) {
        return new File(cacheDirectory, "briledor-sample-events.v1");
    }

    public static void write(File cacheDirectory, List<Operation> operations) throws IOException {
        AtomicFile file = new AtomicFile(file(cacheDirectory));
        FileOutputStream stream = file.startWrite();
        try {
            // The start index drops the oldest entries: with 60 operations i runs from 12 to 59
            // and writes 48 bytes, while with fewer than 48 it starts at 0 and writes them all.
            for (int i = Math.max(0, operations.size() - MAX_EVENTS); i < operations.size(); i++) {
                stream.write(operations.get(i).ordinal());
            }
            file.finishWrite(stream);
        } catch (IOException error) {
            // failWrite discards the partial new file so the previous contents stay readable, and
            // the error is rethrown so the caller still sees the failure.
            file.failWrite(stream);
            throw error;
        }
    }

    public static List<Operation> read(File cacheDirectory) throws IOException {
        List<Operation> result = new ArrayList<>();
        // If nothing was ever written, openRead throws FileNotFoundException, which reaches the
        // caller instead of yielding an empty list.
        try (FileInputStream stream = new AtomicFile(file(cacheDirectory)).openRead()) {
            // The cap means an oversized file still yields at most 48 entries.
            for (int i = 0; i < MAX_EVENTS; i++) {
                int next = stream.read();
                if (next < 0) {
                    break;
                }
                // Bytes at or beyond the number of constants are dropped silently rather than
                // failing the read, so the result can be shorter than the bytes read.
                if (next < OPERATIONS.length) {
                    result.add(OPERATIONS[next]);
                }
            }
        }
        return result;
    }
}
