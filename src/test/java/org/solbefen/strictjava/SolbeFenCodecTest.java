/*
 * Checks SolbeFenCodec on archives that XeroFixture writes into a temporary folder, decoding
 * mostly on the CPU engine. Decoded frames are compared with the fixture's true frames within its
 * relative tolerance, or with frames the same codec decoded another way, which must then match
 * exactly. Other tests damage a written manifest, model, packet, NPY array or rANS section one
 * field at a time and expect the codec to reject it with a given IllegalArgumentException message.
 * Progress, cancellation, cursor access from several threads, preloading and close are checked on
 * the 12-frame default archive or on longer ones that cross the restart at frame 128.
 */
package org.solbefen.strictjava;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SolbeFenCodecTest {
    /**
     * JUnit supplies a new empty folder for each test, so the files one test writes or damages
     * never reach another.
     */
    @TempDir Path dir;

    /**
     * Applies the options to a fixture with the default settings; nothing is written, and source
     * stays null, until write is called.
     */
    static XeroFixture fixture(Consumer<XeroFixture> options) { XeroFixture f = new XeroFixture(); options.accept(f); return f; }
    /** All frames of first..last through range, in callback order. */
    static List<float[]> range(SolbeFenCodec c, int first, int last) throws Exception { List<float[]> out = new ArrayList<>(); c.range(first, last, (i, f) -> out.add(f), () -> false); return out; }
    /**
     * Entry t of the list is frame first + t and is compared with source[first - 1 + t], since
     * frames are numbered from 1: with first 5, entry 0 is checked against source[4]. Each pixel
     * may differ by at most tolerance times its true magnitude, so the -3.5 escape pixels, and any
     * zero, must come back exactly.
     */
    static void assertWithin(XeroFixture f, int first, List<float[]> frames) {
        for (int t = 0; t < frames.size(); t++) for (int i = 0; i < f.h * f.w; i++) { float v = f.source[first - 1 + t][i];
            assertTrue(Math.abs(frames.get(t)[i] - v) <= f.tolerance * Math.abs(v), "frame " + (first + t) + " pixel " + i); }
    }
    /**
     * Fails unless the call throws IllegalArgumentException, and returns its message so that the
     * tests pin the codec's exact wording.
     */
    static String message(Executable e) { return assertThrows(IllegalArgumentException.class, e).getMessage(); }

    @Test void smokeRunWritesFramesAndReceipt() throws Exception {
        // The 133 frames cross the restart at frame 128; each run writes imagej.f32 and
        // receipt.json into its output folder.
        XeroFixture f = fixture(x -> x.frames = 133); Path manifest = f.write(dir.resolve("a"));
        SolbeFenStandaloneSmoke.main(new String[] {manifest.toString(), "1", "133", "cpu", dir.resolve("out").toString()});
        // imagej.f32 holds every frame back to back as little-endian floats, so it is cut into
        // slices of h * w values.
        float[] all = new float[133 * f.h * f.w]; ByteBuffer.wrap(Files.readAllBytes(dir.resolve("out/imagej.f32"))).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(all);
        List<float[]> frames = new ArrayList<>(); for (int t = 0; t < 133; t++) frames.add(java.util.Arrays.copyOfRange(all, t * f.h * f.w, (t + 1) * f.h * f.w));
        assertWithin(f, 1, frames);
        // A range past the restart at 128 decodes frames 129..130 first, only for history.
        SolbeFenStandaloneSmoke.main(new String[] {manifest.toString(), "131", "133", "cpu", dir.resolve("tail").toString()});
        // The receipt counts the two history frames as prefix and the three requested ones as
        // frames.
        JsonObject receipt = SolbeFenCodec.json(Files.readAllBytes(dir.resolve("tail/receipt.json")));
        assertEquals(2, receipt.get("prefix").getAsInt()); assertEquals(3, receipt.get("frames").getAsInt());
        // Bytes from 130 * h * w * 4 onward are frames 131..133 of the first run, so the tail
        // decoded from the restart must match them bit for bit, not only within tolerance.
        assertArrayEquals(java.util.Arrays.copyOfRange(Files.readAllBytes(dir.resolve("out/imagej.f32")), 130 * f.h * f.w * 4, 133 * f.h * f.w * 4), Files.readAllBytes(dir.resolve("tail/imagej.f32")));
    }

    /**
     * Each variant switches a branch of the decoder: the v1 profile; no lattice plane with Golomb
     * bypass and two base.out planes; a positive gain with even_filter; a negative gain with its
     * own seed tolerance on a 6 by 9 frame coded in one stream. Each archive goes into its own
     * folder, v0 to v3, so their files do not overwrite one another.
     */
    @Test void everyDecoderBranchRestoresTheSourceWithinTolerance() throws Exception {
        List<Consumer<XeroFixture>> variants = List.of(x -> x.profile = "solbefen_integer_experimental_v1", x -> { x.lattice = false; x.g02 = true; x.outPlanes = 2; },
            x -> { x.gain = 0.5f; x.filter = true; }, x -> { x.gain = -0.3f; x.seedTolerance = 0.004; x.h = 6; x.w = 9; x.streams = 1; });
        int n = 0; for (Consumer<XeroFixture> v : variants) { XeroFixture f = fixture(v);
            try (SolbeFenCodec c = new SolbeFenCodec(f.write(dir.resolve("v" + n++)), new SolbeFenCodec.CPU())) { assertWithin(f, 1, range(c, 1, f.frames)); } }
    }

    @Test void rangeReportsProgressAndStopsOnCancel() throws Exception {
        // The default archive has 12 frames in packets of 5, starting at frames 1, 6 and 11, so
        // frames 7 and 8 lie in the second packet.
        XeroFixture f = fixture(x -> {}); try (SolbeFenCodec c = new SolbeFenCodec(f.write(dir), new SolbeFenCodec.CPU())) {
            List<String> seen = new ArrayList<>(); List<Integer> indices = new ArrayList<>();
            c.setProgress((done, total, frame, stage) -> seen.add(done + "/" + total + " " + stage));
            c.range(7, 8, (i, frame) -> indices.add(i), () -> false);
            // Frames 1..6 rebuild history, 9..10 finish the packet holding 8.
            assertEquals(List.of(7, 8), indices); assertEquals(6, c.prefixFrames); assertEquals(2, c.packetsRead);
            // The total of 10 counts six history frames, the two requested ones and the two left
            // in their packet; progress starts at 0 with the first packet read and ends with all
            // ten decoded.
            assertEquals("0/10 Reading compressed packet", seen.get(0)); assertEquals("10/10 Decoded", seen.get(seen.size() - 1));
            // Requested decoding begins after the six history frames, and the packet tail is
            // checked after frames 7 and 8.
            assertTrue(seen.contains("6/10 Decoding requested frames") && seen.contains("8/10 Verifying packet tail"));
            // The cancel check answers true on its fourth call, so a long range stops with
            // CancellationException; the one-element array lets the lambda count.
            int[] calls = {0}; assertThrows(CancellationException.class, () -> c.range(1, 12, (i, frame) -> {}, () -> ++calls[0] > 3));
            // An interrupt already pending on the thread also cancels the range.
            assertThrows(CancellationException.class, () -> { Thread.currentThread().interrupt(); c.range(1, 2, (i, frame) -> {}, () -> false); });
            // Thread.interrupted shows the flag survived the cancellation and clears it so later
            // code on this thread is not interrupted; a last frame before the first is then
            // rejected.
            assertTrue(Thread.interrupted()); assertEquals(message(() -> c.range(3, 2, (i, frame) -> {}, () -> false)), "Invalid requested range");
        }
    }

    @Test void cursorGivesTheFramesOfRangeInAnyOrder() throws Exception {
        // With restart 128 and packets of 64, the 134 frames fall into packets starting at frames
        // 1, 65 and 129, the last one after the restart.
        XeroFixture f = fixture(x -> { x.frames = 134; x.groupFrames = 64; }); try (SolbeFenCodec c = new SolbeFenCodec(f.write(dir), new SolbeFenCodec.CPU())) {
            List<float[]> all = range(c, 1, 134); SolbeFenCodec.Cursor cursor = c.cursor();
            // The order jumps forward and back across packet boundaries and the restart, each
            // result compared exactly with the sequential decode.
            for (int frame : new int[] {3, 4, 70, 2, 130, 129, 134, 128, 1}) assertArrayEquals(all.get(frame - 1), cursor.frame(frame, (i, x) -> {}, () -> false), "frame " + frame);
            // Frame 135 is one past the end of the archive.
            assertEquals(message(() -> cursor.frame(135, (i, x) -> {}, () -> false)), "Frame outside archive");
            // A failed call rewinds: the next one rebuilds history from the restart boundary.
            assertThrows(CancellationException.class, () -> cursor.frame(60, (i, x) -> {}, () -> true)); assertArrayEquals(all.get(5), cursor.frame(6, (i, x) -> {}, () -> false));
            // Another cursor or a range between two calls, or cursors on two threads, leave each cursor its own frames.
            SolbeFenCodec.Cursor other = c.cursor(); other.frame(70, (i, x) -> {}, () -> false); assertArrayEquals(all.get(6), cursor.frame(7, (i, x) -> {}, () -> false));
            range(c, 100, 101); assertArrayEquals(all.get(7), cursor.frame(8, (i, x) -> {}, () -> false));
            // Two threads each open their own cursor and walk frames 1..20 and 9..28, overlapping
            // in 9..20; run.get rethrows a thread's assertion failure, wrapped, so the test fails
            // on it.
            List<java.util.concurrent.Future<?>> runs = new ArrayList<>(); var threads = java.util.concurrent.Executors.newFixedThreadPool(2);
            for (int start : new int[] {1, 9}) runs.add(threads.submit(() -> { SolbeFenCodec.Cursor own = c.cursor();
                for (int frame = start; frame < start + 20; frame++) assertArrayEquals(all.get(frame - 1), own.frame(frame, (i, x) -> {}, () -> false), "frame " + frame); return null; }));
            for (var run : runs) run.get(); threads.shutdown();
        }
    }

    /**
     * After preloadPackets the packet files are deleted, leaving only manifest.json and model.npz,
     * and both range and a new cursor must still decode.
     */
    @Test void preloadedPacketsServeAfterTheFilesAreGoneAndCloseReleases() throws Exception {
        XeroFixture f = fixture(x -> {}); Path manifest = f.write(dir); SolbeFenCodec.CPU cpu = new SolbeFenCodec.CPU();
        SolbeFenCodec c = new SolbeFenCodec(manifest, cpu); c.preloadPackets();
        try (var files = Files.list(dir)) { files.filter(p -> p.getFileName().toString().startsWith("packet")).forEach(p -> p.toFile().delete()); }
        assertWithin(f, 1, range(c, 1, f.frames)); assertWithin(f, 5, List.of(c.cursor().frame(5, (i, x) -> {}, () -> false)));
        // close empties the preloaded packets, drops hist and also shuts down the worker pool of
        // the CPU engine the codec was given.
        c.close(); assertTrue(c.packets.isEmpty() && c.hist == null && cpu.workers.isShutdown());
    }

    /**
     * m is edited step by step and rewritten, so each later case inherits the earlier edits;
     * first, cutting nine bytes off the first packet without touching the manifest trips its
     * SHA-256.
     */
    @Test void damagedArchivesFailWithTheirReason() throws Exception {
        XeroFixture f = fixture(x -> {}); Path manifest = f.write(dir); JsonObject m = SolbeFenCodec.json(Files.readAllBytes(manifest));
        Path packet = dir.resolve("packet-0.bin"); byte[] good = Files.readAllBytes(packet), cut = java.util.Arrays.copyOf(good, good.length - 9);
        Files.write(packet, cut); try (SolbeFenCodec c = new SolbeFenCodec(manifest, new SolbeFenCodec.CPU())) { assertEquals("SHA-256 mismatch: packet-0.bin", message(() -> range(c, 1, 1))); }
        var group = m.getAsJsonArray("groups").get(0).getAsJsonObject(); group.addProperty("sha256", SolbeFenCodec.hash(cut)); group.addProperty("bytes", cut.length);
        // With hash and byte count made to match, the shortened packet gets past the hash check
        // and fails on its section framing instead.
        rewrite(manifest, m); try (SolbeFenCodec c = new SolbeFenCodec(manifest, new SolbeFenCodec.CPU())) { assertEquals("Packet section length", message(() -> range(c, 1, 1))); }
        // The model's metadata still says v2, so a manifest naming v1 is rejected when the codec
        // is built, before any packet is read.
        m.addProperty("profile", "solbefen_integer_experimental_v1"); rewrite(manifest, m); assertEquals("Unsupported model profile", message(() -> new SolbeFenCodec(manifest, new SolbeFenCodec.CPU())));
        // A profile name the codec does not know gets its own message.
        m.addProperty("profile", "xero_v3"); rewrite(manifest, m); assertEquals("Unsupported XERO archive profile", message(() -> new SolbeFenCodec(manifest, new SolbeFenCodec.CPU())));
        // One flipped bit in the middle of model.npz, with the fixture's profile put back, leaves
        // only the model hash wrong.
        byte[] model = Files.readAllBytes(dir.resolve("model.npz")); model[model.length / 2] ^= 1; Files.write(dir.resolve("model.npz"), model);
        m.addProperty("profile", f.profile); rewrite(manifest, m); assertEquals("SHA-256 mismatch: model.npz", message(() -> new SolbeFenCodec(manifest, new SolbeFenCodec.CPU())));
    }
    /**
     * The codec reads the manifest from disk, so each edit must be written before a codec is
     * built.
     */
    static void rewrite(Path manifest, JsonObject m) throws Exception { Files.write(manifest, m.toString().getBytes(StandardCharsets.UTF_8)); }

    @Test void manifestIndexMustTileFramesWithinRestarts() throws Exception {
        XeroFixture f = fixture(x -> {}); Path manifest = f.write(dir); JsonObject good = SolbeFenCodec.json(Files.readAllBytes(manifest));
        // Each case replaces one key in a fresh copy of the good manifest: a restart of 96, a
        // tolerance unlike the model's 0.01, another initial history, and a model path leading out
        // of the folder.
        String[][] cases = {{"restart", "96", "Unsupported geometry/restart"}, {"tolerance", "0.02", "Tolerance/model mismatch"}, {"history", "\"zeros\"", "Unsupported initial history"}, {"model", "\"../model.npz\"", "Invalid filename"}};
        for (String[] k : cases) { JsonObject m = good.deepCopy(); m.add(k[0], com.google.gson.JsonParser.parseString(k[1])); rewrite(manifest, m); assertEquals(k[2], message(() -> new SolbeFenCodec(manifest, new SolbeFenCodec.CPU()))); }
        // Thirteen frames with groups covering only twelve leaves the index incomplete.
        JsonObject m = good.deepCopy(); m.getAsJsonArray("shape").set(0, new com.google.gson.JsonPrimitive(13)); rewrite(manifest, m); assertEquals("Incomplete index", message(() -> new SolbeFenCodec(manifest, new SolbeFenCodec.CPU())));
        // Removing the second group makes the next group start at frame 11 where frame 6 was
        // expected, which is reported as a bad packet index although the frame count is also off.
        m.getAsJsonArray("groups").remove(1); rewrite(manifest, m); assertEquals("Packet/restart index", message(() -> new SolbeFenCodec(manifest, new SolbeFenCodec.CPU())));
    }

    @Test void npyReaderChecksHeaderDtypeAndLength() throws Exception {
        // A 2 by 2 little-endian int32 array reads back its shape and values, while floats refuses
        // it.
        byte[] ints = XeroFixture.npy("<i4", new int[] {2, 2}, XeroFixture.ints(new int[] {1, -2, 3, 4})); SolbeFenCodec.Npy a = new SolbeFenCodec.Npy(ints);
        assertArrayEquals(new int[] {2, 2}, a.shape); assertArrayEquals(new int[] {1, -2, 3, 4}, a.ints()); assertEquals("Expected float32", message(a::floats));
        // Bytes of an i1 array are read as signed, so 0xFF becomes -1.
        assertArrayEquals(new int[] {-1, 7}, new SolbeFenCodec.Npy(XeroFixture.npy("|i1", new int[] {2}, new byte[] {-1, 7})).ints());
        // A NaN weight passes construction and is refused only by floats.
        assertEquals("Nonfinite weights", message(() -> new SolbeFenCodec.Npy(XeroFixture.npy("<f4", new int[] {1}, XeroFixture.floats(new float[] {Float.NaN}))).floats()));
        // An array one byte short of shape times item size is rejected as soon as it is read.
        assertEquals("NPY length", message(() -> new SolbeFenCodec.Npy(java.util.Arrays.copyOf(ints, ints.length - 1))));
        assertEquals("Unsupported NPY dtype", message(() -> new SolbeFenCodec.Npy(XeroFixture.npy(">i4", new int[] {1}, new byte[4]))));
        // Swapping False for "True " keeps the header length, so only the fortran_order flag
        // changes.
        assertEquals("NPY order", message(() -> new SolbeFenCodec.Npy(new String(ints, StandardCharsets.ISO_8859_1).replace("False", "True ").getBytes(StandardCharsets.ISO_8859_1))));
        // Runs last because it overwrites the first magic byte of the shared array.
        ints[0] = 0x42; assertEquals("Not NPY", message(() -> new SolbeFenCodec.Npy(ints)));
    }

    /** One frame of two sites with a uniform cdf, tokens 1 and v. */
    static byte[] section(boolean g02, int streams, short... tokens) {
        // One frame with as many sites as tokens, each under the uniform cdf; streams splits those
        // sites between rANS streams.
        XeroFixture f = new XeroFixture(); f.g02 = g02; f.streams = streams; XeroFixture.Section s = new XeroFixture.Section(); s.tokens.add(tokens); s.cdf.add(uniform(tokens.length)); return f.section(s);
    }
    /**
     * Nine cumulative entries per site, 0, 512, ..., 4096, give each of the eight labels a
     * frequency of 512 out of the 4096 total the fixture's encoder scales by.
     */
    static int[] uniform(int sites) { int[] cdf = new int[sites * 9]; for (int i = 0; i < sites; i++) for (int k = 0; k < 9; k++) cdf[i * 9 + k] = k * 512; return cdf; }

    @Test void ransSectionsDecodeTheirTokensAndCheckTheirFraming() throws Exception {
        short[] tokens = {1, -40, 0, SolbeFenCodec.ESC, 3, 32767, -4};
        // The seven tokens in one frame over three streams must decode back unchanged in both the
        // G01 and the G02 bypass format.
        for (boolean g02 : new boolean[] {false, true}) assertArrayEquals(tokens, new SolbeFenCodec.Rans(section(g02, 3, tokens)).decode(uniform(tokens.length)));
        // A cdf for 3 sites cannot decode a section holding 7.
        assertEquals("CDF count", message(() -> new SolbeFenCodec.Rans(section(false, 2, tokens)).decode(uniform(3))));
        // The section ends with its Golomb bytes, padded with zero bits; setting the last bit
        // fills the padding.
        byte[] b = section(true, 1, (short) 5); b[b.length - 1] |= 1; assertEquals("Golomb padding", message(() -> new SolbeFenCodec.Rans(b)));
        // Offset 24 of the section header holds the side-stream length; declaring 2 where the
        // one-byte code of 5 needs 1, with a zero byte appended, leaves a byte no Golomb value
        // uses.
        byte[] extra = java.util.Arrays.copyOf(section(true, 1, (short) 5), b.length + 1); SolbeFenCodec.le(extra).putInt(24, 2);
        assertEquals("Extra Golomb bytes", message(() -> new SolbeFenCodec.Rans(extra)));
        // With one frame and one stream the body starts at 32 + 4 * 2 = 40 with the stream's
        // little-endian state; zeroing bytes 42 and 43 shrinks it below the range a state may
        // take.
        byte[] state = section(false, 1, (short) 1, (short) 2); state[42] = state[43] = 0; assertEquals("rANS state", message(() -> new SolbeFenCodec.Rans(state)));
        // Counting one site fewer leaves the stream unfinished after the last frame.
        byte[] shorter = section(false, 1, (short) 1, (short) 2); SolbeFenCodec.le(shorter).putInt(16, 1).putInt(32, 1);
        // Offsets 16 and 32 hold the element count and the frame's site count, both lowered to 1
        // while the stream still encodes two symbols.
        assertEquals("Nonterminal rANS state", message(() -> new SolbeFenCodec.Rans(shorter).decode(uniform(1))));
        // Byte 7 is the last character of the magic SRANSG01.
        byte[] label = section(false, 1, (short) 0); label[7] = '3'; assertEquals("rANS profile", message(() -> new SolbeFenCodec.Rans(label)));
    }

    @Test void packetsCheckMagicAndFraming() throws Exception {
        // The default archive's first packet holds frames 1..5.
        new XeroFixture().write(dir); byte[] p = Files.readAllBytes(dir.resolve("packet-0.bin")); SolbeFenCodec.Packet packet = new SolbeFenCodec.Packet(p);
        assertEquals(5, packet.n); assertEquals(message(() -> new SolbeFenCodec.Packet(java.util.Arrays.copyOf(p, p.length + 1))), "Trailing packet bytes");
        // One more ESC token than the seed escapes hold runs the float list dry.
        assertEquals(message(() -> { short[] all = new short[packet.escapes[0].length + 1]; java.util.Arrays.fill(all, (short) SolbeFenCodec.ESC); packet.take(all, 0); }), "Float escapes exhausted");
        // 'G' replaces the first letter of the magic FSEEDSG1.
        p[0] = 'G'; assertEquals(message(() -> new SolbeFenCodec.Packet(p)), "Packet magic");
    }
}
