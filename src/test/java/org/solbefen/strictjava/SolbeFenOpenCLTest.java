/*
 * Checks the plain OpenCL engine on device 0 against the CPU engine on the default archive, frame
 * by frame and bit for bit, and that asking for device 1 fails with a message saying the CPU
 * remains available.
 */
package org.solbefen.strictjava;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SolbeFenOpenCLTest {
    @TempDir Path dir;

    /** Every frame of the archive through range on the given engine. */
    static List<float[]> decode(Path manifest, SolbeFenCodec.Conv engine) throws Exception {
        // Decodes frames 1 to c.frames in order and closes the codec afterwards.
        try (SolbeFenCodec c = new SolbeFenCodec(manifest, engine)) { List<float[]> out = new ArrayList<>(); c.range(1, c.frames, (i, f) -> out.add(f), () -> false); return out; }
    }

    @Test void integerDotOnTheGpuDecodesLikeTheCpu() throws Exception {
        Path manifest = new XeroFixture().write(dir); SolbeFenOpenCL gpu = new SolbeFenOpenCL(0); assertFalse(gpu.deviceName.isEmpty());
        List<float[]> cpu = decode(manifest, new SolbeFenCodec.CPU()), opencl = decode(manifest, gpu);
        for (int i = 0; i < cpu.size(); i++) assertArrayEquals(cpu.get(i), opencl.get(i), "frame " + (i + 1));
        assertTrue(assertThrows(IllegalStateException.class, () -> new SolbeFenOpenCL(1)).getMessage().contains("CPU remains available"));
    }
}
