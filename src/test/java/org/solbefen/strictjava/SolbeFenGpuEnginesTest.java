/*
 * Decodes two fixture archives with each OpenCL engine and requires frames equal bit for bit to
 * those of the CPU engine. The archives and their CPU frames are built once for the class; each
 * engine is then checked on all of a, on a range of b past its restart and on cursor access to b.
 * Further tests build conv_mma with NVIDIA_DP4A defined, compare smoke-run receipts, expect the
 * strict engine to report a packet the CPU rejects, and run the Zarr worker on GPU 0.
 */
package org.solbefen.strictjava;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jocl.CL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each GPU engine against the CPU engine, on the GPU stand-in. */
class SolbeFenGpuEnginesTest {
    @TempDir static Path dir;
    /** a: v1, no lattice, gain with even_filter, G02 bypass, two base.out planes; b: v2, lattice, gain alone, its own seed tolerance, 131 frames over a restart. */
    static Path a, b; static List<float[]> cpuA, cpuB;

    @BeforeAll static void archives() throws Exception {
        XeroFixture x = new XeroFixture(); x.profile = "solbefen_integer_experimental_v1"; x.lattice = false; x.gain = 0.4f; x.filter = true; x.g02 = true; x.outPlanes = 2; a = x.write(dir.resolve("a"));
        // With packets of 64, b's 131 frames fall into packets starting at frames 1, 65 and 129,
        // the last one after the restart at 128.
        XeroFixture y = new XeroFixture(); y.frames = 131; y.h = 37; y.w = 34; y.groupFrames = 64; y.gain = -0.25f; y.seedTolerance = 0.005; y.seed = 7; b = y.write(dir.resolve("b"));
        // These CPU frames are the exact reference for every engine.
        cpuA = SolbeFenOpenCLTest.decode(a, new SolbeFenCodec.CPU()); cpuB = SolbeFenOpenCLTest.decode(b, new SolbeFenCodec.CPU());
    }

    /** The whole of archive a, a range past the restart of b and cursor access to b, each equal to the CPU's frames. */
    static void assertDecodesLikeCpu(Supplier<SolbeFenCodec.Conv> engine) throws Exception {
        // The supplier gives each codec a new engine.
        List<float[]> all = SolbeFenOpenCLTest.decode(a, engine.get()); for (int i = 0; i < cpuA.size(); i++) assertArrayEquals(cpuA.get(i), all.get(i), "a frame " + (i + 1));
        try (SolbeFenCodec c = new SolbeFenCodec(b, engine.get())) { List<float[]> tail = new ArrayList<>(); c.range(130, 131, (i, f) -> tail.add(f), () -> false);
            // Frame 130 needs only frame 129 as history after the restart; list indices 129 and
            // 130 are frames 130 and 131.
            assertEquals(1, c.prefixFrames); assertArrayEquals(cpuB.get(129), tail.get(0)); assertArrayEquals(cpuB.get(130), tail.get(1)); SolbeFenCodec.Cursor cursor = c.cursor();
            for (int frame : new int[] {130, 3, 4, 131}) assertArrayEquals(cpuB.get(frame - 1), cursor.frame(frame, (i, f) -> {}, () -> false), "b frame " + frame); }
    }

    @Test void residentGraphEngine() throws Exception { assertDecodesLikeCpu(() -> new SolbeFenOpenCLResident(0)); }

    @Test void strictFastEngine() throws Exception { assertDecodesLikeCpu(() -> new SolbeFenStrictGPU(0)); }

    @Test void tiledLowVramEngineOverSeveralTilesAndOne() throws Exception {
        // Tiles of 32 and of 1024 pixels must both give the CPU's frames; 16 lies below the
        // allowed range.
        assertDecodesLikeCpu(() -> new SolbeFenTiledGPU(0, 32)); assertDecodesLikeCpu(() -> new SolbeFenTiledGPU(0, 1024));
        assertEquals("GPU tile must be 32..1024 pixels", assertThrows(IllegalArgumentException.class, () -> new SolbeFenTiledGPU(0, 16)).getMessage());
    }

