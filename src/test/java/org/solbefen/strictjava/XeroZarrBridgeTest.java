/*
 * Tests the XERO Zarr worker by feeding it binary input on standard input and reading what it
 * writes to standard output. The helpers build a start record from the fixture's manifest and
 * model, and chunk files that bundle a range of group packets behind a hashed header. They also
 * write length-prefixed JSON records and requests, and compute the values a selection should
 * return from CPU-decoded frames. `run` swaps the process streams around `XeroZarrBridge.main`, so
 * one test can check the answers against the CPU codec and another can check the errors that stop
 * the worker.
 */
package org.solbefen.strictjava;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XeroZarrBridgeTest {
    @TempDir Path dir;

    /** The worker's start record for an archive. */
    static JsonObject start(Path manifest) throws Exception {
        // Height and width come from elements 1 and 2 of the manifest's shape; the model file
        // travels inside the record as Base64.
        JsonObject m = SolbeFenCodec.json(Files.readAllBytes(manifest)), s = new JsonObject(); byte[] model = Files.readAllBytes(manifest.resolveSibling("model.npz"));
        s.addProperty("height", m.getAsJsonArray("shape").get(1).getAsInt()); s.addProperty("width", m.getAsJsonArray("shape").get(2).getAsInt());
        for (String k : new String[] {"restart", "profile", "tolerance", "model_sha256"}) s.add(k, m.get(k)); s.addProperty("model", Base64.getEncoder().encodeToString(model)); return s;
    }
    /** A chunk of the archive's frames origin..origin+frames-1: its packets behind a header of groups relative to origin. */
    static byte[] chunk(Path manifest, int origin, int frames) throws Exception {
        JsonObject header = new JsonObject(); JsonArray groups = new JsonArray(); ByteArrayOutputStream packets = new ByteArrayOutputStream();
        // Only groups whose start lies in [origin, origin + frames) are kept, and their starts are
        // rebased to the chunk, so a group at 128 in a chunk with origin 128 becomes 0.
        for (var e : SolbeFenCodec.json(Files.readAllBytes(manifest)).getAsJsonArray("groups")) { JsonObject g = e.getAsJsonObject(), o = new JsonObject(); int s = g.get("start").getAsInt();
            if (s < origin || s >= origin + frames) continue; o.addProperty("start", s - origin); o.addProperty("frames", g.get("frames").getAsInt()); o.addProperty("bytes", g.get("bytes").getAsInt());
            groups.add(o); packets.write(Files.readAllBytes(manifest.resolveSibling(g.get("file").getAsString()))); }
        header.addProperty("origin", origin); header.addProperty("frames", frames); header.add("groups", groups); byte[] json = header.toString().getBytes(StandardCharsets.UTF_8);
        // The layout is an 8-byte ASCII tag, a 32-byte SHA-256 digest at offsets 8–39, then at
        // offset 40 a little-endian header length, the JSON header and the packets; that gives 44
        // + header + packets bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + json.length + packets.size()).order(ByteOrder.LITTLE_ENDIAN); b.put("XEROZ001".getBytes(StandardCharsets.US_ASCII)).position(40);
        b.putInt(json.length).put(json).put(packets.toByteArray()); byte[] c = b.array();
        // The digest covers everything from offset 40 to the end, so changing any header or packet
        // byte breaks it, but the tag is not covered.
        var digest = java.security.MessageDigest.getInstance("SHA-256"); digest.update(c, 40, c.length - 40); System.arraycopy(digest.digest(), 0, c, 8, 32); return c;
    }
    /**
     * `DataOutputStream.writeInt` puts a big-endian 4-byte length before the UTF-8 JSON.
     */
    static void record(DataOutputStream out, JsonObject value) throws Exception { byte[] b = value.toString().getBytes(StandardCharsets.UTF_8); out.writeInt(b.length); out.write(b); }
    static void request(DataOutputStream out, byte[] chunk, int[][] selection) throws Exception {
        // The request record states the chunk's size, and the raw chunk bytes follow it directly.
        JsonObject r = new JsonObject(); r.addProperty("bytes", chunk.length); r.add("selection", new com.google.gson.Gson().toJsonTree(selection)); record(out, r); out.write(chunk);
    }
    /** Runs the worker on the given input and returns what it wrote. */
    static DataInputStream run(byte[] input, String... args) throws Exception {
        var in = System.in; var out = System.out; ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The real streams are restored in `finally`, so tests that expect `main` to throw still
        // leave `System.in` and `System.out` intact.
        try { System.setIn(new ByteArrayInputStream(input)); System.setOut(new PrintStream(captured)); XeroZarrBridge.main(args); } finally { System.setIn(in); System.setOut(out); }
        return new DataInputStream(new ByteArrayInputStream(captured.toByteArray()));
    }
    /** Frames, rows and columns picked by a selection from frames decoded by range. */
    static float[] select(List<float[]> frames, int w, int[][] s) {
        // Each axis is {start, exclusive stop, step} over frames, rows and columns, and pixels are
        // read row-major at y * w + x; {{2,7,1},{0,13,4},{2,9,1}} gives 5 frames × 4 rows (0, 4,
        // 8, 12) × 7 columns = 140 values.
        List<Float> v = new ArrayList<>(); for (int f = s[0][0]; f < s[0][1]; f += s[0][2]) for (int y = s[1][0]; y < s[1][1]; y += s[1][2]) for (int x = s[2][0]; x < s[2][1]; x += s[2][2]) v.add(frames.get(f)[y * w + x]);
        float[] r = new float[v.size()]; for (int i = 0; i < r.length; i++) r[i] = v.get(i); return r;
    }

    @Test void workerAnswersChunksWithTheCpuValues() throws Exception { assertWorkerMatchesCpu(dir, "cpu"); }

    static void assertWorkerMatchesCpu(Path dir, String device) throws Exception {
        // With 135 frames in groups of 64, a 128-frame chunk holds two whole groups and the 7
        // remaining frames form a tail chunk.
        XeroFixture f = new XeroFixture(); f.frames = 135; f.groupFrames = 64; Path manifest = f.write(dir); List<float[]> cpu = new ArrayList<>();
        // The cancel supplier always returns false, so the whole range 1–135 is decoded into `cpu`
        // in order.
        try (SolbeFenCodec c = new SolbeFenCodec(manifest, new SolbeFenCodec.CPU())) { c.range(1, 135, (i, x) -> cpu.add(x), () -> false); }
        // A full restart interval, then the shorter tail; full and strided selections on each axis.
        int[][][] selections = {{{0, 128, 1}, {0, 13, 1}, {0, 11, 1}}, {{3, 100, 7}, {1, 13, 1}, {0, 11, 1}}, {{2, 7, 1}, {0, 13, 4}, {2, 9, 1}}, {{0, 7, 2}, {1, 12, 3}, {1, 11, 3}}};
        ByteArrayOutputStream input = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(input); record(out, start(manifest));
        // Requests 0 and 1 use the head chunk (frames 0–127) and requests 2 and 3 use the tail
        // (frames 128–134).
        byte[] head = chunk(manifest, 0, 128), tail = chunk(manifest, 128, 7); for (int i = 0; i < 4; i++) request(out, i < 2 ? head : tail, selections[i]);
        DataInputStream answers = run(input.toByteArray(), device); assertTrue(XeroZarrBridge.readJson(answers).get("ready").getAsBoolean());
        // Tail selections count frames from the chunk's origin, so their expected values come from
        // the sublist that starts at frame index 128.
        for (int i = 0; i < 4; i++) { float[] expected = select(i < 2 ? cpu : cpu.subList(128, 135), 11, selections[i]);
            // Each answer is a record whose byte count is 4 per float, followed by that many
            // little-endian float bytes and then a record that reports `processed_frames`.
            assertEquals(expected.length * 4, XeroZarrBridge.readJson(answers).get("bytes").getAsInt()); byte[] raw = new byte[expected.length * 4]; answers.readFully(raw);
            float[] got = new float[expected.length]; ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(got); assertArrayEquals(expected, got, "request " + i);
            assertTrue(XeroZarrBridge.readJson(answers).has("processed_frames")); }
        // After the four answers the worker must have written nothing else.
        assertEquals(-1, answers.read());
    }

    @Test void damagedChunksAndBadSelectionsEndTheWorker() throws Exception {
        Path manifest = new XeroFixture().write(dir); byte[] chunk = chunk(manifest, 0, 12);
        for (int k = 0; k < 2; k++) { ByteArrayOutputStream input = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(input); record(out, start(manifest));
            // Pass 0 flips one bit in the last packet byte, which the digest covers; pass 1 sends
            // an intact chunk but asks for 13 frames from a 12-frame chunk.
            byte[] sent = chunk.clone(); if (k == 0) sent[sent.length - 1] ^= 1; request(out, sent, new int[][] {{0, k == 0 ? 12 : 13, 1}, {0, 13, 1}, {0, 11, 1}});
            assertEquals(k == 0 ? "Chunk integrity failure" : "Invalid selection", assertThrows(IllegalArgumentException.class, () -> run(input.toByteArray())).getMessage()); }
        // The start record claims a model digest that differs from the model file, and the worker
        // must reject it before any request.
        JsonObject bad = start(manifest); bad.addProperty("model_sha256", "0".repeat(64)); ByteArrayOutputStream input = new ByteArrayOutputStream(); record(new DataOutputStream(input), bad);
        assertEquals("SHA-256 mismatch: model", assertThrows(IllegalArgumentException.class, () -> run(input.toByteArray())).getMessage());
    }
}
