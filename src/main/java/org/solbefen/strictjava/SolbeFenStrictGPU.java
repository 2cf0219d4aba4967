/*
 * Decodes frames on an OpenCL device for one SolbeFenCodec. Model tables are uploaded once on the
 * first decode, and a packet's rANS streams, rare lists and escape lists are uploaded whenever the
 * packet object changes. Each decodeFrame runs a forecast network over the device history. It then
 * decodes two coarse checkerboard rANS phases on a half-resolution grid, scatters escapes, runs a
 * refinement network, decodes two full-resolution phases, and combines everything through "pixels"
 * kernel modes. Frames of a packet must be decoded in order, because frameInPacket indexes the
 * packet's per-frame counts and advances only after a frame's error flag reads zero.
 */
package org.solbefen.strictjava;

import java.util.ArrayList;
import java.util.List;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.cl_mem;

/** Stateful OpenCL frame decoder built on the resident convolution backend. */
public class SolbeFenStrictGPU extends SolbeFenOpenCLResident {
	/** The codec that the first decode bound this engine to; initialize refuses any other. */
	SolbeFenCodec codec;
	/**
	 * error aliases the inherited guard buffer; kernels record a nonzero status there, which
	 * decodeFrame reads back after each frame.
	 */
	cl_mem dummy, error;
	/** Permanent model buffers retained while codec is open. */
	cl_mem exp, seedOffsets, finalOffsets, factors, finalFactors, evenWeights;
	/**
	 * Released only in close.
	 */
	final List<cl_mem> persistent = new ArrayList<>();

	/** Group-scoped rANS and rare metadata buffers (one instance per packet). */
	final List<cl_mem> groupMemory = new ArrayList<>();
	/**
	 * Compared by reference in prepare, so a different Packet instance always triggers a
	 * re-upload.
	 */
	SolbeFenCodec.Packet packet;
	Phase[] phases;
	cl_mem[] escapes, escapeCounters;

	/** Index of the current frame within the packet. */
	int frameInPacket;

	static class Phase {
		int ns, bytes, rareCount;
		cl_mem body, offsets, state, rare, counter;
	}

	public SolbeFenStrictGPU(int preference) {
		super(preference);
	}

	/**
	 * An empty array is passed as a one-element host array so the pointer is never empty; the
	 * buffer joins the given list so whoever releases that list frees it.
	 */
	cl_mem keep(int[] values, List<cl_mem> owned) {
		cl_mem mem = create((long) values.length * 4, Pointer.to(values.length == 0 ? new int[]{0} : values));
		owned.add(mem);
		return mem;
	}

	cl_mem keep(float[] values, List<cl_mem> owned) {
		cl_mem mem = create((long) values.length * 4, Pointer.to(values.length == 0 ? new float[]{0f} : values));
		owned.add(mem);
		return mem;
	}

	/**
	 * At least one int is allocated, so count 0 still yields a valid zero-filled buffer.
	 */
	cl_mem zero(int count) {
		cl_mem mem = alloc((long) Math.max(1, count) * 4);
		ok(CL.clEnqueueFillBuffer(queue, mem, Pointer.to(new int[]{0}), 4, 0, (long) Math.max(1, count) * 4,
			0, null, null));
		return mem;
	}

	void initialize(SolbeFenCodec owner) {
		// Setup happens once per codec: a repeat call with the same owner returns at once, and a
		// different owner fails the require.
		if (codec != null) {
			SolbeFenCodec.require(codec == owner, "GPU reused for another codec");
			return;
		}
		codec = owner;
		dummy = keep(new int[1], persistent);
		error = guard;
		exp = keep(owner.exp, persistent);
		seedOffsets = keep(owner.seedOffsets, persistent);
		finalOffsets = keep(owner.finalOffsets, persistent);
		evenWeights = keep(owner.evenWeights, persistent);
		// Doubles are passed to the device as pairs of 32-bit words (low word first).
		int[] factorWords = new int[131070];
		for (int i = 0; i < 65535; i++) {
			long bits = Double.doubleToRawLongBits(owner.seedFactors[i]);
			factorWords[2 * i] = (int) bits;
			factorWords[2 * i + 1] = (int) (bits >>> 32);
		}
		factors = keep(factorWords, persistent);
		// The seed factor buffer doubles as the final one unless the two steps differ.
		finalFactors = factors;
		if (owner.seedStep != owner.finalStep) {
			for (int i = 0; i < 65535; i++) {
				long bits = Double.doubleToRawLongBits(owner.finalFactors[i]);
				factorWords[2 * i] = (int) bits;
				factorWords[2 * i + 1] = (int) (bits >>> 32);
			}
			finalFactors = keep(factorWords, persistent);
		}
		// History holds histCount planes of h*w values.
		histPlane = owner.h * owner.w;
		histCount = owner.history;
		allocateHistory();
	}

