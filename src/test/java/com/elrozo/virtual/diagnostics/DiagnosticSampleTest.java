/*
 * Tests DiagnosticSample's file of recent Operation values. Writing more than 48 keeps only the
 * newest 48, one byte each. Reading drops bytes that name no Operation and looks at no more than
 * 48 bytes. Reading before any write throws. Each test gets a fresh TemporaryFolder as the
 * directory.
 */
package com.elrozo.virtual.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.elrozo.virtual.diagnostics.DiagnosticSample.Operation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class DiagnosticSampleTest {
    @Rule
    public TemporaryFolder cache = new TemporaryFolder();

    @Test
    public void writeKeepsTheLast48InOrder() throws Exception {
        List<Operation> operations = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // Cycles through every Operation so that an ordering error shows up; of the 60
            // written, the first 12 are the ones dropped.
            operations.add(Operation.values()[i % Operation.values().length]);
        }
        DiagnosticSample.write(cache.getRoot(), operations);
        assertEquals(48, DiagnosticSample.file(cache.getRoot()).length());
        assertEquals(operations.subList(12, 60), DiagnosticSample.read(cache.getRoot()));
    }

    @Test
    public void readSkipsUnknownBytesAndStopsAt48() throws Exception {
        byte[] bytes = new byte[50];
        // One past the last ordinal names no Operation, so read skips it; byte 0 stays zero, which
        // reads as the first constant.
        bytes[1] = (byte) Operation.values().length;
        bytes[2] = (byte) Operation.SAMPLE_FAILED.ordinal();
        Files.write(DiagnosticSample.file(cache.getRoot()).toPath(), bytes);
        List<Operation> read = DiagnosticSample.read(cache.getRoot());
        // Only bytes 0 to 47 are read and one of them is unknown, which gives 47; bytes 48 and 49
        // are never seen.
        assertEquals(47, read.size());
        assertEquals(Arrays.asList(Operation.PREFERENCES_OPEN, Operation.SAMPLE_FAILED), read.subList(0, 2));
    }

    @Test
    public void readOfAMissingFileThrows() {
        File empty = cache.getRoot();
        assertThrows(FileNotFoundException.class, () -> DiagnosticSample.read(empty));
    }
}
