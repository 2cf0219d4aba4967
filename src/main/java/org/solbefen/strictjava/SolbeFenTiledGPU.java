/*
 * Runs the forecast, prior and spatial networks on OpenCL one layer and one image tile at a time,
 * keeping the frame history on the Java heap rather than on the device. Each convolution reads its
 * input through a Host view: a dense array, a channel concatenation, or the history seen as
 * differences from its newest frame. It computes one power-of-two scale over the whole input,
 * gathers each zero-padded tile into a reusable direct buffer, runs the pack and conv kernels, and
 * copies the tile interior into a full-size Dense result. Device tile buffers only grow and are
 * shared by every call, so calls run one at a time; worker threads only fill or drain host
 * buffers.
 */
package org.solbefen.strictjava;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.Executors;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/** OpenCL tile executor over one host-owned exact history or residual source. */
public final strictfp class SolbeFenTiledGPU extends SolbeFenStrictGPU {
    /**
     * Edge length in pixels of each output tile, already checked to lie in 32..1024.
     */
    final int tile;
    final int threads;
    /**
     * Fixed pool used by parallel; close shuts it down.
     */
    final java.util.concurrent.ExecutorService workers;
    /**
     * Ring of histCount frames on the heap; the slot at oldest is the oldest step and the slot
     * just before it is the newest.
     */
    float[][] history;
    int oldest;
    /**
     * Device scratch for the current tile: gathered input, packed input, kernel output, the
     * one-float scale and the resize axis table.
     */
    cl_mem tileInput, tilePacked, tileOutput, tileScale, tileAxes;
    /**
     * Current sizes of the device buffers in bytes, so each buffer is released and recreated only
     * when a larger request arrives.
     */
    long inputBytes, packedBytes, outputBytes, axesBytes;
    ByteBuffer inputHost, outputHost;
    /**
     * Running counters: tiles decoded, time in scale passes, and time spent per convolution tile.
     */
    public long tilesDecoded, maxPassNanos, tileNanos;

    /**
     * Runs as the argument to super, so the tile range is checked before the base constructor
     * runs; the index passes through unchanged.
     */
    private static int checkedIndex(int index, int tile) {
        SolbeFenCodec.require(tile >= 32 && tile <= 1024, "GPU tile must be 32..1024 pixels");
        return index;
    }

    /** Host-side tile preparation uses between one and eight worker threads ("solbefen.tile.threads"). */
    public SolbeFenTiledGPU(int index, int tile) {
        super(checkedIndex(index, tile));
        this.tile = tile;
        // The property, or else the processor count, clamped to 1..8; for example 16 processors
        // and no property give 8 threads.
        threads = Math.max(1, Math.min(8,
                Integer.getInteger("solbefen.tile.threads", Runtime.getRuntime().availableProcessors())));
        workers = Executors.newFixedThreadPool(threads);
    }

    /**
     * Read-only source of c×h×w floats in channel, row, column order; row copies n values starting
     * at column x of row y of channel c into out at off.
     */
    abstract static strictfp class Host {
        final int c, h, w;
        Host(int c, int h, int w) {
            this.c = c;
            this.h = h;
            this.w = w;
        }
        abstract void row(int c, int y, int x, int n, float[] out, int off);
        /**
         * Default path copies through scratch, which must hold at least n floats, before appending
         * to the buffer at its current position.
         */
        void putRow(int c, int y, int x, int n, FloatBuffer b, float[] scratch) {
            row(c, y, x, n, scratch, 0);
            b.put(scratch, 0, n);
        }
        /**
         * Largest absolute value over channels [from, to); any NaN or infinity fails, and the
         * positive floor keeps the result above zero even for all-zero input.
         */
        float max(int from, int to) {
            float max = 9.094947e-13F;
            float[] scratch = new float[w];
            for (int c = from; c < to; c++) {
                for (int y = 0; y < h; y++) {
                    row(c, y, 0, w, scratch, 0);
                    for (float v : scratch) {
                        SolbeFenCodec.require(Float.isFinite(v), "Nonfinite feature");
                        max = Math.max(max, Math.abs(v));
                    }
                }
            }
            return max;
        }
    }

    /**
     * Host over a flat array where (c, y, x) sits at (c*h + y)*w + x; it keeps the array passed in
     * rather than a copy of it.
     */
    static final strictfp class Dense extends Host {
        final float[] data;
        Dense(float[] data, int c, int h, int w) {
            super(c, h, w);
            this.data = data;
        }
        void row(int c, int y, int x, int n, float[] out, int off) {
            int source = (c * h + y) * w + x;
            System.arraycopy(data, source, out, off, n);
        }
        void putRow(int c, int y, int x, int n, FloatBuffer b, float[] scratch) {
            // Appends straight from the backing array, so scratch is unused here.
            b.put(data, (c * h + y) * w + x, n);
        }
        float max(int from, int to) {
            float max = 9.094947e-13F;
            // Channels [from, to) form one contiguous run of the array, so a single loop covers
            // them.
            int begin = from * h * w, end = to * h * w;
            for (int i = begin; i < end; i++) {
                float v = data[i];
                SolbeFenCodec.require(Float.isFinite(v), "Nonfinite feature");
                max = Math.max(max, Math.abs(v));
            }
            return max;
        }
    }

    /**
     * Concatenates two sources of equal height and width along channels, with left's channels
     * first, without copying any data.
     */
    static final strictfp class Joined extends Host {
        final Host left, right;
        Joined(Host left, Host right) {
            super(left.c + right.c, left.h, left.w);
            SolbeFenCodec.require(left.h == right.h && left.w == right.w, "Tile concat geometry");
            this.left = left;
            this.right = right;
        }
        void row(int c, int y, int x, int n, float[] out, int off) {
            if (c < left.c) {
                left.row(c, y, x, n, out, off);
            } else {
                right.row(c - left.c, y, x, n, out, off);
            }
        }
        void putRow(int c, int y, int x, int n, FloatBuffer b, float[] scratch) {
            if (c < left.c) {
                left.putRow(c, y, x, n, b, scratch);
            } else {
                right.putRow(c - left.c, y, x, n, b, scratch);
            }
        }
        float max(int from, int to) {
            float max = 9.094947e-13F;
            // Splits the range at left.c; for example left.c 3, from 2 and to 5 scan left channel
            // 2 and right channels 0..1.
            if (from < left.c) max = Math.max(max, left.max(from, Math.min(to, left.c)));
            if (to > left.c) {
                max = Math.max(max, right.max(Math.max(0, from - left.c), to - left.c));
            }
            return max;
        }
    }

    /**
     * Views the ring as channels ordered from oldest to newest step; each step except the newest
     * reads as its difference from the newest frame, and the newest reads as itself.
     */
    final strictfp class History extends Host {
        final float[] last;
        History() {
            super(histCount, codec.h, codec.w);
            // Captures the newest frame once; updateHistory stores new arrays in slots, so this
            // reference stays the frame in use for this view.
            last = history[(oldest + histCount - 1) % histCount];
        }
        void row(int step, int y, int x, int n, float[] out, int off) {
            // Step 0 is the slot at oldest; with histCount 4 and oldest 1, steps 0..3 map to slots
            // 1, 2, 3 and 0.
            float[] frame = history[(oldest + step) % histCount];
            int source = y * w + x;
            if (step == histCount - 1) {
                System.arraycopy(frame, source, out, off, n);
            } else for (int i = 0; i < n; i++) out[off + i] = frame[source + i] - last[source + i];
        }
        float max(int from, int to) {
            float max = 9.094947e-13F;
            for (int step = from; step < to; step++) {
                float[] frame = history[(oldest + step) % histCount];
                for (int i = 0; i < frame.length; i++) {
                    float value = (step == histCount - 1) ? frame[i] : frame[i] - last[i];
                    SolbeFenCodec.require(Float.isFinite(value), "Nonfinite history");
                    max = Math.max(max, Math.abs(value));
                }
            }
            return max;
        }
    }

    /**
     * Processes the half-open index range [from, to).
     */
    interface Work { void run(int from, int to); }

    /**
     * Splits [0, count) into contiguous chunks, one per active thread, and waits for all of them;
     * with fewer than two items or one thread it runs inline on the caller.
     */
    void parallel(int count, Work work) {
        if (count < 2 || threads == 1) { work.run(0, count); return; }
        java.util.ArrayList<java.util.concurrent.Future<?>> chunks = new java.util.ArrayList<>();
        int active = Math.min(threads, count);
        for (int t = 0; t < active; t++) {
            // Integer bounds cover every index exactly once; count 10 over 4 threads gives 0..2,
            // 2..5, 5..7 and 7..10.
            int from = t * count / active, to = (t + 1) * count / active;
            chunks.add(workers.submit(() -> work.run(from, to)));
        }
        try {
            for (java.util.concurrent.Future<?> chunk : chunks) chunk.get();
        } catch (InterruptedException interrupted) {
            for (java.util.concurrent.Future<?> chunk : chunks) chunk.cancel(true);
            Thread.currentThread().interrupt();
            throw new java.util.concurrent.CancellationException();
        } catch (java.util.concurrent.ExecutionException failed) {
            // A failing chunk cancels the rest, and its cause is rethrown wrapped in
            // IllegalStateException.
            for (java.util.concurrent.Future<?> chunk : chunks) chunk.cancel(true);
            throw new IllegalStateException("Host tile preparation failed", failed.getCause());
        }
    }

    /**
     * One scale for the whole input, so every tile of a layer is packed with the same factor;
     * channel maxima run in parallel, one channel per task.
     */
    float globalScale(Host input) {
        long passStart = System.nanoTime();
        float[] channelMax = new float[input.c];
        parallel(input.c, (from, to) -> {
            for (int c = from; c < to; c++) channelMax[c] = input.max(c, c + 1);
        });
        float max = 9.094947e-13F;
        for (float channel : channelMax) max = Math.max(max, channel);
        maxPassNanos += System.nanoTime() - passStart;
        int bits = Float.floatToRawIntBits(max);
        // Builds a power of two from the exponent that ExactArithmetic.exponent takes from the raw
        // bits of the maximum.
        return Math.scalb(1f, ExactArithmetic.exponent(bits));
    }

    @Override
    void allocateHistory() {
        // Estimates heap need from histPlane and histCount plus a fixed 64 MiB margin; addExact
        // throws instead of wrapping on overflow.
        long requiredBytes = Math.addExact((long) histPlane * (histCount + 320) * 4L, 64L * 1024 * 1024);
        SolbeFenCodec.require(Runtime.getRuntime().maxMemory() >= requiredBytes,
                "Low VRAM mode needs approximately " + ((requiredBytes + (1L << 20) - 1) >> 20)
                + " MiB of Java heap for this image. Increase ImageJ "
                + "Memory & Threads, restart ImageJ, or use Fast mode. Low VRAM does not mean low system RAM.");
        // Slots stay null until the first updateHistory fills them.
        history = new float[histCount][];
        oldest = 0;
    }

    @Override
    public void resetHistory() {
        super.resetHistory();
        if (history != null) java.util.Arrays.fill(history, null);
        oldest = 0;
    }

    @Override
    void updateHistory(cl_mem source) {
        // A new array for each frame, so earlier History views keep the frames they captured; the
        // read blocks until the copy is done.
        float[] frame = new float[histPlane];
        ok(CL.clEnqueueReadBuffer(queue, source, true, 0, frame.length * 4L, Pointer.to(frame),
                0, null, null));
        // The first frame goes into every slot as one shared array, so all differences start at
        // zero.
        if (!historyValid) java.util.Arrays.fill(history, frame);
        else {
            // Overwrites the oldest slot and advances; with histCount 4 and oldest 0 the frame
            // lands in slot 0 and oldest becomes 1, making slot 0 the newest.
            history[oldest] = frame;
            oldest = (oldest + 1) % histCount;
        }
        historyValid = true;
    }

    @Override
    public long historyBytes() { return 0; }

    public long hostHistoryBytes() {
        if (history == null) return 0;
        // Counts by identity, so a frame shared across slots after the first update is counted
        // once.
        java.util.Set<float[]> owned = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        long bytes = 0;
        for (float[] frame : history) if (frame != null && owned.add(frame)) bytes += 4L * frame.length;
        return bytes;
    }

    @Override
    public long scratchBytes() {
        // Adds the tile buffers and four bytes for the scale float once it exists.
        return super.scratchBytes() + inputBytes + packedBytes + outputBytes + axesBytes
                + (tileScale == null ? 0 : 4);
    }

    /**
     * Grows the device input and its host staging buffer independently, and never shrinks them;
     * old contents are not kept.
     */
    void inputCapacity(int floats) {
        long bytes = 4L * floats;
        if (bytes > inputBytes) {
            if (tileInput != null) CL.clReleaseMemObject(tileInput);
            tileInput = create(bytes, null);
            inputBytes = bytes;
        }
        if (inputHost == null || inputHost.capacity() < bytes) {
            // Native order so floats written through asFloatBuffer have the byte layout the device
            // reads; toIntExact throws when a tile passes 2 GiB.
            inputHost = ByteBuffer.allocateDirect(Math.toIntExact(bytes)).order(ByteOrder.nativeOrder());
        }
    }

    void outputCapacity(int floats) {
        long bytes = 4L * floats;
        if (bytes > outputBytes) {
            if (tileOutput != null) CL.clReleaseMemObject(tileOutput);
            tileOutput = create(bytes, null);
            outputBytes = bytes;
        }
        if (outputHost == null || outputHost.capacity() < bytes) {
            outputHost = ByteBuffer.allocateDirect(Math.toIntExact(bytes)).order(ByteOrder.nativeOrder());
        }
    }

    void packedCapacity(long bytes) {
        if (bytes > packedBytes) {
            if (tilePacked != null) CL.clReleaseMemObject(tilePacked);
            tilePacked = create(bytes, null);
            packedBytes = bytes;
        }
    }

    /**
     * Fills tileInput with a c×h×w block whose top-left is (y0, x0) in the source, writing zeros
     * for rows and columns outside it.
     */
    void gather(Host input, int y0, int x0, int h, int w) {
        int count = input.c * h * w;
        inputCapacity(count);
        int sourceX = Math.max(0, x0), sourceStop = Math.min(input.w, x0 + w);
        // For example x0 -1, w 10 and a source 8 wide give one zero, eight source values, then one
        // zero per row.
        int left = sourceX - x0, right = x0 + w - sourceStop;
        parallel(input.c, (from, to) -> {
            // Each worker gets its own view, with its own position over the shared bytes; workers
            // write disjoint channel ranges.
            FloatBuffer buffer = inputHost.asFloatBuffer();
            float[] zeros = new float[w];
            float[] scratch = new float[w];
            for (int c = from; c < to; c++) {
                for (int y = 0; y < h; y++) {
                    // Positions absolutely per row, so the padding and row writes must add up to
                    // exactly w floats.
                    buffer.position((c * h + y) * w);
                    int sy = y0 + y;
                    if (sy < 0 || sy >= input.h) {
                        buffer.put(zeros);
                        continue;
                    }
                    if (left > 0) buffer.put(zeros, 0, left);
                    input.putRow(c, sy, sourceX, sourceStop - sourceX, buffer, scratch);
                    if (right > 0) buffer.put(zeros, 0, right);
                }
            }
        });
        // Blocking write, so inputHost may be refilled as soon as this returns.
        ok(CL.clEnqueueWriteBuffer(queue, tileInput, true, 0, count * 4L,
                Pointer.to(inputHost), 0, null, null));
    }

    /**
     * Packs a layer's weights once and caches the device buffers per layer; later calls return the
     * cached triple.
     */
    cl_mem[] weights(SolbeFenCodec.Layer layer) {
        cl_mem[] cached = layerBuffers.get(layer);
        if (cached != null) return cached;
        int groups = (layer.ci + 3) / 4;
        int[] packed = new int[layer.co * layer.kh * layer.kw * groups];
        for (int o = 0; o < layer.co; o++)
            for (int c = 0; c < layer.ci; c++)
                for (int ky = 0; ky < layer.kh; ky++)
                    for (int kx = 0; kx < layer.kw; kx++) {
                        int v = layer.weights[((o * layer.ci + c) * layer.kh + ky) * layer.kw + kx] & 255;
                        // Stores the low eight bits of four input channels per int, layout
                        // [o][ky][kx][group]; with ci 6, channel 5 goes into group 1, bits 8..15.
                        packed[((o * layer.kh + ky) * layer.kw + kx) * groups + c / 4] |= v << (8 * (c % 4));
                    }
        // Order matters to convolution: packed weights, exponents, then bias.
        cl_mem[] buffers = {
            create(packed.length * 4L, Pointer.to(packed)),
            create(layer.exponents.length * 4L, Pointer.to(layer.exponents)),
            create(layer.bias.length * 4L, Pointer.to(layer.bias))};
        layerBuffers.put(layer, buffers);
        return buffers;
    }

    /**
     * Runs one named layer over the whole input tile by tile and returns a new Dense with layer.co
     * channels and the input's size.
     */
    Dense convolution(String name, Host input, int activation) {
        codec.checkCancelled();
        SolbeFenCodec.Layer layer = codec.layers.get(name);
        SolbeFenCodec.require(layer != null && layer.ci == input.c, "Tiled conv channels");
        // Scale is set before any tile runs and stays fixed while tiles are launched.
        float scale = globalScale(input);
        if (tileScale == null) tileScale = create(4, null);
        ok(CL.clEnqueueWriteBuffer(queue, tileScale, true, 0, 4,
                Pointer.to(new float[] {scale}), 0, null, null));
        // The lookup table buffer is created on first use and reused after that.
        if (table == null) table = create(codec.lut.length * 4L, Pointer.to(codec.lut));
        cl_mem[] weights = weights(layer);
        // py and px are half the kernel size, the halo read around each tile; input channels are
        // grouped by four, as in weights.
        int groups = (input.c + 3) / 4, py = layer.kh / 2, px = layer.kw / 2;
        float[] dense = new float[layer.co * input.h * input.w];
        for (int oy = 0; oy < input.h; oy += tile) {
            for (int ox = 0; ox < input.w; ox += tile) {
                codec.checkCancelled();
                long tileStart = System.nanoTime();
                // Edge tiles are shorter; a 600-pixel-wide image with tile 256 gives widths 256,
                // 256 and 88, and a 3×3 kernel widens the last to 90.
                int tileHeight = Math.min(tile, input.h - oy), tileWidth = Math.min(tile, input.w - ox);
                int inputHeight = tileHeight + 2 * py, inputWidth = tileWidth + 2 * px;
                int pixels = inputHeight * inputWidth;
                gather(input, oy - py, ox - px, inputHeight, inputWidth);
                // Eight bytes per pixel per channel group are reserved for the packed input.
                packedCapacity((long) pixels * groups * 8);
                outputCapacity(pixels * layer.co);
                launch("pack", pixels * groups, tileInput, tileInput, tileScale, tilePacked,
                        pixels, input.c, input.c, guard);
                // Uses conv_mma whenever that kernel is registered, otherwise conv; each needs its
                // own matching launch shape below.
                boolean mma = kernels.containsKey("conv_mma");
                cl_kernel kernel = kernels.get(mma ? "conv_mma" : "conv");
                args(kernel, tilePacked, weights[0], tileOutput, tileScale, weights[1], weights[2],
                        table, inputHeight, inputWidth, groups, layer.co, layer.kh, layer.kw,
                        activation);
                // The mma shape gives 32 work items per 16 pixels and one column per 8 output
                // channels; the other gives 8 per 32 pixels by 8 per 16 channels.
                ok(CL.clEnqueueNDRangeKernel(queue, kernel, 2, null,
                        mma ? new long[] {32L * ((pixels + 15) / 16L), (layer.co + 7L) / 8L}
                            : new long[] {8L * ((pixels + 31) / 32L), 8L * ((layer.co + 15) / 16L)},
                        mma ? new long[] {32, 1} : new long[] {8, 8}, 0, null, null));
                // The output covers the whole padded tile, laid out [co][inputHeight][inputWidth].
                ok(CL.clEnqueueReadBuffer(queue, tileOutput, true, 0,
                        (long) pixels * layer.co * 4, Pointer.to(outputHost), 0, null, null));
                int copyOy = oy, copyOx = ox;
                parallel(layer.co, (from, to) -> {
                    FloatBuffer buffer = outputHost.asFloatBuffer();
                    for (int c = from; c < to; c++)
                        for (int y = 0; y < tileHeight; y++) {
                            // Skips the halo by offsetting py rows and px columns, so only the
                            // tile interior reaches dense.
                            buffer.position((c * inputHeight + y + py) * inputWidth + px);
                            buffer.get(dense, (c * input.h + copyOy + y) * input.w + copyOx,
                                    tileWidth);
                        }
                });
                tilesDecoded++;
                tileNanos += System.nanoTime() - tileStart;
            }
        }
        return new Dense(dense, layer.co, input.h, input.w);
    }

    /**
     * Two layers, suffixes .0 then .2, with the same activation.
     */
    Dense block(String name, Host input, int activation) {
        return convolution(name + ".2", convolution(name + ".0", input, activation), activation);
    }

    /**
     * 2×2 average; odd sizes drop the last row or column, so 5×7 becomes 2×3.
     */
    Dense pool(Dense input) {
        int h = input.h / 2, w = input.w / 2;
        float[] cropped = new float[input.c * h * w];
        parallel(input.c, (from, to) -> {
            for (int c = from; c < to; c++)
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        int base = (c * input.h + 2 * y) * input.w + 2 * x;
                        cropped[(c * h + y) * w + x] = (input.data[base] + input.data[base + 1]
                            + input.data[base + input.w] + input.data[base + input.w + 1]) * 0.25f;
                    }
        });
        return new Dense(cropped, input.c, h, w);
    }

    /**
     * Resizes input to skip's height and width using PortableResize axis tables of four ints per
     * output coordinate; entries 0 and 1 bound the source span read.
     */
    Dense up(Host input, Host skip) {
        int outputHeight = skip.h, outputWidth = skip.w;
        int[] rawVertical = PortableResize.axis(input.h, outputHeight);
        int[] rawHorizontal = PortableResize.axis(input.w, outputWidth);
        float[] output = new float[input.c * outputHeight * outputWidth];
        for (int oy = 0; oy < outputHeight; oy += tile) {
            for (int ox = 0; ox < outputWidth; ox += tile) {
                codec.checkCancelled();
                int tileHeight = Math.min(tile, outputHeight - oy), tileWidth = Math.min(tile, outputWidth - ox);
                // The source span of a tile runs from entry 0 of its first row to entry 1 of its
                // last row, and the same holds for columns.
                int y0 = rawVertical[oy * 4], y1 = rawVertical[(oy + tileHeight - 1) * 4 + 1];
                int x0 = rawHorizontal[ox * 4], x1 = rawHorizontal[(ox + tileWidth - 1) * 4 + 1];
                int sourceHeight = y1 - y0 + 1, sourceWidth = x1 - x0 + 1;
                gather(input, y0, x0, sourceHeight, sourceWidth);
                outputCapacity(input.c * tileHeight * tileWidth);
                // Vertical entries come first, then horizontal ones, with the span bounds rebased
                // to the gathered block; entries 2 and 3 are copied unchanged.
                int[] raw = new int[(tileHeight + tileWidth) * 4];
                for (int y = 0; y < tileHeight; y++) {
                    System.arraycopy(rawVertical, (oy + y) * 4, raw, y * 4, 4);
                    raw[y * 4] -= y0;
                    raw[y * 4 + 1] -= y0;
                }
                for (int x = 0; x < tileWidth; x++) {
                    System.arraycopy(rawHorizontal, (ox + x) * 4, raw,
                            (tileHeight + x) * 4, 4);
                    raw[(tileHeight + x) * 4] -= x0;
                    raw[(tileHeight + x) * 4 + 1] -= x0;
                }
                long axisBytes = raw.length * 4L;
                // The axis buffer grows only when a larger table is needed.
                if (axisBytes > this.axesBytes) {
                    if (tileAxes != null) CL.clReleaseMemObject(tileAxes);
                    tileAxes = create(axisBytes, null);
                    this.axesBytes = axisBytes;
                }
                ok(CL.clEnqueueWriteBuffer(queue, tileAxes, true, 0, axisBytes,
                        Pointer.to(raw), 0, null, null));
                // Flags an exact doubling in both directions for the kernel.
                boolean doubling = outputHeight == 2 * input.h && outputWidth == 2 * input.w;
                launch("portable_up", input.c * tileHeight * tileWidth, tileInput, tileOutput,
                        tileAxes, input.c, sourceHeight, sourceWidth, tileHeight, tileWidth,
                        doubling ? 1 : 0);
                ok(CL.clEnqueueReadBuffer(queue, tileOutput, true, 0,
                        (long) input.c * tileHeight * tileWidth * 4, Pointer.to(outputHost),
                        0, null, null));
                int outY0 = oy, outX0 = ox;
                parallel(input.c, (from, to) -> {
                    FloatBuffer buffer = outputHost.asFloatBuffer();
                    for (int c = from; c < to; c++)
                        for (int y = 0; y < tileHeight; y++) {
                            // Upsample output is compact [c][tileHeight][tileWidth], with no halo
                            // to skip.
                            buffer.position((c * tileHeight + y) * tileWidth);
                            buffer.get(output, (c * outputHeight + outY0 + y) * outputWidth + outX0,
                                    tileWidth);
                        }
                });
            }
        }
        return new Dense(output, input.c, outputHeight, outputWidth);
    }

    /**
     * Blocking copy of channels planes of histPlane floats, shaped with the codec's height and
     * width.
     */
    Dense read(cl_mem source, int channels) {
        float[] copied = new float[channels * histPlane];
        ok(CL.clEnqueueReadBuffer(queue, source, true, 0, copied.length * 4L,
                Pointer.to(copied), 0, null, null));
        return new Dense(copied, channels, codec.h, codec.w);
    }

    /**
     * Returns a new device buffer holding value, which the caller must release.
     */
    cl_mem upload(Dense value) {
        cl_mem buffer = alloc(value.data.length * 4L);
        ok(CL.clEnqueueWriteBuffer(queue, buffer, true, 0, value.data.length * 4L,
                Pointer.to(value.data), 0, null, null));
        return buffer;
    }

    @Override
    cl_mem forecast() {
        // Before any frame is stored, the result comes from pixel mode 0 instead of the network.
        if (!historyValid) return pixel(0, null, null, null, null, null);
        History input = new History();
        Dense fine = block("base.fine", input, 2);
        Dense deep = block("base.down", pool(fine), 2);
        Dense bottleneck = block("base.middle", deep, 2);
        // Skip join puts fine's channels first, then the upsampled bottleneck resized to fine's
        // size.
        Dense upper = block("base.up", new Joined(fine, up(bottleneck, fine)), 2);
        Dense residual = convolution("base.out", upper, 0);
        float[] last = input.last;
        // Covers indices 0..h*w, the first channel plane, adding the newest frame and then
        // applying codec.std and codec.mean in place.
        parallel(residual.h, (from, to) -> {
            int begin = from * residual.w, end = to * residual.w;
            for (int i = begin; i < end; i++)
                residual.data[i] = (residual.data[i] + last[i]) * codec.std + codec.mean;
        });
        return upload(residual);
    }

    @Override
    cl_mem prior(cl_mem base) {
        cl_mem pixels = pixel(2, base, null, null, null, null);
        Dense value = read(pixels, 1);
        // The intermediate buffer is released once copied to the heap.
        release(pixels);
        Dense prior = convolution("prior.0", value, 1);
        prior = convolution("prior.2", prior, 0);
        return upload(prior);
    }

    @Override
    cl_mem spatial(cl_mem source) {
        Dense input = read(source, codec.lattice ? 4 : 3);
        // Takes ownership of source and releases it after the copy; there are 4 channels with
        // lattice, else 3.
        release(source);
        Dense first = block("refiner.fine", input, 1);
        Dense second = block("refiner.mid", pool(first), 1);
        Dense third = block("refiner.low", pool(second), 1);
        Dense fourth = block("refiner.upmid", new Joined(second, up(third, second)), 1);
        Dense fifth = block("refiner.upfine", new Joined(first, up(fourth, first)), 1);
        Dense refined = convolution("refiner.out", fifth, 0);
        return upload(refined);
    }

    @Override
    public void close() {
        // Waits for queued device work before its buffers are released.
        if (queue != null) CL.clFinish(queue);
        // Interrupts any workers still running and stops the pool.
        if (workers != null) workers.shutdownNow();
        if (tileInput != null) { CL.clReleaseMemObject(tileInput); tileInput = null; }
        if (tilePacked != null) { CL.clReleaseMemObject(tilePacked); tilePacked = null; }
        if (tileOutput != null) { CL.clReleaseMemObject(tileOutput); tileOutput = null; }
        if (tileScale != null) { CL.clReleaseMemObject(tileScale); tileScale = null; }
        if (tileAxes != null) { CL.clReleaseMemObject(tileAxes); tileAxes = null; }
        axesBytes = outputBytes = packedBytes = inputBytes = 0;
        outputHost = inputHost = null;
        history = null;
        super.close();
    }
}