	void allocateHistory() {
		histA = create((long) histPlane * histCount * 4, null);
	}

	/** Shifts the current plane into the device history buffer. */
	void updateHistory(cl_mem current) {
		// The flag tells the kernel whether the earlier history contents are meaningful; it is 0
		// on the first call.
		launch("history_shift", histPlane, histA, current, histPlane, histCount,
			historyValid ? 1 : 0);
		historyValid = true;
	}

	void prepare(SolbeFenCodec.Packet current) {
		// A new packet frees all previous group buffers and restarts the frame index at 0.
		if (packet == current) return;
		for (cl_mem mem : groupMemory) CL.clReleaseMemObject(mem);
		groupMemory.clear();
		packet = current;
		frameInPacket = 0;
		phases = new Phase[4];
		for (int i = 0; i < 4; i++) {
			SolbeFenCodec.Rans rans = current.phases[i];
			Phase phase = new Phase();
			phase.ns = rans.streams.length;
			phase.rareCount = rans.bypass.length;
			// Offsets are a running sum of stream lengths, so lengths 10, 0, 7 give 0, 10, 10, 17,
			// and addExact throws on int overflow. States interleave each lane's state and cursor.
			int[] offsets = new int[phase.ns + 1], states = new int[phase.ns * 2];
			int[] rare = new int[rans.bypass.length];
			for (int lane = 0; lane < phase.ns; lane++) {
				offsets[lane + 1] = Math.addExact(offsets[lane], rans.streams[lane].length);
				states[2 * lane] = rans.state[lane];
				states[2 * lane + 1] = rans.cursor[lane];
			}
			phase.bytes = offsets[phase.ns];
			// Padded to at least 4 bytes so that an empty phase still gets a buffer.
			byte[] concatenated = new byte[Math.max(4, phase.bytes)];
			for (int lane = 0; lane < phase.ns; lane++)
				System.arraycopy(rans.streams[lane], 0, concatenated, offsets[lane],
					rans.streams[lane].length);
			phase.body = create(concatenated.length, Pointer.to(concatenated));
			groupMemory.add(phase.body);
			for (int r = 0; r < rare.length; r++) rare[r] = rans.bypass[r];
			phase.offsets = keep(offsets, groupMemory);
			phase.state = keep(states, groupMemory);
			phase.rare = keep(rare, groupMemory);
			phase.counter = keep(new int[1], groupMemory);
			phases[i] = phase;
		}
		escapes = new cl_mem[2];
		escapeCounters = new cl_mem[2];
		for (int i = 0; i < 2; i++) {
			escapes[i] = keep(current.escapes[i], groupMemory);
			escapeCounters[i] = keep(new int[1], groupMemory);
		}
	}

	cl_mem pixel(int mode, cl_mem base, cl_mem coarse, cl_mem escape, cl_mem weights, cl_mem detail) {
		// Mode 8 covers every history plane and mode 3 writes 3 or 4 channels per pixel. Missing
		// inputs are bound to dummy so every kernel argument is a buffer, and floats travel as raw
		// int bits.
		int count = mode == 8 ? histPlane * histCount : histPlane;
		cl_mem out = alloc((long) (mode == 3 ? histPlane * (codec.lattice ? 4 : 3) : count) * 4);
		launch("pixels", count,
			base == null ? dummy : base, coarse == null ? dummy : coarse,
			escape == null ? dummy : escape, weights == null ? dummy : weights,
			out, detail == null ? dummy : detail, error,
			mode, count, codec.h, codec.w, histCount,
			Float.floatToRawIntBits(codec.mean), Float.floatToRawIntBits(codec.std),
			Float.floatToRawIntBits(codec.inv), Float.floatToRawIntBits(codec.gain),
			codec.stride, codec.lattice ? 1 : 0,
			Float.floatToRawIntBits(codec.conditioningTolerance));
		return out;
	}

	SolbeFenCodec.Tensor tensor(cl_mem plane, int channels) {
		return new SolbeFenCodec.Tensor(null, plane, channels, codec.h, codec.w);
	}

	SolbeFenCodec.Tensor conv(String name, SolbeFenCodec.Tensor value, int act) {
		return convolution(value, codec.layers.get(name), act, codec.lut, true);
	}

