/*
 * Test fixture: writes a XERO archive (manifest.json, model.npz, packets) from synthetic frames of
 * moving blobs. The model is small and random but has every node, table and metadata key the codec
 * checks; packets are encoded from the true values by running the codec's own forecast, cdf and
 * restore code and rANS-encoding each stream backwards, so decoding gives the frames back within the
 * tolerance. Run on its own, it writes a sample archive: XeroFixture DIR [FRAMES HEIGHT WIDTH].
 */
package org.solbefen.strictjava;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.airlift.compress.zstd.ZstdCompressor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds the settings tests change and, after write, the true frames; write, frame, section and
 * model together turn those settings into files the codec accepts.
 */
final class XeroFixture {
    // What the decoder branches on; tests change these before write.
    String profile = "solbefen_integer_boundscale_v2"; int frames = 12, h = 13, w = 11, restart = 128, groupFrames = 5, streams = 3, history = 3, outPlanes = 1;
    /**
     * tolerance goes into both the manifest and the model's codec metadata, seedTolerance only
     * into the model. seed starts the single Random that draws both the noise of the frames and
     * the model's weights, so changing frames, h or w also changes the model.
     */
    double tolerance = 0.01, seedTolerance = 0.01; float gain = 0; boolean lattice = true, filter = false, g02 = false, escapes = true; long seed = 1;
    /** The true frames, written by write. */
    float[][] source;

    /**
     * With only a folder it writes 140 frames, past the restart at 128; with more arguments it
     * reads frames, height and width from the next three.
     */
    public static void main(String[] a) throws Exception {
        XeroFixture f = new XeroFixture(); if (a.length > 1) { f.frames = Integer.parseInt(a[1]); f.h = Integer.parseInt(a[2]); f.w = Integer.parseInt(a[3]); } else f.frames = 140;
        System.out.println(f.write(Paths.get(a[0])));
    }

