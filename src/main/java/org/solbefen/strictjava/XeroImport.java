/*
 * ImageJ command File > Import > XERO... (plugins.config). Asks for the archive's manifest, then for
 * the frames, the engine (CPU, GPU Fast, GPU Low VRAM), the GPU number, the tile size and whether
 * to open a virtual stack, all recordable as a macro. It decodes on the plugin's thread under a
 * SolbeFenProgress dialog whose Cancel stops the work, and opens the frames as a 32-bit stack; a
 * virtual stack decodes each slice on demand through the codec's cursor instead.
 */
package org.solbefen.strictjava;

import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.ImageStack;
import ij.VirtualStack;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CancellationException;

public class XeroImport implements PlugIn {
    static final String[] ENGINES = {"CPU", "GPU (Fast)", "GPU (Low VRAM)"};

    @Override public void run(String arg) {
        OpenDialog open = new OpenDialog("Open XERO archive (manifest)");
        if (open.getPath() == null) return;
        Path path = Paths.get(open.getPath()); SolbeFenCodec codec = null; SolbeFenProgress progress = null; boolean keep = false;
        try {
            XeroSource source = XeroSource.open(path); int frames = source.manifest.getAsJsonArray("shape").get(0).getAsInt();
            GenericDialog gd = new GenericDialog("XERO import");
            gd.addNumericField("First frame", 1, 0); gd.addNumericField("Last frame", frames, 0); gd.addChoice("Engine", ENGINES, ENGINES[0]);
            gd.addNumericField("GPU number", 0, 0); gd.addNumericField("Tile size (Low VRAM)", 256, 0); gd.addCheckbox("Virtual stack", false);
            gd.showDialog(); if (gd.wasCanceled()) return;
            int first = (int) gd.getNextNumber(), last = (int) gd.getNextNumber(), engine = gd.getNextChoiceIndex(), gpu = (int) gd.getNextNumber(), tile = (int) gd.getNextNumber();
            boolean virtual = gd.getNextBoolean();
            SolbeFenCodec.Conv conv = engine == 0 ? new SolbeFenCodec.CPU() : engine == 1 ? new SolbeFenStrictGPU(gpu) : new SolbeFenTiledGPU(gpu, tile);
            codec = new SolbeFenCodec(source, conv); String title = path.toAbsolutePath().getParent().getFileName().toString();
            if (virtual) { codec.preloadPackets(); open(codec, first, last, title); keep = true; return; }
            progress = new SolbeFenProgress(first, last, engine == 0 ? "CPU" : ((SolbeFenOpenCL) conv).deviceName + " " + ENGINES[engine].substring(4));
            codec.setProgress(progress); progress.worker = Thread.currentThread();
            ImageStack stack = new ImageStack(codec.w, codec.h); SolbeFenCodec c = codec;
            codec.range(first, last, (index, pixels) -> stack.addSlice("Frame " + index, new FloatProcessor(c.w, c.h, pixels)), progress.cancelled::get);
            new ImagePlus(title, stack).show();
        } catch (CancellationException cancelled) {
            // Cancel opens nothing; the interrupt that stopped the work is cleared.
            Thread.interrupted();
        } catch (Exception e) {
            IJ.error("XERO import", e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            if (progress != null) progress.close();
            if (codec != null && !keep) codec.close();
        }
    }

    /** A virtual stack of frames first..last; the codec closes when the image closes. */
    static void open(SolbeFenCodec codec, int first, int last, String title) {
        SolbeFenCodec.Cursor cursor = codec.cursor();
        VirtualStack stack = new VirtualStack(codec.w, codec.h, null, null) {
            @Override public ImageProcessor getProcessor(int n) {
                try { return new FloatProcessor(codec.w, codec.h, cursor.frame(first + n - 1, (index, pixels) -> {}, () -> false)); }
                catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
            }
            @Override public int getSize() { return last - first + 1; }
            @Override public String getSliceLabel(int n) { return "Frame " + (first + n - 1); }
        };
        ImagePlus image = new ImagePlus(title, stack);
        ImagePlus.addImageListener(new ImageListener() {
            @Override public void imageOpened(ImagePlus imp) {}
            @Override public void imageUpdated(ImagePlus imp) {}
            @Override public void imageClosed(ImagePlus imp) { if (imp == image) { ImagePlus.removeImageListener(this); codec.close(); } }
        });
        image.show();
    }
}