	/**
	 * The input tensor is released here, so callers must not use value afterwards.
	 */
	SolbeFenCodec.Tensor targetUp(SolbeFenCodec.Tensor value, SolbeFenCodec.Tensor target) {
		SolbeFenCodec.Tensor expanded = resize(value, target.h, target.w);
		release(value);
		return expanded;
	}

	SolbeFenCodec.Tensor merge(SolbeFenCodec.Tensor left, SolbeFenCodec.Tensor right) {
		SolbeFenCodec.require(left.h == right.h && left.w == right.w, "Concat geometry");
		// The result keeps the shared height and width, and its channel count is the sum of both
		// inputs.
		return new SolbeFenCodec.Tensor(null, new Pair(left, right), left.c + right.c, left.h, left.w);
	}

	SolbeFenCodec.Tensor block(String prefix, SolbeFenCodec.Tensor value, int act) {
		return conv(prefix + ".2", conv(prefix + ".0", value, act), act);
	}

	cl_mem forecast() {
		// With no history yet, mode 0 alone produces the base. Otherwise the history planes pass
		// through fine, pooled and upsampled blocks whose results are concatenated, and mode 1
		// then combines the network output with the history.
		if (!historyValid) return pixel(0, null, null, null, null, null);
		SolbeFenCodec.Tensor fine = block("base.fine", tensor(pixel(8, histA, null, null, null, null), histCount), 2);
		SolbeFenCodec.Tensor coarse = block("base.middle", block("base.down", pool(fine), 2), 2);
		SolbeFenCodec.Tensor mixed = block("base.up", merge(fine, targetUp(coarse, fine)), 2);
		SolbeFenCodec.Tensor matrix = conv("base.out", mixed, 0);
		cl_mem out = pixel(1, (cl_mem) matrix.device, histA, null, null, null);
		release(matrix); return out;
	}

	cl_mem spatial(cl_mem features) {
		SolbeFenCodec.Tensor fine = block("refiner.fine", tensor(features, codec.lattice ? 4 : 3), 1);
		SolbeFenCodec.Tensor mid = block("refiner.mid", pool(fine), 1);
		SolbeFenCodec.Tensor low = block("refiner.low", pool(mid), 1);
		SolbeFenCodec.Tensor up2 = block("refiner.upmid", merge(mid, targetUp(low, mid)), 1);
		SolbeFenCodec.Tensor up1 = block("refiner.upfine", merge(fine, targetUp(up2, fine)), 1);
		SolbeFenCodec.Tensor matrix = conv("refiner.out", up1, 0);
		return (cl_mem) matrix.device;
	}

	cl_mem prior(cl_mem base) {
		SolbeFenCodec.Tensor output = conv("prior.2", conv("prior.0", tensor(pixel(2, base, null, null, null, null), 1), 1), 0);
		return (cl_mem) output.device;
	}

	/** Prefix scan of per-lane counts, run on the device. */
	cl_mem prefix(cl_mem sizes, cl_mem countsOut, int count, int capacity) {
		cl_mem starts = alloc((long) count * 4);
		// Tells the kernel whether this is the packet's last frame, so the final accumulated count
		// can be checked against capacity.
		boolean lastPacketFrame = frameInPacket + 1 == packet.n;
		launch("prefix", 1, sizes, countsOut, starts, error, count, capacity, lastPacketFrame ? 1 : 0);
		return starts;
	}

	void phase(int index, cl_mem logits, cl_mem out, cl_mem seed, int h, int w) {
		Phase phase = phases[index];
		// The grid is split as a checkerboard: for 9 cells, offset 0 gets 5 cells and offset 1
		// gets 4. n must match the count recorded in the packet for this frame.
		int offset = index & 1, n = (h * w + 1 - offset) / 2;
		SolbeFenCodec.require(packet.phases[index].counts[frameInPacket] == n,
			"GPU phase counts");
		// Phases 0 and 1 seed with seedOffsets and codec.stride; phases 2 and 3 use finalOffsets
		// with stride 1.
		int seeding = index < 2 ? 1 : 0;
		cl_mem cdf = alloc((long) n * 9 * 4);
		cl_mem symbols = alloc((long) n * 4);
		cl_mem lengths = alloc((long) phase.ns * 4);
		boolean lastPacketFrame = frameInPacket + 1 == packet.n;
		launch("cdf", n, logits, out, seed, exp, seeding != 0 ? seedOffsets : finalOffsets, cdf,
			error, h, w, histPlane, seeding != 0 ? codec.stride : 1, offset,
			seeding, codec.w);
		// One work item per rANS lane; each writes its symbol count into lengths for the prefix
		// scan.
		launch("rans", phase.ns, phase.body, phase.offsets, phase.state, cdf, symbols, lengths, error,
			n, phase.ns, phase.bytes, lastPacketFrame ? 1 : 0);
		cl_mem starts = prefix(lengths, phase.counter, phase.ns, phase.rareCount);
		launch("symbols", phase.ns, symbols, phase.rare, starts, out, error, n, phase.ns, w,
			offset, phase.rareCount);
		release(cdf); release(symbols); release(lengths); release(starts);
	}

