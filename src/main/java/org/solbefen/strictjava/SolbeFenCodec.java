/*
 * Decodes a XERO archive of float frames one at a time. A neural forecaster predicts each frame
 * from earlier decoded frames, and a prior network turns that prediction into per-pixel
 * probability tables. rANS streams in each packet then select log-scale tokens that scale the
 * prediction, with float escapes for values outside the token range. Each frame is decoded in two
 * stages, first a half-resolution seed lattice and then the full plane, and each stage runs in two
 * checkerboard phases so later sites can condition on neighbours decoded earlier. Convolutions run
 * on the integer CPU engine or on a Graph engine that keeps tensors on its device. The history and
 * its age are shared by range and Cursor, cleared at every restart boundary, and must advance
 * exactly once per decoded frame; a Cursor whose history another caller replaced rewinds.
 */
package org.solbefen.strictjava;

import io.airlift.compress.zstd.ZstdDecompressor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** StrictJava SolbeFen decoder for XERO archives. */
public strictfp class SolbeFenCodec implements AutoCloseable {
    /**
     * ESC is the token value (Short.MIN_VALUE) marking a site whose value comes from a float
     * escape or a bypass short. LOW is the rANS lower state bound 2^23, below which bytes are
     * shifted in. MAX_BLOB caps file reads and escape inflation at 512 MiB.
     */
    static final int ESC = -32768, LOW = 1 << 23, MAX_BLOB = 512 * 1024 * 1024;

    /**
     * Receives done and total counts, the 1-based frame being worked on, and a status text; range
     * and Cursor call it before and after each frame.
     */
    public interface Progress { void update(int done, int total, int current, String message); }
    Progress progress = (done, total, current, message) -> {};
    /**
     * Polled by checkCancelled; range and Cursor.frame replace it with the supplier passed to each
     * call.
     */
    java.util.function.BooleanSupplier cancellation = () -> false;
    /** A null callback is replaced by a no-op. */
    public void setProgress(Progress progress) {
        this.progress = progress == null ? (done,total,current,message) -> {} : progress;
    }
    /**
     * Called before every conv and every frame, so cancellation is noticed between layers; a
     * thread interrupt counts the same as the supplier returning true.
     */
    void checkCancelled() {
        if (cancellation.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new java.util.concurrent.CancellationException("Decoding cancelled");
        }
    }

    /**
     * Every format and range check goes through here, so malformed input surfaces as
     * IllegalArgumentException carrying the given reason.
     */
    static void require(boolean ok, String why) { if (!ok) throw new IllegalArgumentException(why); }
    /**
     * All binary headers in packets, rANS sections and NPY arrays are read little-endian through
     * this wrapper.
     */
    static java.nio.ByteBuffer le(byte[] b) { return java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN); }
    /**
     * Parses UTF-8 bytes as a JSON object; the model's metadata array carries its JSON text as raw
     * NPY payload.
     */
    static com.google.gson.JsonObject json(byte[] b) {
        return com.google.gson.JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
    }
    /**
     * Returns the SHA-256 digest as 64 lowercase hex digits, two per byte, for comparison with
     * expected strings.
     */
    static String hash(byte[] b) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(b);
        StringBuilder s = new StringBuilder();
        for (byte x : d) s.append(String.format("%02x", x & 255));
        return s.toString();
    }
    /**
     * Reads a file only if its name is a single plain component, its real path (symlinks resolved)
     * stays under root's real path, it is at most MAX_BLOB bytes, and its SHA-256 equals expected.
     */
    static byte[] checked(java.nio.file.Path root, String name, String expected) throws Exception {
        require(name.matches("[a-zA-Z0-9_.-]+") && !name.contains(".."), "Invalid filename");
        java.nio.file.Path p = root.resolve(name).toRealPath();
        require(p.startsWith(root.toRealPath()), "Outside archive");
        require(java.nio.file.Files.size(p) <= MAX_BLOB, "File too large");
        byte[] b = java.nio.file.Files.readAllBytes(p);
        require(hash(b).equals(expected), "SHA-256 mismatch: " + name);
        return b;
    }
    /**
     * The zstd frame must declare its content size; a missing (negative) or too large size is
     * rejected before allocation, and the decompressed count must match the declared size.
     */
    static byte[] inflate(byte[] b, int max) {
        long n = ZstdDecompressor.getDecompressedSize(b, 0, b.length);
        require(n >= 0 && n <= max, "Oversized or unknown zstd content");
        byte[] out = new byte[(int) n];
        require(new ZstdDecompressor().decompress(b, 0, b.length, out, 0, out.length) == n, "zstd length");
        return out;
    }

    /** Multithreaded CPU integer convolution; one task per output channel. */
    public static strictfp class CPU implements Conv {
        /**
         * Pool size comes from the solbefen.cpu.threads system property, defaulting to the processor
         * count, and is clamped to 1..8.
         */
        final java.util.concurrent.ExecutorService workers = java.util.concurrent.Executors.newFixedThreadPool(Math.max(1,
                Math.min(8, Integer.getInteger("solbefen.cpu.threads",
                Runtime.getRuntime().availableProcessors()))));
        /**
         * Computes a stride-1 same-size convolution with implicit zero padding: for each kernel
         * tap, the output rows and columns are clipped so the shifted input index stays inside the
         * plane. Each task writes only its own output plane, so no locking is needed. Example with
         * kh=3 and ky=0: dy=-1, so y0=1 and y1=h, and output row y reads input row y-1.
         */
        @Override public int[] dot(int[] x, Layer layer, int h, int w) {
            int plane = h * w, out[] = new int[layer.co * plane];
            java.util.List<java.util.concurrent.Future<?>> tasks = new java.util.ArrayList<>();
            for (int o = 0; o < layer.co; o++) { final int co = o;
                tasks.add(workers.submit(() -> { for (int i = 0; i < layer.ci; i++) for (int ky = 0; ky < layer.kh; ky++) for (int kx = 0; kx < layer.kw; kx++) {
                    if (Thread.currentThread().isInterrupted()) throw new java.util.concurrent.CancellationException("Decoding cancelled");
                    int dy = ky - layer.kh / 2, dx = kx - layer.kw / 2;
                    int k = layer.weights[((co * layer.ci + i) * layer.kh + ky) * layer.kw + kx]; if (k == 0) continue;
                    int y0 = Math.max(0, -dy), y1 = Math.min(h, h - dy);
                    int x0 = Math.max(0, -dx), x1 = Math.min(w, w - dx);
                    for (int y = y0; y < y1; y++) { int ob = co * plane + y * w, xb = i * plane + (y + dy) * w + dx;
                        // Products stay within int because conv keeps inputs within ±4095 and
                        // Layer rejects channels whose absolute weight sum times 4095 could
                        // overflow.
                        for (int xp = x0; xp < x1; xp++) out[ob + xp] += x[xb + xp] * k; }
                }}));
            }
            // Waits for every channel. On interrupt the other tasks are cancelled and the
            // interrupt flag is restored; on a task failure they are cancelled and the cause is
            // rethrown wrapped.
            try { for (var task : tasks) task.get(); }
            catch (InterruptedException e) { for (var task : tasks) task.cancel(true); Thread.currentThread().interrupt();
                throw new java.util.concurrent.CancellationException("Decoding cancelled"); }
            catch (java.util.concurrent.ExecutionException e) { for (var task : tasks) task.cancel(true); throw new IllegalStateException("CPU convolution failed", e.getCause()); }
            return out;
        }
        @Override public void close() { workers.shutdownNow(); }
    }

    /**
     * Integer convolution backend: dot takes A13-quantized activations and returns raw integer
     * accumulators, which conv rescales with the layer's exponents and bias.
     */
    public interface Conv extends AutoCloseable {
        int[] dot(int[] x, Layer layer, int h, int w); @Override void close();
    }
    /**
     * One convolution node loaded from the '<name>.q', '<name>.exponent' and '<name>.bias' arrays,
     * validated as W8 with odd kernel sizes.
     */
    public static strictfp class Layer {
        /**
         * weights is laid out [co][ci][kh][kw]; exponents and bias hold one value per output
         * channel.
         */
        public final int ci, co, kh, kw; public final int[] weights, exponents; public final float[] bias;
        Layer(String name, Map<String, Npy> arrays) {
            Npy w = arrays.get(name + ".q"); require(w != null && w.shape.length == 4, "Bad conv weights");
            co = w.shape[0]; ci = w.shape[1]; kh = w.shape[2]; kw = w.shape[3]; weights = w.ints();
            exponents = arrays.get(name + ".exponent").ints(); bias = arrays.get(name + ".bias").floats();
            require(exponents.length == co && bias.length == co, "Conv size");
            require(kh % 2 == 1 && kw % 2 == 1 && ci > 0 && co > 0, "Conv kernel");
            for (int o = 0; o < co; o++) {
                // Worked bound: ci=16 with a 3x3 kernel gives at most 16*9*127 = 18288 per
                // channel, and 18288*4095 = 74,889,360, far below Integer.MAX_VALUE.
                long s = 0; for (int i = o * ci * kh * kw; i < (o + 1) * ci * kh * kw; i++) { require(Math.abs(weights[i]) <= 127, "Not W8"); s += Math.abs(weights[i]); }
                // A13 inputs (|x| <= 4095) times the channel's absolute weight sum must fit in an int accumulator.
                require(s * 4095L < Integer.MAX_VALUE, "Integer dot overflow");
            }
        }
    }
    /**
     * Minimal NPY reader for C-ordered little-endian arrays of 1-, 2- or 4-byte items. The shape
     * and dtype are taken from the header dictionary by regex, and the data bytes are kept raw.
     */
    static strictfp class Npy {
        final int[] shape; final String type; final byte[] raw;
        Npy(byte[] b) {
            require(b.length >= 10 && b[0] == (byte) 0x93 && new String(b, 1, 5, StandardCharsets.US_ASCII).equals("NUMPY"), "Not NPY");
            int major = b[6] & 255; require(major == 1 || major == 2, "NPY version");
            // Version 1 stores a 16-bit header length at offset 8, with the header starting at 10;
            // version 2 stores a 32-bit length and starts at 12.
            int off = major == 1 ? 10 : 12, hl = major == 1 ? (le(b).getShort(8) & 0xffff) : le(b).getInt(8);
            require(hl >= 0 && hl <= b.length - off, "NPY header"); String header = new String(b, off, hl, StandardCharsets.US_ASCII);
            require(header.contains("'fortran_order': False"), "NPY order");
            var m = java.util.regex.Pattern.compile("'descr':\\s*'([^']+)'").matcher(header); require(m.find(), "NPY dtype"); type = m.group(1);
            var sm = java.util.regex.Pattern.compile("'shape':\\s*\\(([^)]*)\\)").matcher(header); require(sm.find(), "NPY shape");
            String[] parts = sm.group(1).trim().split(","); java.util.List<Integer> dims = new java.util.ArrayList<>();
            // A trailing comma, as in '(5,)', leaves an empty part that is skipped; an empty tuple
            // yields a zero-length shape and thus one element.
            for (String p : parts) if (!p.trim().isEmpty()) dims.add(Integer.parseInt(p.trim())); shape = dims.stream().mapToInt(Integer::intValue).toArray();
            int n = 1; for (int d : shape) { require(d >= 0, "Negative shape"); n = Math.multiplyExact(n, d); }
            // Item size comes only from the dtype's last digit, so '<i4' and '<f4' both read as 4
            // bytes; a '>' big-endian prefix is refused.
            int item = type.endsWith("1") ? 1 : type.endsWith("2") ? 2 : type.endsWith("4") ? 4 : 0; require(item > 0 && !type.startsWith(">"), "Unsupported NPY dtype");
            // The data must fill the rest exactly, element count times item size; multiplyExact
            // turns overflow into an exception.
            raw = java.util.Arrays.copyOfRange(b, off + hl, b.length); require(raw.length == Math.multiplyExact(n, item), "NPY length");
        }
        /**
         * Widens each element to int as a signed value of its stored width: a 4-byte int, a 2-byte
         * short, or otherwise a byte.
         */
        int[] ints() {
            java.nio.ByteBuffer bb = le(raw); int n = type.endsWith("4") ? raw.length / 4 : type.endsWith("2") ? raw.length / 2 : raw.length; int[] r = new int[n];
            for (int i = 0; i < n; i++) r[i] = type.endsWith("4") ? bb.getInt() : type.endsWith("2") ? bb.getShort() : bb.get(); return r;
        }
        /**
         * Only '<f4' is accepted, and any NaN or infinity rejects the whole array.
         */
        float[] floats() {
            require(type.equals("<f4"), "Expected float32"); float[] r = new float[raw.length / 4]; le(raw).asFloatBuffer().get(r);
            for (float x : r) require(Float.isFinite(x), "Nonfinite weights"); return r;
        }
    }
    /**
     * Unpacks a zip of .npy files into a map keyed by entry name without '.npy'; names containing
     * '/' and duplicate keys are rejected.
     */
    static Map<String, Npy> npz(byte[] b) throws Exception {
        Map<String, Npy> out = new HashMap<>(); int total = 0;
        try (var zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(b))) {
            for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null;) { require(e.getName().endsWith(".npy") && !e.getName().contains("/"), "Invalid model entry");
                var bos = new java.io.ByteArrayOutputStream(); byte[] buf = new byte[65536];
                for (int n; (n = zip.read(buf)) != -1;) { total = Math.addExact(total, n); // Limit on bytes actually inflated,
                    require(total <= 64 * 1024 * 1024, "Oversized model"); bos.write(buf, 0, n); } // summed over all entries.
                String n = e.getName().substring(0, e.getName().length() - 4); require(!out.containsKey(n), "Duplicate model entry"); out.put(n, new Npy(bos.toByteArray())); }
        } return out;
    }

    /**
     * Either the CPU engine or a Graph; every network helper below branches on whether it is a
     * Graph.
     */
    final Conv engine;
    /**
     * Channel-major feature map of c planes of h*w. A tensor built with null data carries only its
     * device handle, and host() fetches its values through the Graph's download.
     */
    static strictfp class Tensor {
        final float[] data; final Object device; final int c, h, w;
        Tensor(float[] d, int c, int h, int w) { this(d, null, c, h, w); }
        Tensor(float[] d, Object dev, int c, int h, int w) { data = d; device = dev; this.c = c; this.h = h; this.w = w; require(d == null || d.length == c * h * w, "Tensor shape"); }
    }
    /**
     * Engine that runs whole network operations itself. begin() is called before each network
     * pass, and it keeps the history through resetHistory and advanceHistory instead of using the
     * codec's planes.
     */
    public interface Graph extends Conv {
        void begin(); void resetHistory(); void advanceHistory(float[] frame, int history);
        Tensor historyFeatures(int history, int h, int w, float mean, float inv); Tensor convolution(Tensor x, Layer layer, int act, int[] lut);
        Tensor pool(Tensor x); Tensor up(Tensor x); Tensor resize(Tensor x, int h, int w); Tensor cat(Tensor a, Tensor b); float[] download(Tensor t);
    }
    final Map<String, Layer> layers = new LinkedHashMap<>();
    /**
     * frames, h and w come from the manifest shape; restart is the power-of-two interval at which
     * history resets. lut and exp are integer tables for the act-1 activation and for CDF weights.
     * seedOffsets and finalOffsets add per-context logit offsets, 46 contexts of 8 symbols.
     */
    public final int frames, h, w, restart; public final int history; final int[] lut, exp; final float[] seedOffsets, finalOffsets, evenWeights;
    /**
     * mean and std normalize frames, and inv is 1/std. seedStep and finalStep are the log-scale
     * token steps; gain scales the neighbour correction of odd checkerboard sites.
     */
    final float mean, std, inv, gain; final double seedStep, finalStep;
    /**
     * lattice adds a fourth spatial-input channel that marks seed positions; conditioningTolerance
     * scales both the refiner's correction input and its residual output.
     */
    final boolean lattice; final int stride; final float conditioningTolerance;
    final double[] seedFactors, finalFactors;  // exp(k*step) for k=-32767..32767
    final XeroSource source;
    final com.google.gson.JsonObject manifest, meta, codec;

    public SolbeFenCodec(java.nio.file.Path archive, Conv conv) throws Exception {
        this(XeroSource.open(archive), conv);
    }
    /**
     * Checks that manifest and model agree on profile, tolerance and topology, loads all tables
     * and layers, and validates the packet index before any decoding.
     */
    public SolbeFenCodec(XeroSource xero, Conv conv) throws Exception {
        engine = conv; source = xero; manifest = xero.manifest; require(manifest.get("profile").getAsString().equals("solbefen_integer_experimental_v1") || manifest.get("profile").getAsString().equals("solbefen_integer_boundscale_v2"), "Unsupported XERO archive profile");
        var shape = manifest.getAsJsonArray("shape"); frames = shape.get(0).getAsInt(); h = shape.get(1).getAsInt(); w = shape.get(2).getAsInt(); restart = manifest.get("restart").getAsInt();
        // The test restart & (restart-1) is zero only for powers of two: 128 & 127 = 0, but 192 &
        // 191 = 128.
        require(frames > 0 && h >= 4 && w >= 4 && h <= 4096 && w <= 4096 && restart >= 128 && (restart & (restart - 1)) == 0, "Unsupported geometry/restart");
        Map<String, Npy> arrays = npz(xero.model()); meta = json(arrays.get("metadata").raw); codec = meta.getAsJsonObject("codec");
        var base = meta.getAsJsonObject("base"); String canonicalProfile = manifest.get("profile").getAsString(); require(meta.get("profile").getAsString().equals(canonicalProfile), "Unsupported model profile");
        require(meta.get("bits").getAsInt() == 13 && meta.get("weight_bits").getAsInt() == 8, "Only A13/W8 supported");
        require(base.get("input_mode").getAsString().equals("relative_latest") && codec.get("conditioning").getAsString().equals("relative"), "Unsupported conditioning");
        require(!base.has("interpolate") || !base.get("interpolate").getAsBoolean(), "Interpolation model not supported");
        require(codec.get("conditional_seed_entropy").getAsBoolean() && codec.get("conditional_final_entropy").getAsBoolean(), "Unsupported entropy topology");
        history = base.get("history").getAsInt(); require(history > 0 && history <= 256, "History limit");
        mean = base.get("mean").getAsFloat(); std = base.get("std").getAsFloat();
        require(std > 0 && Float.isFinite(std) && Float.isFinite(mean), "Normalization"); inv = 1f / std;
        require(codec.get("tolerance").getAsDouble() > 0 && codec.get("tolerance").getAsDouble() <= 0.5, "Invalid error bound");
        require(manifest.get("history").getAsString().equals("repeat_first_decoded"), "Unsupported initial history");
        // Only the boundscale_v2 profile takes the conditioning scale from the codec tolerance;
        // the other profile uses a fixed 0.01.
        conditioningTolerance = canonicalProfile.equals("solbefen_integer_boundscale_v2") ? codec.get("tolerance").getAsFloat() : 0.01f;
        stride = codec.get("grid_stride").getAsInt(); require(stride == 2, "Seed stride must be 2"); lattice = codec.get("lattice_context").getAsBoolean();
        // Each step is 2*log1p(t*0.9999), so one token multiplies by (1 + 0.9999t)^2; with t =
        // 0.01 that is 1.009999^2 ≈ 1.0201.
        gain = codec.get("even_refinement_gain").getAsFloat(); seedStep = 2 * StrictMath.log1p(codec.get("seed_tolerance").getAsDouble() * 0.9999);
        finalStep = 2 * StrictMath.log1p(codec.get("tolerance").getAsDouble() * 0.9999);
        // Precompute exp(k*step) lookup tables for both step sizes
        seedFactors = factors(seedStep);
        // Equal steps share one table; restore picks the table by comparing its step to seedStep.
        finalFactors = seedStep == finalStep ? seedFactors : factors(finalStep);
        // finalStep is derived from the model's tolerance, so it must equal the archive's
        // tolerance.
        require(codec.get("tolerance").getAsDouble() == manifest.get("tolerance").getAsDouble(), "Tolerance/model mismatch");
        lut = arrays.get("silu_table").ints(); exp = arrays.get("exp_table").ints();
        // Without an even_filter array, the correction weights the four neighbours 0.25 each.
        seedOffsets = arrays.get("seed_entropy").floats(); finalOffsets = arrays.get("final_entropy").floats(); evenWeights = arrays.containsKey("even_filter") ? arrays.get("even_filter").floats() : new float[] {.25f, .25f, .25f, .25f};
        // 131073 = 2*65536+1 covers LUT codes -65536..65536; 257 exp entries cover logit gaps
        // 0..256; 368 = 46 contexts * 8 symbols.
        require(lut.length == 131073 && exp.length == 257 && seedOffsets.length == 368 && finalOffsets.length == 368 && evenWeights.length == 4, "Table sizes");
        // Each metadata node must be an ungrouped stride-1 convolution whose padding is half the
        // kernel, which matches the same-size output of dot.
        for (var e : meta.getAsJsonObject("nodes").entrySet()) { var n = e.getValue().getAsJsonObject(); require(n.get("groups").getAsInt() == 1, "Grouped conv unsupported");
            for (var s : n.getAsJsonArray("stride")) require(s.getAsInt() == 1, "Stride unsupported"); Layer l = new Layer(e.getKey(), arrays); require(n.getAsJsonArray("padding").get(0).getAsInt() == l.kh / 2 && n.getAsJsonArray("padding").get(1).getAsInt() == l.kw / 2, "Padding unsupported"); layers.put(e.getKey(), l); }
        // Groups must tile frames 0..frames-1 in order, each holding 1..64 frames without crossing
        // a restart boundary; with restart 128, a group starting at 120 may hold at most 8 frames.
        int expected = 0; for (var g : manifest.getAsJsonArray("groups")) { var o = g.getAsJsonObject(); int start = o.get("start").getAsInt(), n = o.get("frames").getAsInt();
            require(start == expected && n > 0 && n <= 64 && start % restart + n <= restart, "Packet/restart index"); expected += n; }
        require(expected == frames, "Incomplete index"); reset();
    }
    /**
     * Starts a fresh history. The CPU path keeps history planes of h*w floats, oldest first, while
     * a Graph keeps one plane here and its history on the device. All entries are set to mean, and
     * age returns to 0.
     */
    void reset() {
        int capacity = Math.multiplyExact(engine instanceof Graph ? 1 : history, h * w);
        if (hist == null || hist.length != capacity) hist = new float[capacity];
        Arrays.fill(hist, mean);
        age = 0; if (engine instanceof Graph g) g.resetHistory(); }
    float[] host(Tensor x) { return x.data != null ? x.data : ((Graph) engine).download(x); }

    /**
     * Runs one layer with activation act: 0 none, 1 table lookup, 2 leaky with slope 0.1. On the
     * CPU path, inputs are divided by a power of two taken from their largest magnitude (floored
     * at 2^-40) and rounded to 13-bit integers. After the integer convolution, each output channel
     * is multiplied by that scale times 2^exponent and offset by its bias.
     */
    Tensor conv(String key, Tensor x, int act) {
        checkCancelled();
        if (engine instanceof Graph g) { Layer l = layers.get(key); require(l != null && x.c == l.ci, "Layer mismatch"); return g.convolution(x, l, act, lut); }
        Layer l = layers.get(key); require(l != null && x.c == l.ci, "Unknown or mismatched layer " + key);
        float cx = Math.scalb(1f, -40); for (float v : x.data) { require(Float.isFinite(v), "Nonfinite feature"); cx = Math.max(cx, Math.abs(v)); }
        // ExactArithmetic.exponent chooses the exponent from cx's raw bits; the check below
        // rejects any rounded code outside ±4095.
        double scale = Math.scalb(1.0, ExactArithmetic.exponent(Float.floatToRawIntBits(cx))); int[] rx = new int[x.data.length];
        for (int i = 0; i < rx.length; i++) { rx[i] = (int) Math.rint(x.data[i] / scale); require(Math.abs(rx[i]) <= 4095, "A13 overflow"); }
        int[] z = engine.dot(rx, l, x.h, x.w); float[] out = new float[z.length]; int plane = x.h * x.w;
        for (int o = 0; o < l.co; o++) { double sp = Math.scalb(scale, l.exponents[o]);
            for (int i = o * plane; i < (o + 1) * plane; i++) { float v = (float) (z[i] * sp + l.bias[o]);
                // For -16 < v < 16, v is rounded to a 1/4096 code and looked up at code+65536; v
                // <= -16 becomes 0, and v >= 16 passes through. Any activated output is then
                // rounded to a multiple of 1/4096. Example: v = 0.5 gives code 2048 and index
                // 67584.
                if (act == 1) { if (v <= -16) v = 0; else if (v < 16) { int code = (int) Math.rint(v * 4096f); v = lut[code + 65536] / 4096f; } }
                else if (act == 2 && v <= 0) v *= .1f; if (act != 0) v = (float) Math.rint(v * 4096f) / 4096f; out[i] = v; }
        }
        return new Tensor(out, l.co, x.h, x.w);
    }
    /**
     * A block is two convolutions, '<key>.0' then '<key>.2', with the same activation.
     */
    Tensor block(String key, Tensor x, int act) { return conv(key + ".2", conv(key + ".0", x, act), act); }
    /**
     * Applies 2x2 average pooling; ho and wo round down, so an odd trailing row or column is
     * dropped.
     */
    Tensor pool(Tensor x) {
        if (engine instanceof Graph g) return g.pool(x); int ho = x.h / 2, wo = x.w / 2; float[] d = new float[x.c * ho * wo];
        for (int c = 0; c < x.c; c++) for (int y = 0; y < ho; y++) for (int xp = 0; xp < wo; xp++) {
            int b = c * x.h * x.w + y * 2 * x.w + xp * 2, o = c * ho * wo + y * wo + xp;
            d[o] = (x.data[b] + x.data[b + 1] + x.data[b + x.w] + x.data[b + x.w + 1]) * .25f; }
        return new Tensor(d, x.c, ho, wo);
    }
    /**
     * Resizes x to like's height and width so the pooled branch can be concatenated with its skip
     * input, even when pooling dropped an odd row or column.
     */
    Tensor up(Tensor x, Tensor like) {
        if (engine instanceof Graph g) return g.resize(x, like.h, like.w);
        return new Tensor(PortableResize.resize(x.data, x.c, x.h, x.w, like.h, like.w), x.c, like.h, like.w);
    }
    /**
     * Because the layout is channel-major, appending b's planes after a's gives a tensor of a.c +
     * b.c channels.
     */
    Tensor cat(Tensor a, Tensor b) {
        if (engine instanceof Graph g) return g.cat(a, b);
        require(a.h == b.h && a.w == b.w, "Concat geometry");
        float[] d = Arrays.copyOf(a.data, a.data.length + b.data.length); System.arraycopy(b.data, 0, d, a.data.length, b.data.length);
        return new Tensor(d, a.c + b.c, a.h, a.w);
    }
    /**
     * hist holds the decoded history used by forecast; age counts frames advanced since the last
     * reset; owner is the Cursor that built it, or null after range.
     */
    float[] hist; int age = 0; Object owner;
    float[] normalize(float[] x) { float[] r = new float[x.length]; for (int i = 0; i < r.length; i++) r[i] = (x[i] - mean) * inv; return r; }
    float[] forecast() {  // CPU path feeds the normalized history as deltas from the latest frame; the predicted delta is added back.
        // Right after a reset there is nothing to predict from, so the first frame of each restart
        // interval is predicted as a constant mean plane.
        int plane = h * w; if (age == 0) { float[] z = new float[plane]; Arrays.fill(z, mean); return z; }
        Tensor x; float[] last;
        if (engine instanceof Graph g) { g.begin(); x = g.historyFeatures(history, h, w, mean, inv); last = normalize(hist); }
        else { float[] n = normalize(hist); last = Arrays.copyOfRange(n, n.length - plane, n.length);
            // Every history plane except the newest has the newest subtracted; the newest keeps
            // its normalized value.
            for (int i = 0; i < history - 1; i++) for (int p = 0; p < plane; p++) n[i * plane + p] -= last[p]; x = new Tensor(n, history, h, w); }
        // Two-scale network: full-resolution features are kept as a skip, and a pooled branch runs
        // through the down and middle blocks. That branch is resized back, concatenated with the
        // skip and refined; only the first output plane is used as the predicted delta.
        Tensor skip = block("base.fine", x, 2); float[] r = Arrays.copyOf(host(conv("base.out", block("base.up",
                cat(skip, up(block("base.middle", block("base.down", pool(skip), 2), 2), skip)), 2), 0)), plane);
        // Adds the newest normalized frame back and undoes normalization, giving values in
        // original units.
        for (int p = 0; p < plane; p++) r[p] = (r[p] + last[p]) * std + mean; return r;
    }
    /**
     * Three-level refiner over the stacked spatial inputs, whose channel count comes from the data
     * length (3 or 4 planes). decode reads output plane 0 as a residual and planes 1..8 as final
     * logits.
     */
    Tensor spatial(float[] data) {
        if (engine instanceof Graph g) g.begin(); Tensor a = block("refiner.fine", new Tensor(data, data.length / (h * w), h, w), 1),
                c = block("refiner.mid", pool(a), 1), b = block("refiner.upfine", cat(a, up(block("refiner.upmid",
                cat(c, up(block("refiner.low", pool(c), 1), c)), 1), a)), 1);
        return conv("refiner.out", b, 0);
    }
    /**
     * The first frame after a reset fills every slot, so the history repeats it. Later frames
     * shift all planes one slot toward the front and write the new frame last.
     */
    void advance(float[] raw) {
        int p = h * w;
        // With a Graph engine, hist holds only the newest frame, which forecast normalizes as the
        // latest plane.
        if (engine instanceof Graph g) { g.advanceHistory(raw, history); hist = raw.clone(); }
        else if (age == 0) { for (int i = 0; i < history; i++) System.arraycopy(raw, 0, hist, i * p, p); }
        else { System.arraycopy(hist, p, hist, 0, hist.length - p); System.arraycopy(raw, 0, hist, hist.length - p, p); }
        age++; }

    /**
     * Lists the indices of an h-by-w grid whose (y+x) parity equals phase, in row-major order; for
     * a 3x3 grid, phase 0 yields 0, 2, 4, 6, 8.
     */
    static int[] sites(int h, int w, int phase) {
        int[] tmp = new int[(h * w + 1) / 2]; int n = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (((y + x) & 1) == phase) tmp[n++] = y * w + x;
        return Arrays.copyOf(tmp, n); }
    /**
     * Symbols -3..3 become labels 0..6 and anything else, escapes included, becomes 7; label 3
     * means zero.
     */
    static int label(int v) { return v < -3 || v > 3 ? 7 : v + 3; }
    /**
     * Missing edge neighbours count as zero. known counts nonzero neighbours (0..4); balance adds
     * one per small positive symbol and subtracts one per small negative symbol. The result
     * known*9+balance+4 lies in 0..44. Example: neighbours 1, 0, -2 and an escape give known 3,
     * balance 0, context 31.
     */
    static int ctx(short[] q, int h, int w, int i) {
        int y = i / w, x = i % w, known = 0, balance = 0;
        for (int n : new int[] {y > 0 ? label(q[i - w]) : 3, y + 1 < h ? label(q[i + w]) : 3, x > 0 ? label(q[i - 1]) : 3, x + 1 < w ? label(q[i + 1]) : 3}) {
            if (n != 3) known++; if (n >= 4 && n <= 6) balance++; if (n <= 2) balance--; }
        return known * 9 + balance + 4;
    }
    /**
     * Builds a 9-entry cumulative table per site, summing to 4096 for rANS with 12-bit slots. The
     * logits are the site's 8 features plus the context's offsets, times 16 and rounded. Each
     * symbol's weight is exp[gap to the largest logit], with gaps capped at 256. Phase 0 uses
     * context 45, since no same-phase neighbours are known yet.
     */
    int[] cdf(float[] logits, float[] table, int[] sites, short[] quantized, int h, int w, int phase, short[] rawSeed) {
        int[] result = new int[sites.length * 9]; final int support = 8;
        int[] quant = new int[support]; long[] weights = new long[support];
        for (int offset = 0; offset < sites.length; offset++) {
            int site = sites[offset], base = offset * 9;
            // Entries 0..3 stay zero, so symbol index 3, which decodes as token 0, spans all 4096
            // slots.
            if (rawSeed != null && rawSeed[site] != 0) { for (int i = 4; i < 9; i++) result[base + i] = 4096; continue; }  // Fixed seed site: symbol 0 is certain.
            int tableContext = phase == 0 ? 45 : ctx(quantized, h, w, site);
            int maxv = Integer.MIN_VALUE, bestk = 0;
            for (int k = 0; k < support; k++) { quant[k] = (int) Math.rint((logits[8 * site + k] + table[tableContext * 8 + k]) * 16); if (quant[k] > maxv) { maxv = quant[k]; bestk = k; } }
            long total = 0;
            for (int k = 0; k < support; k++) { weights[k] = exp[Math.min(256, maxv - quant[k])]; total += weights[k]; }
            int sum = 0;
            int[] freq = new int[support];
            for (int k = 0; k < support; k++) {
                // Each symbol gets floor(weight*4088/total)+1, so no frequency is zero and the sum
                // is at most 4096; the shortfall goes to the most likely symbol. With equal
                // weights, each gets 511+1 = 512 and nothing is left over.
                int v = (int) (weights[k] * 4088 / total) + 1; freq[k] = v; sum += v; }
            freq[bestk] += 4096 - sum;
            // Cumulative frequencies, nine entries per site.
            for (int k = 0; k < support; k++) result[base + k + 1] = result[base + k] + freq[k];
        }
        return result;
    }
    /** Scale factors: factors[k + 32767] = exp(k * step) for k in [-32767, 32767]. */
    static double[] factors(double step) {
        // Index k+32767 holds exp(k*step), covering every short token except ESC.
        double[] t = new double[65535];
        for (int k = -32767; k <= 32767; k++) t[k + 32767] = Math.exp(k * step);
        return t;
    }

    /**
     * ESC takes the next float escape in order, 0 keeps the prediction, and any other token t
     * gives base*exp(t*step). Every escape must be used, and every output must be finite. Example:
     * prediction 2.0, token -1 and step 0.0199 give about 1.961.
     */
    float[] restore(float[] predicted, short[] tokens, float[] escapes, double step) {
        float[] output = new float[predicted.length]; int escapeAt = 0;
        double[] factors = step == seedStep ? seedFactors : finalFactors;
        for (int i = 0; i < predicted.length; i++) {
            if (tokens[i] == ESC) { require(escapeAt < escapes.length, "Escape exhaustion"); output[i] = escapes[escapeAt++]; }
            else {
                // Nonzero tokens scale the prediction by exp(token*step); a zero prediction is scaled from 1.
                float base = predicted[i] == 0 ? 1 : predicted[i];
                output[i] = tokens[i] == 0 ? predicted[i] : (float) (base * factors[tokens[i] + 32767]);
            }
            require(Float.isFinite(output[i]), "Nonfinite reconstruction");
        }
        require(escapeAt == escapes.length, "Unused escapes");
        return output;
    }

    /**
     * Seeds on the stride-2 lattice are decoded in two phases from the prior network's logits,
     * restored, and written into the prediction. The refiner then conditions on them, correcting
     * the other pixels and supplying final logits. The full plane is then decoded in two phases
     * and restored, so packet sections 0..3 are read in that order.
     */
    float[] decode(Packet packet, float[] predicted) {
        // Seed dimensions round up, so a 5-row frame has 3 seed rows, at rows 0, 2 and 4.
        int plane = h * w, seedH = (h + stride - 1) / stride, seedW = (w + stride - 1) / stride;
        if (engine instanceof Graph g) g.begin();
        float[] bundle = host(conv("prior.2", conv("prior.0", new Tensor(normalize(predicted), 1, h, w), 1), 0));
        float[] seedFeatures = new float[seedH * seedW * 8];
        // Seed logits are planes 1..8 of the prior output, sampled at even rows and columns and
        // stored 8 per seed site.
        for (int y = 0; y < seedH; y++) for (int x = 0; x < seedW; x++) for (int k = 0; k < 8; k++)
            seedFeatures[(y * seedW + x) * 8 + k] = bundle[(k + 1) * plane + y * 2 * w + x * 2];
        short[] rawSeed = new short[seedH * seedW], rawFinal = new short[plane], decodedSeed = new short[plane];
        for (int phase = 0; phase < 2; phase++) {
            int[] sites = sites(seedH, seedW, phase);
            // Phase 1 contexts see the phase 0 seed symbols already written into rawSeed.
            short[] symbols = packet.phases[phase].decode(cdf(seedFeatures, seedOffsets, sites, rawSeed, seedH, seedW, phase, null));
            for (int k = 0; k < sites.length; k++) rawSeed[sites[k]] = symbols[k];
        }
        float[] seedPredicted = new float[rawSeed.length];
        for (int y = 0; y < seedH; y++) for (int x = 0; x < seedW; x++) {
            int site = y * 2 * w + x * 2;
            decodedSeed[site] = rawSeed[y * seedW + x];
            seedPredicted[y * seedW + x] = predicted[site]; }
        // take reads one seed escape per ESC token; successive frames read consecutive runs of the
        // same array.
        float[] seedReconstructed = restore(seedPredicted, rawSeed, packet.take(rawSeed, 0), seedStep);
        float[] base = predicted.clone(); boolean[] fixed = new boolean[plane];
        for (int i = 0; i < plane; i++) fixed[i] = decodedSeed[i] != 0;  // Seed sites with a nonzero symbol are fixed.
        for (int y = 0; y < seedH; y++) for (int x = 0; x < seedW; x++) base[y * 2 * w + x * 2] = seedReconstructed[y * seedW + x];
        float[] spatialInput = new float[plane * (lattice ? 4 : 3)];
        for (int i = 0; i < plane; i++) {
            // The tolerance is proportional to the predicted magnitude and floored at 1e-6, so a
            // zero prediction does not divide by zero.
            float tol = Math.max(conditioningTolerance * Math.abs(predicted[i]), 1e-6f);
            // The channels are the normalized prediction, the fixed-site mask, and the seed
            // correction in tolerance units; the optional fourth marks even-even lattice
            // positions.
            spatialInput[i] = (predicted[i] - mean) * inv; spatialInput[plane + i] = fixed[i] ? 1 : 0;
            spatialInput[2 * plane + i] = fixed[i] ? (base[i] - predicted[i]) / tol : 0;
            if (lattice) spatialInput[3 * plane + i] = (i / w) % 2 == 0 && (i % w) % 2 == 0 ? 1 : 0;
        }
        float[] residual = host(spatial(spatialInput));
        float[] finalFeatures = new float[plane * 8]; float[] predicted2 = new float[plane];
        // Fixed sites keep their seed reconstruction; every other site adds the residual scaled by
        // the same tolerance.
        for (int i = 0; i < plane; i++) { predicted2[i] = fixed[i] ? base[i] : predicted[i] + residual[i] * Math.max(conditioningTolerance * Math.abs(predicted[i]), 1e-6f);
            for (int k = 0; k < 8; k++) finalFeatures[i * 8 + k] = residual[(k + 1) * plane + i]; }
        for (int phase = 0; phase < 2; phase++) {
            // The context uses the seed symbol at fixed sites and elsewhere the final symbols
            // decoded so far, which are zero where not yet decoded.
            short[] context = new short[plane]; for (int i = 0; i < plane; i++) context[i] = fixed[i] ? decodedSeed[i] : rawFinal[i];
            int[] sites = sites(h, w, phase);
            // Passing decodedSeed in phase 0 makes fixed seed sites certain zeros, so they keep
            // their seed reconstruction.
            short[] symbols = packet.phases[2 + phase].decode(cdf(finalFeatures, finalOffsets, sites, context, h, w, phase, phase == 0 ? decodedSeed : null));
            for (int k = 0; k < sites.length; k++) rawFinal[sites[k]] = symbols[k];
        }
        float[] finalEscapes = packet.take(rawFinal, 1);
        float[] reconstructed = restore(predicted2, rawFinal, finalEscapes, finalStep);
        // With a nonzero gain, each non-fixed site with odd x+y is nudged by the weighted
        // reconstruction errors of its up, left, right and down neighbours, with missing
        // neighbours counting as zero. The plane is then restored again from the same tokens and
        // escapes; even sites come out unchanged.
        if (gain != 0) { float[] odd = new float[plane]; float[] corrected = predicted2.clone();
            for (int i = 0; i < plane; i++) odd[i] = (i / w + i % w) % 2 == 0 ? reconstructed[i] - predicted2[i] : 0;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) { int i = y * w + x;
                if ((x + y) % 2 != 0 && !fixed[i]) { float acc = (y > 0 ? odd[i - w] : 0) * evenWeights[0] + (x > 0 ? odd[i - 1] : 0) * evenWeights[1]
                    + (x + 1 < w ? odd[i + 1] : 0) * evenWeights[2] + (y + 1 < h ? odd[i + w] : 0) * evenWeights[3];
                    corrected[i] = predicted2[i] + gain * acc; } }
            reconstructed = restore(corrected, rawFinal, finalEscapes, finalStep); }
        return reconstructed;
    }

    /**
     * range resets these counters on each call and Cursor only adds to them. They count packets
     * loaded, frames decoded only to rebuild history, all decoded frames, and nanoseconds spent
     * decoding frames.
     */
    public int packetsRead, prefixFrames, processedFrames;
    public long coreNanos;
    /** Return frames in [first,last], decoding from the previous restart so cross-frame history is preserved. */
    public synchronized void range(int first, int last, java.util.function.BiConsumer<Integer, float[]> callback,
            java.util.function.BooleanSupplier cancellation) throws Exception {
        // Frames are 1-based, and decoding starts at the restart boundary at or before first. With
        // restart 128 and first 200, start is (199/128)*128 = 128, so 71 frames are decoded only
        // to rebuild history.
        require(first >= 1 && last >= first && last <= frames, "Invalid requested range");
        this.cancellation = cancellation; int start = (first - 1) / restart * restart; reset(); owner = null;
        packetsRead = 0; prefixFrames = 0; coreNanos = 0; processedFrames = 0; int effectiveLast = last;
        // effectiveLast, the end of the group containing last, only sets the progress total.
        for (var group : manifest.getAsJsonArray("groups")) { var g = group.getAsJsonObject(); int groupStart = g.get("start").getAsInt();
            if (groupStart < last && groupStart + g.get("frames").getAsInt() >= last) {
                effectiveLast = groupStart + g.get("frames").getAsInt(); break; } }
        int total = effectiveLast - start;
        progress.update(0, total, start + 1, "Reading compressed packet");
        for (var g : manifest.getAsJsonArray("groups")) {
            // Groups before start, or starting at or after last, are skipped; a group that
            // straddles last is decoded whole, and its tail frames are only checked.
            var group = g.getAsJsonObject(); int frameStart = group.get("start").getAsInt(); if (frameStart >= last || frameStart < start) continue;
            String file = group.get("file").getAsString(); byte[] blob = packets.get(file);
            // A packet cached by preloadPackets is used from memory; otherwise it is read from the
            // source, and either way its length is checked against the index.
            if (blob == null) blob = source.packet(group); require(blob.length == group.get("bytes").getAsInt(), "Packet byte count");
            Packet packet = new Packet(blob); require(packet.h == h && packet.w == w && packet.n == group.get("frames").getAsInt(), "Packet dimensions mismatch");
            packetsRead++;
            for (int offset = 0; offset < packet.n; offset++) {
                checkCancelled();
                int frame = frameStart + offset; progress.update(frame - start, total, frame + 1, frame < first - 1 ? "Restoring restart context"
                    : frame >= last ? "Verifying packet tail" : "Decoding requested frames");
                // History is cleared at every restart boundary, so decoding from start rebuilds
                // the same history wherever the range begins.
                if (frame % restart == 0) reset(); long t0 = System.nanoTime();
                // A SolbeFenStrictGPU engine decodes the whole frame itself and only age advances
                // here; other engines forecast, decode and push the frame into hist.
                float[] raw = engine instanceof SolbeFenStrictGPU gpu ? gpu.decodeFrame(this, packet) : decode(packet, forecast());
                coreNanos += System.nanoTime() - t0; processedFrames++;
                if (engine instanceof SolbeFenStrictGPU) age++; else advance(raw);
                // callback receives the 1-based frame number and values only for frames
                // first..last.
                if (frame < first - 1) prefixFrames++; else if (frame < last) callback.accept(frame + 1, raw);
                progress.update(frame - start + 1, total, frame + 1, "Decoded");
            }
            if (!(engine instanceof SolbeFenStrictGPU)) {
                // After a packet's frames are done, every seed and final escape must have been
                // taken.
                for (int p = 0; p < 2; p++) require(packet.escapeAt[p] == packet.escapes[p].length, "Unused float escapes"); }
        }
    }
    /**
     * Caches packets in index order and stops at the first one that would push the total past 64
     * MiB; later groups are read from the source on demand.
     */
    public void preloadPackets() throws Exception {
        packets.clear(); long total = 0;
        for (var entry : manifest.getAsJsonArray("groups")) { var o = entry.getAsJsonObject();
            if (total + o.get("bytes").getAsLong() > 64L * 1024 * 1024) break;
            String file = o.get("file").getAsString(); byte[] blob = source.packet(o);
            require(blob.length == o.get("bytes").getAsInt(), "Packet bytes"); packets.put(file, blob); total += blob.length; }
    }
    /** Stateful cursor: successive frames reuse the prediction history within the current restart interval. */
    public final strictfp class Cursor {
        /**
         * next is the 0-based index of the next frame to decode, or -1 when the cursor must
         * rewind; g indexes the current group, and within counts frames taken from the open
         * packet.
         */
        int next = -1, g, within; Packet packet; final com.google.gson.JsonArray groups = manifest.getAsJsonArray("groups");
        public float[] frame(int frame, java.util.function.BiConsumer<Integer, float[]> callback,
                java.util.function.BooleanSupplier cancellation) throws Exception { synchronized (SolbeFenCodec.this) {
            require(frame >= 1 && frame <= frames, "Frame outside archive"); SolbeFenCodec.this.cancellation = cancellation;
            int index = frame - 1; float[] output = null;
            // Any failure sets next to -1, so the following call rewinds and rebuilds history from
            // a restart boundary.
            try {
                // A first call, a backward request or history built by another caller rewinds to
                // the restart boundary at or before the frame; forward requests continue without a reset.
                if (next < 0 || index < next || owner != this) { next = (index / restart) * restart; reset(); packet = null; within = 0; g = 0;
                    // Groups never cross a restart boundary and tile the frames, so the first
                    // group not starting before next starts exactly at next.
                    while (groups.get(g).getAsJsonObject().get("start").getAsInt() < next) g++; }
                owner = this; int segmentStart = next;
                while (next <= index) { checkCancelled(); progress.update(next - segmentStart, index - segmentStart + 1, next + 1, "Decoding virtual frame");
                    if (packet == null) { var o = groups.get(g).getAsJsonObject(); require(o.get("start").getAsInt() == next, "Cursor packet position");
                        String file = o.get("file").getAsString(); byte[] blob = packets.get(file);
                        if (blob == null) blob = source.packet(o); require(blob.length == o.get("bytes").getAsInt(), "Packet byte count");
                        packet = new Packet(blob); require(packet.h == h && packet.w == w && packet.n == o.get("frames").getAsInt(), "Packet dimensions mismatch");
                        within = 0; packetsRead++; }
                    if (next % restart == 0) reset(); long t0 = System.nanoTime();
                    output = engine instanceof SolbeFenStrictGPU gpu ? gpu.decodeFrame(SolbeFenCodec.this, packet) : decode(packet, forecast());
                    coreNanos += System.nanoTime() - t0; processedFrames++; if (engine instanceof SolbeFenStrictGPU) age++; else advance(output);
                    // When the packet is used up, all its escapes must have been taken, and the
                    // cursor moves on to the next group.
                    next++; within++; callback.accept(next, output); if (within == packet.n) {
                        if (!(engine instanceof SolbeFenStrictGPU)) {
                            for (int p = 0; p < 2; p++) require(packet.escapeAt[p] == packet.escapes[p].length, "Unused float escapes");
                        }
                        packet = null; g++; }
                }
                progress.update(index - segmentStart + 1, index - segmentStart + 1, frame, "Ready"); return output;
            } catch (Exception e) { next = -1; packet = null; throw e; }
        } }
    }
    /**
     * Each cursor has its own position but shares this codec's history, packet cache and counters;
     * range and the cursors take turns on the codec's lock.
     */
    public Cursor cursor() { return new Cursor(); }

    /**
     * Packet cache filled by preloadPackets and read by range and Cursor, keyed by the group's
     * file name.
     */
    final Map<String, byte[]> packets = new LinkedHashMap<>();
    @Override public void close() { packets.clear(); hist = null; engine.close(); source.close(); }
    /**
     * Reads bits most significant first; reading past the end throws.
     */
    static strictfp class Bits {
        final byte[] data; int position; Bits(byte[] data) { this.data = data; }
        int bit() { require(position < data.length * 8, "Truncated Golomb"); return (data[position >> 3] >> (7 - position++ % 8)) & 1; }
    }
    /**
     * Decoder for one rANS section: per-frame symbol counts, S interleaved byte streams, and
     * bypass values for symbols outside -3..3.
     */
    static strictfp class Rans {
        int[] counts; int[] cursor; int[] state; byte[][] streams; short[] bypass; int frame, bypassAt;
        Rans(byte[] b) {
            // After the 8-byte label come the frame count n, the stream count S, the total
            // elements, the total stream bytes, the bypass-section bytes and the bypass count.
            // Then follow n per-frame counts, S stream lengths, the streams themselves and the
            // bypass section.
            require(b.length >= 32, "Short rANS"); var bb = le(b); String label = new String(b, 0, 8, StandardCharsets.US_ASCII);
            require(label.equals("SRANSG01") || label.equals("SRANSG02"), "rANS profile");
            int n = bb.getInt(8), S = bb.getInt(12), elements = bb.getInt(16), streamBytes = bb.getInt(20), bypassBytes = bb.getInt(24), rawCount = bb.getInt(28);
            require(n > 0 && n <= 64 && S > 0 && S <= 65536 && elements >= 0 && rawCount >= 0 && rawCount <= elements && bypassBytes >= 0 && streamBytes >= 0,
                    "rANS counts");
            // The header, the tables, the streams and the bypass section must add up exactly to
            // the section length.
            int entropyStart = 32 + 4 * (n + S); require((long) entropyStart + streamBytes + bypassBytes == b.length, "rANS length");
            counts = new int[n]; long sum = 0;
            for (int i = 0; i < n; i++) { counts[i] = bb.getInt(32 + 4 * i); require(counts[i] >= 0, "Negative count"); sum += counts[i]; }
            require(sum == elements, "rANS count sum");
            streams = new byte[S][]; cursor = new int[S]; state = new int[S]; int pos = entropyStart;
            for (int i = 0; i < S; i++) { int streamLength = bb.getInt(32 + 4 * (n + i)); require(streamLength >= 4 && (long) pos + streamLength <= entropyStart + streamBytes, "rANS stream length");
                // Each stream begins with its 32-bit little-endian initial state, which must be at
                // least LOW.
                streams[i] = java.util.Arrays.copyOfRange(b, pos, pos + streamLength); state[i] = le(streams[i]).getInt();
                require(state[i] >= LOW, "rANS state"); cursor[i] = 4; pos += streamLength; }
            require(pos == entropyStart + streamBytes && (bypassBytes > 0) == (rawCount > 0), "rANS side framing");
            bypass = new short[rawCount];
            if (rawCount > 0) { // SRANSG01: zstd-packed little-endian shorts; SRANSG02: Exp-Golomb codes with zero padding.
                byte[] raw = Arrays.copyOfRange(b, pos, b.length);
                if (label.equals("SRANSG01")) { byte[] packed = inflate(raw, Math.multiplyExact(rawCount, 2));
                    require(packed.length == rawCount * 2, "Bypass size"); le(packed).asShortBuffer().get(bypass); }
                else { Bits bits = new Bits(raw); for (int i = 0; i < rawCount; i++) { int q = 0; while (bits.bit() == 0) require(++q <= 15, "Golomb overflow");
                        int x = 1; for (int j = 0; j < q; j++) x = x * 2 + bits.bit(); x--; int m = x / 2 + 4;
                        // A magnitude of 32768 is allowed only as a negative value, keeping the
                        // result within short range.
                        require(m <= 32768 && (m != 32768 || (x & 1) != 0), "Bad symbol"); bypass[i] = (short) ((x & 1) != 0 ? -m : m); }
                    // At most seven trailing bits may remain, and all of them must be zero.
                    require(raw.length * 8 - bits.position <= 7, "Extra Golomb bytes");
                    while (bits.position < raw.length * 8) require(bits.bit() == 0, "Golomb padding"); }
            }
        }
        /**
         * Decodes the next frame's symbols from a cdf with 9 entries per site. Sites are split
         * into S contiguous shards, each read from its own stream; 10 sites over 3 streams give
         * 0..2, 3..5 and 6..9. Symbol index k maps to token k-3, and index 7 becomes ESC before
         * the next bypass value replaces it.
         */
        short[] decode(int[] cdf) {
            int n = cdf.length / 9, shards = streams.length; require(frame < counts.length && n == counts[frame], "CDF count");
            short[] out = new short[n];
            for (int shard = 0; shard < shards; shard++) for (int i = (int) ((long) n * shard / shards); i < (int) ((long) n * (shard + 1) / shards); i++) {
                // The low 12 bits of the state pick a slot, and the symbol is the cumulative
                // interval containing that slot.
                int slot = state[shard] & 4095, k = 0, base = i * 9; while (k < 8 && slot >= cdf[base + k + 1]) k++;
                require(k < 8, "CDF mismatch"); int a = cdf[base + k], f = cdf[base + k + 1] - a; require(f > 0 && slot >= a, "Bad frequency");
                // The state becomes f*(state>>>12) + slot - a, and then bytes are shifted in until
                // it is back at or above LOW.
                out[i] = (short) (k == 7 ? ESC : k - 3); state[shard] = f * (state[shard] >>> 12) + slot - a;
                while (state[shard] < LOW) { require(cursor[shard] < streams[shard].length, "Entropy exhausted (model mismatch)");
                    state[shard] = (state[shard] << 8) | (streams[shard][cursor[shard]++] & 255); }
            }
            for (int i = 0; i < n; i++) if (out[i] == ESC) { require(bypassAt < bypass.length, "Bypass exhausted"); out[i] = bypass[bypassAt++]; }
            if (++frame == counts.length) { for (int shard = 0; shard < shards; shard++) // After the last frame every stream
                    require(cursor[shard] == streams[shard].length && state[shard] == LOW, "Nonterminal rANS state"); // must be fully consumed.
                // Every bypass value must also have been used by the last frame.
                require(bypassAt == bypass.length, "Unused bypass"); }
            return out;
        }
    }
    /**
     * Holds one group of n frames of h by w. A 68-byte header gives six section lengths, followed
     * by four rANS sections (seed phases 0 and 1, final phases 0 and 1) and two zstd sections of
     * float escapes (seed, then final).
     */
    static strictfp class Packet {
        final int n, h, w; final Rans[] phases = new Rans[4]; final float[][] escapes = new float[2][]; final int[] escapeAt = new int[] {0, 0};
        Packet(byte[] b) { require(b.length >= 68 && new String(b, 0, 8, StandardCharsets.US_ASCII).equals("FSEEDSG1"), "Packet magic");
            var bb = le(b); n = bb.getInt(8); h = bb.getInt(12); w = bb.getInt(16); require(n > 0 && n <= 64 && h > 0 && w > 0 && h <= 4096 && w <= 4096, "Packet shape");
            // Each section length must fit in the bytes remaining, so sections follow one another
            // directly after the header.
            int pos = 68; for (int i = 0; i < 6; i++) { long len = bb.getLong(20 + i * 8); require(len >= 0 && len <= b.length - pos, "Packet section length"); byte[] s = java.util.Arrays.copyOfRange(b, pos, pos + (int) len);
                pos += (int) len; if (i < 4) { phases[i] = new Rans(s); require(phases[i].counts.length == n, "Phase length"); }
                else { byte[] inflated = inflate(s, (int) Math.min(MAX_BLOB, (long) n * h * w * 4)); require(inflated.length % 4 == 0, "Escape bytes");
                    float[] d = new float[inflated.length / 4]; le(inflated).asFloatBuffer().get(d); escapes[i - 4] = d; } }
            require(pos == b.length, "Trailing packet bytes"); }
        /**
         * Returns one escape float per ESC token and advances that phase's read position; phase 0
         * holds seed escapes and phase 1 final escapes.
         */
        float[] take(short[] tokens, int phase) {
            int n = 0; for (short v : tokens) if (v == ESC) n++; int at = escapeAt[phase]; require(at + n <= escapes[phase].length, "Float escapes exhausted");
            escapeAt[phase] += n; return Arrays.copyOfRange(escapes[phase], at, at + n); }
    }
}