    @Test void convMmaBuiltForNvidiaDecodesLikeTheCpu() throws Exception {
        List<float[]> frames = SolbeFenOpenCLTest.decode(a, mma()); for (int i = 0; i < cpuA.size(); i++) assertArrayEquals(cpuA.get(i), frames.get(i), "frame " + (i + 1));
    }
    /** A resident engine whose convolutions run conv_mma from the same sources built with -D NVIDIA_DP4A=1. */
    static SolbeFenOpenCLResident mma() throws Exception {
        // A resident engine on device 0 whose conv_mma kernel is replaced by one built from the
        // four sources, concatenated in this order, with NVIDIA_DP4A defined.
        SolbeFenOpenCLResident r = new SolbeFenOpenCLResident(0); int[] err = {0};
        String source = SolbeFenOpenCLResident.resource("scalar.cl") + SolbeFenOpenCLResident.resource("portable.cl") + SolbeFenOpenCLResident.resource("entropy.cl") + SolbeFenOpenCLResident.resource("resident.cl");
        // err receives OpenCL error codes; ok checks the build here and the kernel creation below.
        var program = CL.clCreateProgramWithSource(r.context, 1, new String[] {source}, null, err); SolbeFenOpenCL.ok(CL.clBuildProgram(program, 0, null, "-cl-std=CL1.2 -D NVIDIA_DP4A=1", null, null));
        r.kernels.put("conv_mma", CL.clCreateKernel(program, "conv_mma", err)); SolbeFenOpenCL.ok(err[0]); return r;
    }

    @Test void smokeRunOnTheFastEngineMatchesTheCpuRun() throws Exception {
        // Frames 1..12 of a are run once with "cpu" and once with "gpu", passing 0 as a sixth
        // argument, and the two receipts' output hashes must be equal.
        JsonObject[] receipts = new JsonObject[2]; String[] modes = {"cpu", "gpu"};
        for (int k = 0; k < 2; k++) { Path out = dir.resolve("smoke-" + modes[k]); SolbeFenStandaloneSmoke.main(new String[] {a.toString(), "1", "12", modes[k], out.toString(), "0"});
            receipts[k] = SolbeFenCodec.json(Files.readAllBytes(out.resolve("receipt.json"))); }
        // The GPU run's receipt must name a device.
        assertEquals(receipts[0].get("output_sha256"), receipts[1].get("output_sha256")); assertFalse(receipts[1].get("device").getAsString().isEmpty());
    }

    @Test void packetTheCpuRejectsRaisesTheStrictErrorFlag() throws Exception {
        // The archive is copied so that the damage leaves a intact for the other tests.
        Path damaged = dir.resolve("damaged"); Files.createDirectories(damaged);
        try (var files = Files.list(a.getParent())) { for (Path p : (Iterable<Path>) files::iterator) Files.copy(p, damaged.resolve(p.getFileName())); }
        // The low bit of the first stream's initial state: still a valid state, but the stream no longer decodes to its end.
        byte[] packet = Files.readAllBytes(damaged.resolve("packet-0.bin")); packet[68 + 32 + 4 * 8] ^= 1; Files.write(damaged.resolve("packet-0.bin"), packet);
        // Offset 68 skips the packet header, 32 the first section's header and 4 * 8 its five
        // frame and three stream counts, landing on the first stream's state, whose low byte comes
        // first. The manifest hash is recomputed so the packet passes the hash check.
        JsonObject m = SolbeFenCodec.json(Files.readAllBytes(damaged.resolve("manifest.json"))); m.getAsJsonArray("groups").get(0).getAsJsonObject().addProperty("sha256", SolbeFenCodec.hash(packet));
        Files.write(damaged.resolve("manifest.json"), m.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); Path manifest = damaged.resolve("manifest.json");
        // The CPU may reject the packet with any message; the strict GPU engine must name the
        // frame.
        assertThrows(IllegalArgumentException.class, () -> SolbeFenOpenCLTest.decode(manifest, new SolbeFenCodec.CPU()));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> SolbeFenOpenCLTest.decode(manifest, new SolbeFenStrictGPU(0))).getMessage().startsWith("strict GPU rejected frame"));
    }

    /**
     * Reuses the Zarr bridge test's check, asking the worker for GPU 0.
     */
    @Test void zarrWorkerOnTheGpu() throws Exception { XeroZarrBridgeTest.assertWorkerMatchesCpu(dir.resolve("zarr"), "gpu:0"); }
}
