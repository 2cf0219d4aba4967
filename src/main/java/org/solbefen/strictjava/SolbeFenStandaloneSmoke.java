/*
 * Decodes a range of frames from the file in the first argument, using a CPU convolution backend
 * when the mode is "cpu" and the GPU decoder otherwise. It collects the frames into an ImageJ
 * float stack and writes them to imagej.f32 as little-endian float32 data. It then writes a
 * pretty-printed JSON receipt with timing, geometry, codec counters and the SHA-256 of exactly the
 * bytes written.
 */
package org.solbefen.strictjava;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import ij.ImageStack;
import ij.process.FloatProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

public class SolbeFenStandaloneSmoke {
    public static void main(String[] args) throws Exception {
        // Arguments in order are input path, first frame, last frame, mode, output directory, and
        // a GPU preference that is read only when the mode is not "cpu".
        Path path = Paths.get(args[0]);
        Path out = Paths.get(args[4]);
        int first = Integer.parseInt(args[1]), last = Integer.parseInt(args[2]);
        String mode = args[3];
        // Any mode string other than exactly "cpu" selects the GPU, so args[5] must then be
        // present.
        SolbeFenCodec.Conv conv = mode.equals("cpu")
            ? new SolbeFenCodec.CPU() : new SolbeFenStrictGPU(Integer.parseInt(args[5]));
        try (SolbeFenCodec codec = new SolbeFenCodec(path, conv)) {
            ImageStack stack = new ImageStack(codec.w, codec.h);
            long begin = System.nanoTime();
            // Each decoded frame becomes one slice labelled with its frame index; the final
            // callback always returns false.
            codec.range(first, last,
                (index, pixels) -> stack.addSlice("Frame " + index,
                    new FloatProcessor(codec.w, codec.h, pixels)), () -> false);
            ij.ImagePlus image = new ij.ImagePlus("XERO smoke", stack);
            Files.createDirectories(out);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (java.io.OutputStream binary =
                Files.newOutputStream(out.resolve("imagej.f32"))) {
                // ImageJ stack slices are numbered from 1, so the loop runs to stack.size()
                // inclusive.
                for (int i = 1; i <= stack.size(); i++) {
                    float[] pixels = (float[])stack.getPixels(i);
                    // Four bytes per float; a 512x512 frame gives 1,048,576 bytes, hashed exactly
                    // as they are written.
                    byte[] raw = new byte[pixels.length * 4];
                    java.nio.ByteBuffer.wrap(raw).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                        .asFloatBuffer().put(pixels);
                    binary.write(raw); digest.update(raw);
                }
            }
            JsonObject receipt = new JsonObject();
            receipt.addProperty("mode", mode);
            // The elapsed time covers decoding and the float file write, but not the JSON output.
            receipt.addProperty("seconds", (System.nanoTime() - begin) / 1_000_000_000d);
            receipt.addProperty("width", image.getWidth());
            receipt.addProperty("height", image.getHeight());
            receipt.addProperty("frames", image.getStackSize());
            receipt.addProperty("first", first); receipt.addProperty("last", last);
            receipt.addProperty("packets", codec.packetsRead);
            receipt.addProperty("prefix", codec.prefixFrames);
            StringBuilder hash = new StringBuilder();
            // Masking with 255 turns a signed byte into 0..255, so -1 prints as "ff" and each byte
            // always gives two hex digits.
            for (byte item : digest.digest()) hash.append(String.format("%02x", item & 255));
            receipt.addProperty("output_sha256", hash.toString());
            receipt.addProperty("browser_used", false); receipt.addProperty("python_used", false);
            if (conv instanceof SolbeFenOpenCL) receipt.addProperty("device", ((SolbeFenOpenCL)conv).deviceName);
            String json = new GsonBuilder().setPrettyPrinting().create().toJson(receipt);
            Files.write(out.resolve("receipt.json"), json.getBytes("UTF-8"));
            System.out.println(json);
        }
    }
}