    /** Writes the archive into dir and returns its manifest path. */
    Path write(Path dir) throws Exception {
        Files.createDirectories(dir); Random r = new Random(seed); source = new float[frames][h * w];
        // Two blobs drift over a positive background; a few pixels flip sign so that no token reaches them.
        for (int t = 0; t < frames; t++) for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // The first blob's centre swings on sine and cosine paths; the second moves right by
            // 0.7 pixel per frame, wrapping at the width, along the row at 0.3 h. Values lie
            // around 50 to 115 plus Gaussian noise of 0.3.
            double a = x - w * (0.3 + 0.4 * Math.sin(t * 0.21)), b = y - h * (0.5 + 0.3 * Math.cos(t * 0.17)), c = x - (t * 0.7) % w, d = y - h * 0.3;
            source[t][y * w + x] = (float) (50 + 40 * Math.exp(-(a * a + b * b) / 6) + 25 * Math.exp(-(c * c + d * d) / 3) + r.nextGaussian() * 0.3); }
        // Every third frame from the first gets one pixel of -3.5 at index 7t modulo the plane,
        // e.g. pixel 21 in frame index 3; against a positive prediction its ratio is negative, so
        // token gives it ESC.
        if (escapes) for (int t = 0; t < frames; t += 3) source[t][(t * 7) % (h * w)] = -3.5f;
        byte[] model = model(r); Files.write(dir.resolve("model.npz"), model);
        JsonObject manifest = new JsonObject(); manifest.addProperty("profile", profile); JsonArray shape = new JsonArray(); shape.add(frames); shape.add(h); shape.add(w);
        manifest.add("shape", shape); manifest.addProperty("restart", restart); manifest.addProperty("tolerance", tolerance); manifest.addProperty("history", "repeat_first_decoded");
        manifest.addProperty("model", "model.npz"); manifest.addProperty("model_sha256", SolbeFenCodec.hash(model));
        JsonArray groups = new JsonArray(); manifest.add("groups", groups);
        // A group holds groupFrames frames but never crosses a restart or the end: with 5 and
        // restart 128, the group starting at 125 gets min(5, 3, ...) = 3 frames, so the next
        // starts at 128.
        for (int s = 0; s < frames;) { int n = Math.min(groupFrames, Math.min(restart - s % restart, frames - s)); JsonObject g = new JsonObject();
            g.addProperty("start", s); g.addProperty("frames", n); g.addProperty("file", "packet-" + s + ".bin"); groups.add(g); s += n; }
        // The manifest is written first without packet sizes and hashes because the codec below
        // needs it and the model to open; it is rewritten with them at the end.
        Path path = dir.resolve("manifest.json"); Files.write(path, manifest.toString().getBytes(StandardCharsets.UTF_8));
        // The codec over the model alone predicts each frame exactly as the decoder will.
        try (SolbeFenCodec c = new SolbeFenCodec(path, new SolbeFenCodec.CPU())) {
            for (var e : groups) { JsonObject g = e.getAsJsonObject(); int start = g.get("start").getAsInt(); Group group = new Group();
                // History is reset at each restart and advanced with the reconstruction rather
                // than the truth, so later forecasts match what the decoder will see; this needs
                // the groups visited in order.
                for (int t = start; t < start + g.get("frames").getAsInt(); t++) { if (t % restart == 0) c.reset(); c.advance(frame(c, source[t], group)); }
                byte[] packet = group.packet(g.get("frames").getAsInt()); Files.write(dir.resolve(g.get("file").getAsString()), packet);
                g.addProperty("bytes", packet.length); g.addProperty("sha256", SolbeFenCodec.hash(packet)); }
        }
        Files.write(path, manifest.toString().getBytes(StandardCharsets.UTF_8)); return path;
    }

    /** The symbols of one packet section, frame by frame: each site's cdf row and token. */
    static final class Section { final List<int[]> cdf = new ArrayList<>(); final List<short[]> tokens = new ArrayList<>(); }
    /**
     * Gathers one packet: four sections in the order seed phase 0, seed phase 1, final phase 0,
     * final phase 1, and the float escapes of the seed and of the final pass.
     */
    final class Group {
        final Section[] sections = {new Section(), new Section(), new Section(), new Section()}; final ByteArrayOutputStream[] escaped = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        /**
         * Takes the tokens of the listed sites in site order, so they line up with the cdf rows
         * computed for those sites.
         */
        void add(int section, int[] cdf, short[] plane, int[] sites) { short[] t = new short[sites.length]; for (int k = 0; k < t.length; k++) t[k] = plane[sites[k]]; sections[section].cdf.add(cdf); sections[section].tokens.add(t); }
        /** Float escapes are the true values of the ESC sites, in plane order. */
        float[] escape(int phase, short[] tokens, float[] truth) { float[] e = escapesOf(tokens, truth); escaped[phase].writeBytes(floats(e)); return e; }
        /**
         * The header is the magic, n, h and w, then six 8-byte lengths, 8 + 12 + 48 = 68 bytes
         * before the parts; escapes are stored as zstd-compressed little-endian floats.
         */
        byte[] packet(int n) {
            byte[][] parts = {section(sections[0]), section(sections[1]), section(sections[2]), section(sections[3]), zstd(escaped[0].toByteArray()), zstd(escaped[1].toByteArray())};
            int total = 68; for (byte[] p : parts) total += p.length; ByteBuffer b = le(total); b.put("FSEEDSG1".getBytes(StandardCharsets.US_ASCII)).putInt(n).putInt(h).putInt(w);
            for (byte[] p : parts) b.putLong(p.length); for (byte[] p : parts) b.put(p); return b.array(); }
    }

    /** Decodes like SolbeFenCodec.decode, picking each token from the truth; returns the reconstruction. */
    float[] frame(SolbeFenCodec c, float[] truth, Group g) {
        // The seed grid takes every other row and column, rounded up: 13 by 11 gives 7 by 6 seed
        // sites.
        int plane = h * w, sh = (h + 1) / 2, sw = (w + 1) / 2; float[] predicted = c.forecast();
        // Planes 1 to 8 of the prior's output are the seed features; plane 0 is not read here.
        float[] bundle = c.host(c.conv("prior.2", c.conv("prior.0", new SolbeFenCodec.Tensor(c.normalize(predicted), 1, h, w), 1), 0));
        float[] seedFeatures = new float[sh * sw * 8], seedPredicted = new float[sh * sw], seedTruth = new float[sh * sw];
        // Seed (x, y) sits at pixel (2x, 2y), so its index is y * 2 * w + x * 2.
        for (int y = 0; y < sh; y++) for (int x = 0; x < sw; x++) { int site = y * 2 * w + x * 2, s = y * sw + x;
            for (int k = 0; k < 8; k++) seedFeatures[s * 8 + k] = bundle[(k + 1) * plane + site]; seedPredicted[s] = predicted[site]; seedTruth[s] = truth[site]; }
        short[] rawSeed = new short[sh * sw], decodedSeed = new short[plane], rawFinal = new short[plane];
        // Each phase's cdf is computed before its own tokens are chosen, from the seed tokens
        // already set, which is the order the decoder follows.
        for (int phase = 0; phase < 2; phase++) { int[] sites = SolbeFenCodec.sites(sh, sw, phase); int[] cdf = c.cdf(seedFeatures, c.seedOffsets, sites, rawSeed, sh, sw, phase, null);
            for (int s : sites) rawSeed[s] = token(c, seedPredicted[s], seedTruth[s], c.seedStep); g.add(phase, cdf, rawSeed, sites); }
        // Seed escapes are the truths of the ESC seed sites in grid order, stored for the packet
        // and used for the restore.
        float[] seedReconstructed = c.restore(seedPredicted, rawSeed, g.escape(0, rawSeed, seedTruth), c.seedStep);
        float[] base = predicted.clone(); boolean[] fixed = new boolean[plane];
        // A seed site is fixed only when its token is nonzero; a seed coded 0 is coded again in
        // the final pass.
        for (int y = 0; y < sh; y++) for (int x = 0; x < sw; x++) { int site = y * 2 * w + x * 2; decodedSeed[site] = rawSeed[y * sw + x]; base[site] = seedReconstructed[y * sw + x]; fixed[site] = decodedSeed[site] != 0; }
        // The refiner input holds the normalized prediction, the fixed mask, the seed correction
        // in units of the local tolerance and, with lattice, a mask of even-row, even-column
        // pixels; refiner.fine.0 takes 4 or 3 planes to match.
        float[] spatialInput = new float[plane * (c.lattice ? 4 : 3)];
        // The 1e-6 floor keeps the division finite where the prediction is zero.
        for (int i = 0; i < plane; i++) { float tol = Math.max(c.conditioningTolerance * Math.abs(predicted[i]), 1e-6f);
            spatialInput[i] = (predicted[i] - c.mean) * c.inv; spatialInput[plane + i] = fixed[i] ? 1 : 0; spatialInput[2 * plane + i] = fixed[i] ? (base[i] - predicted[i]) / tol : 0;
            if (c.lattice) spatialInput[3 * plane + i] = (i / w) % 2 == 0 && (i % w) % 2 == 0 ? 1 : 0; }
        float[] residual = c.host(c.spatial(spatialInput)), finalFeatures = new float[plane * 8], predicted2 = new float[plane];
        // Free sites move from the prediction by residual plane 0 times the same tolerance; planes
        // 1 to 8 become eight final features per pixel.
        for (int i = 0; i < plane; i++) { predicted2[i] = fixed[i] ? base[i] : predicted[i] + residual[i] * Math.max(c.conditioningTolerance * Math.abs(predicted[i]), 1e-6f);
            for (int k = 0; k < 8; k++) finalFeatures[i * 8 + k] = residual[(k + 1) * plane + i]; }
        float[] target = predicted2;
        // The final context mixes decoded seed tokens at fixed sites with the final tokens chosen
        // so far; phase 0 also gets the seed tokens separately.
        for (int phase = 0; phase < 2; phase++) { short[] context = new short[plane]; for (int i = 0; i < plane; i++) context[i] = fixed[i] ? decodedSeed[i] : rawFinal[i];
            int[] sites = SolbeFenCodec.sites(h, w, phase); int[] cdf = c.cdf(finalFeatures, c.finalOffsets, sites, context, h, w, phase, phase == 0 ? decodedSeed : null);
            // With a gain, odd sites are restored from the prediction corrected by the even sites' errors.
            if (phase == 1 && c.gain != 0) target = corrected(c, predicted2, c.restore(predicted2, rawFinal, escapesOf(rawFinal, truth), c.finalStep), fixed);
            // Fixed sites are coded 0 since their value already comes from the seed.
            for (int s : sites) rawFinal[s] = fixed[s] ? 0 : token(c, target[s], truth[s], c.finalStep); g.add(2 + phase, cdf, rawFinal, sites); }
        float[] finalEscapes = g.escape(1, rawFinal, truth), reconstructed = c.restore(predicted2, rawFinal, finalEscapes, c.finalStep);
        // With a gain, the sites corrected changes are restored a second time from the corrected
        // prediction, using the same tokens and escapes.
        return c.gain == 0 ? reconstructed : c.restore(corrected(c, predicted2, reconstructed, fixed), rawFinal, finalEscapes, c.finalStep);
    }
    /**
     * One escape per ESC token, in index order.
     */
    static float[] escapesOf(short[] tokens, float[] truth) { float[] e = new float[tokens.length]; int n = 0; for (int i = 0; i < tokens.length; i++) if (tokens[i] == SolbeFenCodec.ESC) e[n++] = truth[i]; return java.util.Arrays.copyOf(e, n); }
    /** SolbeFenCodec.decode's gain correction of the odd, non-fixed sites. */
    float[] corrected(SolbeFenCodec c, float[] predicted2, float[] reconstructed, boolean[] fixed) {
        // odd holds the error at sites whose row plus column is even and zero elsewhere; corrected
        // changes only the other sites that are not fixed.
        float[] odd = new float[h * w], corrected = predicted2.clone(); float[] e = c.evenWeights;
        for (int i = 0; i < odd.length; i++) odd[i] = (i / w + i % w) % 2 == 0 ? reconstructed[i] - predicted2[i] : 0;
        // Neighbours outside the frame count as zero: at x = 1, y = 0 only the left, right and
        // lower errors are weighted, by e[1], e[2] and e[3].
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) { int i = y * w + x; if ((x + y) % 2 != 0 && !fixed[i]) { float acc = (y > 0 ? odd[i - w] : 0) * e[0] + (x > 0 ? odd[i - 1] : 0) * e[1]
            + (x + 1 < w ? odd[i + 1] : 0) * e[2] + (y + 1 < h ? odd[i + w] : 0) * e[3]; corrected[i] = predicted2[i] + c.gain * acc; } }
        return corrected;
    }
    /** The token whose restore stays within the tolerance of v, else ESC (the exact float). */
    short token(SolbeFenCodec c, float p, float v, double step) {
        // A zero prediction is measured from 1, and a ratio that is zero, negative or NaN has no
        // log, so it escapes. For p 50, v 55 and step 0.01, log(1.1) / 0.01 = 9.53 rounds to token
        // 10.
        float base = p == 0 ? 1 : p; double ratio = v / (double) base; if (!(ratio > 0)) return SolbeFenCodec.ESC;
        long t = Math.round(Math.log(ratio) / step); if (Math.abs(t) > 32767) return SolbeFenCodec.ESC;
        // The token is kept only if the codec's own restore lands within tolerance of v; a restore
        // that throws for a nonfinite value also escapes.
        try { float got = c.restore(new float[] {p}, new short[] {(short) t}, new float[0], step)[0]; return Math.abs(got - v) <= tolerance * Math.abs(v) ? (short) t : SolbeFenCodec.ESC; }
        catch (IllegalArgumentException nonfinite) { return SolbeFenCodec.ESC; }
    }

    /** One rANS section: each stream encodes its shard of every frame in reverse from state 2^23. */
    byte[] section(Section s) {
        // Tokens with label 7 go, in frame and site order, to the bypass list, and are also
        // rANS-coded by their label.
        int n = s.cdf.size(), elements = 0; List<Short> bypass = new ArrayList<>(); byte[][] body = new byte[streams][]; int bodyBytes = 0;
        for (short[] t : s.tokens) { elements += t.length; for (short v : t) if (SolbeFenCodec.label(v) == 7) bypass.add(v); }
        for (int st = 0; st < streams; st++) { List<int[]> symbols = new ArrayList<>();
            for (int f = 0; f < n; f++) { short[] t = s.tokens.get(f); int[] cdf = s.cdf.get(f); int m = t.length;
                // Stream st codes sites floor(m * st / streams) up to floor(m * (st + 1) /
                // streams) of each frame, the product taken in long: 7 sites over 3 streams split
                // as 0..1, 2..3 and 4..6. Each symbol is its label's cdf start and width.
                for (int i = (int) ((long) m * st / streams); i < (int) ((long) m * (st + 1) / streams); i++) { int k = SolbeFenCodec.label(t[i]); symbols.add(new int[] {cdf[i * 9 + k], cdf[i * 9 + k + 1] - cdf[i * 9 + k]}); } }
            long x = SolbeFenCodec.LOW; ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int j = symbols.size() - 1; j >= 0; j--) { int a = symbols.get(j)[0], f = symbols.get(j)[1];
                // Symbols are encoded last first: while the state would outgrow its range its low
                // byte is emitted, then the symbol is folded in against a total of 4096.
                while (x >= ((long) SolbeFenCodec.LOW >> 12 << 8) * f) { out.write((int) (x & 255)); x >>>= 8; } x = x / f * 4096 + x % f + a; }
            byte[] emitted = out.toByteArray(); ByteBuffer b = le(4 + emitted.length).putInt((int) x);
            // The final state comes first, then the emitted bytes reversed, so a decoder reads
            // them in the order it consumes them.
            for (int j = emitted.length - 1; j >= 0; j--) b.put(emitted[j]); body[st] = b.array(); bodyBytes += body[st].length; }
        // Without bypass tokens the side stream is empty; G02 codes them with Exp-Golomb, G01
        // stores zstd-compressed little-endian shorts.
        byte[] side = bypass.isEmpty() ? new byte[0] : g02 ? golomb(bypass) : zstd(shorts(bypass));
        // The 32-byte header is the magic and six ints; then come each frame's site count and each
        // stream's length.
        ByteBuffer b = le(32 + 4 * (n + streams) + bodyBytes + side.length).put((g02 ? "SRANSG02" : "SRANSG01").getBytes(StandardCharsets.US_ASCII));
        b.putInt(n).putInt(streams).putInt(elements).putInt(bodyBytes).putInt(side.length).putInt(bypass.size());
        for (short[] t : s.tokens) b.putInt(t.length); for (byte[] st : body) b.putInt(st.length); for (byte[] st : body) b.put(st); return b.put(side).array();
    }
    static byte[] shorts(List<Short> v) { ByteBuffer b = le(v.size() * 2); for (short s : v) b.putShort(s); return b.array(); }
    /** G02 bypass: value 2*(|v|-4) plus one for negatives, plus one, as an Exp-Golomb code; zero padded. */
    static byte[] golomb(List<Short> values) {
        // 5 maps to 3, written 011; -5 maps to 4, written 00100.
        StringBuilder bits = new StringBuilder(); for (short v : values) { int x = 2 * (Math.abs((int) v) - 4) + (v < 0 ? 1 : 0) + 1; String s = Integer.toBinaryString(x); bits.append("0".repeat(s.length() - 1)).append(s); }
        // Bits fill each byte from the high end and the last byte is padded with zeros: 011 alone
        // becomes 0x60.
        byte[] out = new byte[(bits.length() + 7) / 8]; for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') out[i / 8] |= 0x80 >>> (i % 8); return out;
    }
    /**
     * Compresses into a buffer of the largest possible size and keeps only the bytes written.
     */
    static byte[] zstd(byte[] b) { ZstdCompressor z = new ZstdCompressor(); byte[] out = new byte[z.maxCompressedLength(b.length)]; return java.util.Arrays.copyOf(out, z.compress(b, 0, b.length, out, 0, out.length)); }
    static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    /** NPY version 1.0 of a C-ordered little-endian array. */
    static byte[] npy(String descr, int[] shape, byte[] raw) {
        // Each dimension is followed by a comma, so shape {2, 2} becomes (2,2,).
        StringBuilder d = new StringBuilder("("); for (int s : shape) d.append(s).append(","); String header = "{'descr': '" + descr + "', 'fortran_order': False, 'shape': " + d + "), }";
        // Spaces and a newline pad the header so that the 10 leading bytes plus header are a
        // multiple of 64: a 60-character header gets 57 spaces and the newline, 128 bytes in all.
        header += " ".repeat(63 - (10 + header.length()) % 64) + "\n"; ByteBuffer b = le(10 + header.length() + raw.length);
        // Magic byte 0x93 and NUMPY, version 1.0, then the header length as a little-endian short.
        b.put((byte) 0x93).put("NUMPY".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 0).putShort((short) header.length()).put(header.getBytes(StandardCharsets.US_ASCII)); return b.put(raw).array();
    }
    static byte[] ints(int[] v) { ByteBuffer b = le(v.length * 4); for (int x : v) b.putInt(x); return b.array(); }
    static byte[] floats(float[] v) { ByteBuffer b = le(v.length * 4); for (float x : v) b.putFloat(x); return b.array(); }

    /** The model: metadata, tables and random A13/W8 layers of 3 features (outPlanes output planes for base.out, nine for prior and refiner). */
    byte[] model(Random r) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); JsonObject meta = new JsonObject(), base = new JsonObject(), codec = new JsonObject(), nodes = new JsonObject();
        try (var zip = new java.util.zip.ZipOutputStream(bytes)) {
            // Each row is name, input planes, output planes, kernel height and width;
            // refiner.fine.0 takes the 4 or 3 planes frame feeds the refiner, and the up layers
            // take 2 * f planes.
            int f = 3, in = lattice ? 4 : 3; Object[][] layers = {{"base.fine.0", history, f, 3, 3}, {"base.fine.2", f, f, 1, 3}, {"base.down.0", f, f, 3, 3}, {"base.down.2", f, f, 1, 1}, {"base.middle.0", f, f, 3, 1},
                {"base.middle.2", f, f, 3, 3}, {"base.up.0", 2 * f, f, 3, 3}, {"base.up.2", f, f, 1, 1}, {"base.out", f, outPlanes, 3, 3}, {"prior.0", 1, f, 3, 3}, {"prior.2", f, 9, 3, 3},
                {"refiner.fine.0", in, f, 3, 3}, {"refiner.fine.2", f, f, 3, 3}, {"refiner.mid.0", f, f, 3, 3}, {"refiner.mid.2", f, f, 1, 1}, {"refiner.low.0", f, f, 3, 3}, {"refiner.low.2", f, f, 3, 3},
                {"refiner.upmid.0", 2 * f, f, 3, 3}, {"refiner.upmid.2", f, f, 1, 1}, {"refiner.upfine.0", 2 * f, f, 3, 3}, {"refiner.upfine.2", f, f, 3, 3}, {"refiner.out", f, 9, 3, 3}};
            for (Object[] l : layers) { String name = (String) l[0]; int ci = (Integer) l[1], co = (Integer) l[2], kh = (Integer) l[3], kw = (Integer) l[4];
                // Weights are int8 values in -12..12.
                byte[] q = new byte[co * ci * kh * kw]; for (int i = 0; i < q.length; i++) q[i] = (byte) (r.nextInt(25) - 12);
                // base.out is scaled down so that the forecast stays near the newest frame.
                int[] e = new int[co]; float[] bias = new float[co]; for (int o = 0; o < co; o++) { e[o] = name.equals("base.out") ? -13 : -6 - r.nextInt(2); bias[o] = name.equals("base.out") ? 0 : (float) (r.nextGaussian() * 0.1); }
                // Exponents are -13 for base.out and -6 or -7 elsewhere, with zero bias on
                // base.out; each layer is stored as its .q, .exponent and .bias arrays.
                entry(zip, name + ".q", npy("|i1", new int[] {co, ci, kh, kw}, q)); entry(zip, name + ".exponent", npy("<i4", new int[] {co}, ints(e))); entry(zip, name + ".bias", npy("<f4", new int[] {co}, floats(bias)));
                // Stride 1 with padding of half the kernel keeps every layer at its input size.
                JsonObject node = new JsonObject(); node.addProperty("groups", 1); JsonArray stride = new JsonArray(), padding = new JsonArray(); stride.add(1); stride.add(1); padding.add(kh / 2); padding.add(kw / 2);
                node.add("stride", stride); node.add("padding", padding); nodes.add(name, node); }
            // The silu table covers v from -16 to 16 in steps of 1/4096, storing round(4096 *
            // silu(v)); exp holds round(65536 * exp(-i / 16)) for i from 0 to 256.
            int[] silu = new int[131073], exp = new int[257]; for (int i = 0; i < silu.length; i++) { double v = (i - 65536) / 4096.0; silu[i] = (int) Math.round(v / (1 + Math.exp(-v)) * 4096); }
            for (int i = 0; i < exp.length; i++) exp[i] = (int) Math.round(65536 * Math.exp(-i / 16.0));
            entry(zip, "silu_table", npy("<i4", new int[] {silu.length}, ints(silu))); entry(zip, "exp_table", npy("<i4", new int[] {exp.length}, ints(exp)));
            // Both entropy tables are 368 Gaussian floats with 2 added at every index that is 3
            // modulo 8.
            for (String table : new String[] {"seed_entropy", "final_entropy"}) { float[] t = new float[368]; for (int i = 0; i < t.length; i++) t[i] = (i % 8 == 3 ? 2f : 0f) + (float) r.nextGaussian() * 0.5f; entry(zip, table, npy("<f4", new int[] {368}, floats(t))); }
            // even_filter is written only when filter is set.
            if (filter) entry(zip, "even_filter", npy("<f4", new int[] {4}, floats(new float[] {.3f, .2f, .2f, .3f})));
            // The profile and tolerance written here are the values the manifest must match.
            meta.addProperty("profile", profile); meta.addProperty("bits", 13); meta.addProperty("weight_bits", 8); base.addProperty("input_mode", "relative_latest"); base.addProperty("history", history);
            base.addProperty("mean", 60f); base.addProperty("std", 20f); meta.add("base", base); codec.addProperty("conditioning", "relative"); codec.addProperty("conditional_seed_entropy", true);
            codec.addProperty("conditional_final_entropy", true); codec.addProperty("tolerance", tolerance); codec.addProperty("seed_tolerance", seedTolerance); codec.addProperty("grid_stride", 2);
            codec.addProperty("lattice_context", lattice); codec.addProperty("even_refinement_gain", gain); meta.add("codec", codec); meta.add("nodes", nodes);
            // The metadata JSON is stored as a uint8 array.
            byte[] json = meta.toString().getBytes(StandardCharsets.UTF_8); entry(zip, "metadata", npy("|u1", new int[] {json.length}, json));
        }
        return bytes.toByteArray();
    }
    /**
     * Each array becomes a zip entry named with .npy added, as in an .npz file.
     */
    static void entry(java.util.zip.ZipOutputStream zip, String name, byte[] data) throws Exception { zip.putNextEntry(new java.util.zip.ZipEntry(name + ".npy")); zip.write(data); zip.closeEntry(); }
}
