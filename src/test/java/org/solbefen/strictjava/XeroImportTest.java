/*
 * Tests the XERO import command the way a macro would call it, against a CPU decode of the same
 * fixture archive. The setup writes the archive once, keeps the CPU frames as the reference and
 * registers the command in the menu table. Each test then opens a stack through `run`, which
 * reports whether a new image window appeared, and compares slices with `assertFrames`. The cancel
 * test runs the command on its own thread, finds the progress dialog among the open windows and
 * clicks its button.
 */
package org.solbefen.strictjava;

import static org.junit.jupiter.api.Assertions.*;

import ij.IJ;
import ij.ImagePlus;
import ij.Menus;
import ij.WindowManager;

import java.awt.Window;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ImageJ command, as a macro runs it (needs a display: CI runs it under Xvfb). */
class XeroImportTest {
    @TempDir static Path dir;
    static Path manifest; static List<float[]> cpu;

    @BeforeAll static void archive() throws Exception {
        // The reference list holds the archive's frames in order, so archive frame k sits at index
        // k - 1.
        manifest = new XeroFixture().write(dir.resolve("sample")); cpu = SolbeFenOpenCLTest.decode(manifest, new SolbeFenCodec.CPU());
        // The command as plugins.config registers it when ImageJ loads the jar from its plugins folder.
        String[] line = new String(XeroImport.class.getResourceAsStream("/plugins.config").readAllBytes()).split("\"");
        // Splitting on quotes makes element 1 the quoted command label and element 2 the rest of
        // the line, which becomes the class name once commas are removed.
        Menus.getCommands().put(line[1], line[2].replace(",", "").trim());
    }
    static ImagePlus run(String options) {
        // Counting windows first tells a newly opened stack apart from an image that was already
        // current.
        int before = WindowManager.getImageCount(); IJ.run("XERO...", "open=[" + manifest + "] " + options);
        return WindowManager.getImageCount() > before ? WindowManager.getCurrentImage() : null;
    }
    static void assertFrames(ImagePlus image, int first, int... slices) {
        assertEquals("sample", image.getTitle()); assertEquals(ImagePlus.GRAY32, image.getType());
        // Slice n of a stack opened at `first` is archive frame first + n - 1, so its reference is
        // at index first + n - 2; with first = 3, slice 10 is compared with `cpu.get(11)`, which
        // is frame 12.
        for (int n : slices) assertArrayEquals(cpu.get(first + n - 2), (float[]) image.getStack().getProcessor(n).getPixels(), "slice " + n);
    }

    @Test void commandOpensTheDecodedStackOnEveryEngine() {
        // Engine names with spaces are bracketed so that macro option parsing keeps them as one
        // value.
        for (String engine : new String[] {"CPU", "[GPU (Fast)]", "[GPU (Low VRAM)]"}) {
            // Frames 3 through 12 inclusive give 10 slices.
            ImagePlus image = run("first=3 last=12 engine=" + engine + " gpu=0 tile=32"); assertEquals(10, image.getStackSize()); assertFrames(image, 3, 1, 2, 10); image.close(); }
        // The codec's own range check refuses a last frame before the first; nothing opens.
        // Redirected, IJ.error goes to the log, which prints to System.out while no ImageJ window is open.
        var out = System.out; var log = new java.io.ByteArrayOutputStream(); System.setOut(new java.io.PrintStream(log)); IJ.redirectErrorMessages(true);
        try { assertNull(run("first=5 last=4 engine=CPU gpu=0 tile=256")); } finally { System.setOut(out); } assertTrue(log.toString().contains("XERO import: Invalid requested range"));
    }

    @Test void cancelStopsDecodingAndOpensNothing() throws Exception {
        // A 400-frame archive keeps the decode running long enough for the dialog to be found and
        // cancelled.
        XeroFixture f = new XeroFixture(); f.frames = 400; f.h = 40; f.w = 40; Path large = f.write(dir.resolve("large")); int before = WindowManager.getImageCount();
        Thread plugin = new Thread(() -> IJ.run("XERO...", "open=[" + large + "] first=1 last=400 engine=CPU gpu=0 tile=256")); plugin.start();
        // The loop polls every 20 ms and gives up if the plugin thread ends first, which leaves
        // `cancel` null and fails the next assertion.
        JButton cancel = null; while (cancel == null && plugin.isAlive()) { Thread.sleep(20); for (Window w : Window.getWindows())
            if (w instanceof JDialog d && d.isShowing() && d.getTitle().equals("XERO decoding")) cancel = button(d.getContentPane()); }
        // Once cancelled, the thread has 20 seconds to stop, and the window count must not have
        // grown.
        assertNotNull(cancel); cancel.doClick(); plugin.join(20_000); assertFalse(plugin.isAlive()); assertEquals(before, WindowManager.getImageCount());
    }
    /**
     * Searches the container tree depth first and returns the first `JButton` it finds, or null if
     * there is none.
     */
    static JButton button(java.awt.Container c) { for (var child : c.getComponents()) { if (child instanceof JButton b) return b; if (child instanceof java.awt.Container k && button(k) != null) return button(k); } return null; }

    @Test void virtualStackDecodesSlicesOnDemandInAnyOrder() {
        // With `virtual`, slices are decoded only when requested, so reading them out of order
        // tests random access.
        ImagePlus image = run("first=2 last=12 engine=CPU gpu=0 tile=256 virtual"); assertTrue(image.getStack().isVirtual());
        assertFrames(image, 2, 9, 3, 11, 1, 4, 10); image.close();
    }
}