	cl_mem escaped(int index, cl_mem tokens, int count) {
		// One count per 256-item group, so 1000 items give 4 groups.
		int groups = (count + 255) / 256;
		cl_mem counts = alloc((long) groups * 4);
		launch("escape_count", count, tokens, counts, count);
		cl_mem starts = prefix(counts, escapeCounters[index], groups, packet.escapes[index].length);
		cl_mem out = alloc((long) count * 4);
		launch("escape_scatter", count, tokens, escapes[index], starts, out, error, count,
			packet.escapes[index].length);
		release(counts); release(starts);
		return out;
	}

	float[] decodeFrame(SolbeFenCodec owner, SolbeFenCodec.Packet current) {
		initialize(owner); prepare(current); begin();
		// The error flag is cleared on every frame, so a status read later belongs to this frame
		// only.
		ok(CL.clEnqueueFillBuffer(queue, error, Pointer.to(new int[]{0}), 4, 0, 4, 0, null, null));
		cl_mem base = forecast();
		cl_mem bundle = prior(base);
		int h = owner.h, w = owner.w, count = h * w;
		// The coarse grid rounds up, so a 5x7 frame gives a 3x4 grid.
		int ch = (h + 1) / 2, cw = (w + 1) / 2;
		cl_mem rawSeed = zero(ch * cw);
		phase(0, bundle, rawSeed, dummy, ch, cw);
		phase(1, bundle, rawSeed, dummy, ch, cw);
		cl_mem seedEscapes = escaped(0, rawSeed, ch * cw);
		cl_mem decodedSeed = alloc((long) count * 4);
		cl_mem seeded = pixel(5, base, rawSeed, seedEscapes, factors, decodedSeed);
		release(bundle); release(rawSeed); release(seedEscapes);
		cl_mem features = pixel(3, base, decodedSeed, seeded, null, null);
		cl_mem residual = spatial(features);
		cl_mem guide = pixel(4, base, residual, decodedSeed, seeded, null);
		cl_mem rawFinal = zero(count);
		release(base); release(seeded);
		phase(2, residual, rawFinal, decodedSeed, h, w);
		phase(3, residual, rawFinal, decodedSeed, h, w);
		release(residual);
		cl_mem finalEscapes = escaped(1, rawFinal, count);
		cl_mem reconstructed = pixel(6, guide, rawFinal, finalEscapes, finalFactors, null);
		// A nonzero gain adds a mode-7 pass and then redoes mode 6 on the corrected guide.
		if (owner.gain != 0) {
			cl_mem corrected = pixel(7, guide, reconstructed, decodedSeed, evenWeights, null);
			reconstructed = pixel(6, corrected, rawFinal, finalEscapes, finalFactors, null);
		}
		cl_mem next = pixel(2, reconstructed, null, null, null, null);
		long bytes = (long) count * 4;
		updateHistory(next);
		float[] frame = new float[count];
		ok(CL.clEnqueueReadBuffer(queue, reconstructed, true, 0, bytes, Pointer.to(frame), 0, null, null));
		int[] status = new int[]{0};
		// Blocking reads, so both frame and status are filled when the calls return.
		ok(CL.clEnqueueReadBuffer(queue, error, true, 0, 4, Pointer.to(status), 0, null, null));
		// On failure this throws before frameInPacket advances, but the history has already been
		// shifted.
		SolbeFenCodec.require(status[0] == 0, "strict GPU rejected frame " + frameInPacket + ": " + status[0]);
		frameInPacket++;
		return frame;
	}

	@Override public void close() {
		// The queue is drained first so that no queued kernel still uses a buffer as it is
		// released.
		if (queue != null) CL.clFinish(queue);
		if (persistent != null) {
			for (cl_mem mem : persistent) CL.clReleaseMemObject(mem);
			persistent.clear();
		}
		if (groupMemory != null) {
			for (cl_mem mem : groupMemory) CL.clReleaseMemObject(mem);
			groupMemory.clear();
		}
		super.close();
	}
}
