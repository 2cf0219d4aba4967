/*
 * Runs a decode worker that trades length-prefixed JSON records and raw bytes over standard input
 * and output. The first record gives the frame shape, restart interval and packed model, which
 * become metadata for an in-memory source and a codec on the CPU or a numbered GPU; a ready record
 * is then sent. Each later request brings one integrity-checked chunk and a three-axis slice; the
 * chunk is set on the shared source, and the selected floats stream back after a size record and
 * before a statistics record. End of input between requests stops the worker.
 */
package org.solbefen.strictjava;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public final class XeroZarrBridge {
  /**
   * Framing is a four-byte big-endian length and then UTF-8 JSON of at most 32 MiB; an
   * EOFException from the length read reaches the caller, which main uses to detect the end of the
   * session.
   */
  static JsonObject readJson(DataInputStream in) throws Exception {
    int n = in.readInt();
    SolbeFenCodec.require(n > 0 && n <= 32 * 1024 * 1024, "Invalid request header");
    byte[] data = new byte[n];
    in.readFully(data);
    return SolbeFenCodec.json(data);
  }

  /**
   * Flushes every record so the peer can act on it before the next write.
   */
  static void writeJson(DataOutputStream out, JsonObject value) throws Exception {
    byte[] data = value.toString().getBytes(StandardCharsets.UTF_8);
    out.writeInt(data.length);
    out.write(data);
    out.flush();
  }

  public static void main(String[] args) throws Exception {
    DataInputStream input = new DataInputStream(new BufferedInputStream(System.in, 1 << 20));
    DataOutputStream output = new DataOutputStream(new BufferedOutputStream(System.out, 1 << 20));
    JsonObject start = readJson(input);
    int height = start.get("height").getAsInt();
    int width = start.get("width").getAsInt();
    int restart = start.get("restart").getAsInt();
    // The restart interval must be a power of two, checked by clearing its lowest set bit: 256 &
    // 255 is 0, while 384 & 383 is 256.
    SolbeFenCodec.require(height >= 4 && width >= 4 && height <= 4096 && width <= 4096 && restart >= 128 && restart <= 1 << 20 && (restart & restart - 1) == 0,
        "Invalid decoder shape");
    JsonObject metadata = new JsonObject();
    for (String key : new String[] {"profile", "restart", "tolerance", "model_sha256"}) {
      metadata.add(key, start.get(key));
    }
    JsonArray metadataShape = new JsonArray();
    metadataShape.add(restart);
    metadataShape.add(height);
    metadataShape.add(width);
    metadata.add("shape", metadataShape);
    metadata.addProperty("history", "repeat_first_decoded");
    metadata.addProperty("model", "model.npz");
    JsonArray groups = new JsonArray();
    // Splits the interval into 64-frame groups; restart 128 gives groups starting at 0 and 64,
    // each with 64 frames.
    for (int origin = 0; origin < restart; origin += 64) {
      JsonObject group = new JsonObject();
      group.addProperty("start", origin);
      group.addProperty("frames", Math.min(64, restart - origin));
      groups.add(group);
    }
    metadata.add("groups", groups);
    XeroSource.Memory source = new XeroSource.Memory(metadata, XeroSource.unpackModel(start));
    String selectedDevice = args.length == 0 ? "cpu" : args[0];
    // Any argument other than "cpu" must hold an integer device index from its fifth character
    // onward, or parseInt throws.
    SolbeFenCodec.Conv device = selectedDevice.equals("cpu") ? new SolbeFenCodec.CPU()
        : new SolbeFenStrictGPU(Integer.parseInt(selectedDevice.substring(4)));
    try (SolbeFenCodec codec = new SolbeFenCodec(source, device)) {
      JsonObject readyRecord = new JsonObject();
      readyRecord.addProperty("ready", true);
      // Ready is sent only after the codec is built, so a construction failure never signals
      // readiness.
      writeJson(output, readyRecord);
      while (true) {
        JsonObject request;
        try {
          // Only an EOF here ends the worker cleanly; an EOF while reading a chunk body still
          // propagates.
          request = readJson(input);
        } catch (EOFException end) {
          return;
        }
        int chunkBytes = request.get("bytes").getAsInt();
        // 44 bytes is the smallest chunk: 8 magic, 32 digest and a 4-byte header length.
        SolbeFenCodec.require(chunkBytes >= 44 && chunkBytes <= SolbeFenCodec.MAX_BLOB, "Oversized chunk");
        byte[] chunk = new byte[chunkBytes];
        input.readFully(chunk);
        // Chunk layout: 8-byte magic, SHA-256 of bytes 40.. at 8..40, header length at 40, JSON header from 44.
        SolbeFenCodec.require(new String(chunk, 0, 8, StandardCharsets.US_ASCII).equals("XEROZ001"),
            "Invalid chunk magic");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The hash covers everything from offset 40, so the header length, header and payload are
        // protected, but the magic is not.
        digest.update(chunk, 40, chunkBytes - 40);
        SolbeFenCodec.require(Arrays.equals(digest.digest(), Arrays.copyOfRange(chunk, 8, 40)),
            "Chunk integrity failure");
        int headerLength = SolbeFenCodec.le(chunk).getInt(40);
        // Keeping the header inside the chunk stops copyOfRange from padding the JSON with zero
        // bytes.
        SolbeFenCodec.require(headerLength > 0 && headerLength <= 1 << 20 && headerLength <= chunkBytes - 44,
            "Invalid chunk header");
        JsonObject header = SolbeFenCodec.json(Arrays.copyOfRange(chunk, 44, 44 + headerLength));
        int frameCount = header.get("frames").getAsInt();
        // The origin must be a multiple of the restart interval, so every chunk begins at a
        // restart point.
        SolbeFenCodec.require(frameCount > 0 && frameCount <= restart && header.get("origin").getAsInt() % restart == 0,
            "Invalid restart chunk");
        source.set(chunk, header, 44 + headerLength);
        JsonArray selectionValue = request.getAsJsonArray("selection");
        int[][] selection = new int[3][3];
        // Each selection axis is a half-open start, stop, step triple checked against this frame,
        // row and column extent.
        int[] dimension = {frameCount, height, width};
        long requestedVolumes = 1;
        for (int axis = 0; axis < 3; axis++) {
          JsonArray entry = selectionValue.get(axis).getAsJsonArray();
          for (int value = 0; value < 3; value++) {
            selection[axis][value] = entry.get(value).getAsInt();
          }
          SolbeFenCodec.require(selection[axis][0] >= 0 && selection[axis][1] > selection[axis][0]
              && selection[axis][1] <= dimension[axis] && selection[axis][2] > 0, "Invalid selection");
          // Ceiling division counts the picks: start 1, stop 10, step 4 gives (9 + 3) / 4 = 3, the
          // values 1, 5 and 9; multiplyExact throws on overflow.
          requestedVolumes = Math.multiplyExact(requestedVolumes,
              (selection[axis][1] - selection[axis][0] + selection[axis][2] - 1) / selection[axis][2]);
        }
        // The 256 MiB cap applies to the sum over all selected frames, not to a single frame.
        SolbeFenCodec.require(requestedVolumes * Float.BYTES <= 256L * 1024L * 1024L,
            "Requested output exceeds 256 MiB; use smaller slices");
        int firstFrame = selection[0][0];
        int lastFrame = selection[0][1];
        int frameStep = selection[0][2];
        int firstRow = selection[1][0];
        int lastRow = selection[1][1];
        int rowStep = selection[1][2];
        int firstColumn = selection[2][0];
        int lastColumn = selection[2][1];
        int columnStep = selection[2][2];
        int rowCount = (lastRow - firstRow + rowStep - 1) / rowStep;
        int columnCount = (lastColumn - firstColumn + columnStep - 1) / columnStep;
        // Holds one selected frame and is reused for every frame sent.
        byte[] outputBytes = new byte[rowCount * columnCount * Float.BYTES];
        ByteBuffer outputBuffer = ByteBuffer.wrap(outputBytes)
            .order(ByteOrder.LITTLE_ENDIAN);
        JsonObject responseHeader = new JsonObject();
        // The announced total equals the frames written below, because every written frame fills
        // exactly rowCount times columnCount floats.
        responseHeader.addProperty("bytes", requestedVolumes * Float.BYTES);
        writeJson(output, responseHeader);
        long startNanos = System.nanoTime();
        codec.range(firstFrame + 1, lastFrame, (index, frame) -> {
          // index - 1 is treated as the zero-based frame; with firstFrame 2 and step 3, index 3
          // passes, index 4 is skipped and index 6 passes.
          if ((index - 1 - firstFrame) % frameStep != 0) {
            return;
          }
          // Resets the position for the strided path; each asFloatBuffer view starts at offset
          // zero anyway.
          outputBuffer.clear();
          if (firstColumn == 0 && lastColumn == width && columnStep == 1 && rowStep == 1) {
            // Full-width contiguous rows: copy them in one block.
            outputBuffer.asFloatBuffer().put(frame, firstRow * width, (lastRow - firstRow) * width);
          } else if (columnStep == 1) {
            // A single float view makes successive row copies land back to back.
            FloatBuffer outputFloats = outputBuffer.asFloatBuffer();
            for (int row = firstRow; row < lastRow; row += rowStep) {
              outputFloats.put(frame, row * width + firstColumn, lastColumn - firstColumn);
            }
          } else {
            for (int row = firstRow; row < lastRow; row += rowStep) {
              for (int column = firstColumn; column < lastColumn; column += columnStep) {
                outputBuffer.putFloat(frame[row * width + column]);
              }
            }
          }
          try {
            output.write(outputBytes);
          } catch (IOException e) {
            // Wrapped because the callback cannot throw a checked exception.
            throw new UncheckedIOException(e);
          }
        }, () -> false);
        JsonObject statistics = new JsonObject();
        statistics.addProperty("processed_frames", codec.processedFrames);
        statistics.addProperty("packets", codec.packetsRead);
        statistics.addProperty("core_seconds", codec.coreNanos / 1.0E9);
        statistics.addProperty("java_seconds", (System.nanoTime() - startNanos) / 1.0E9);
        writeJson(output, statistics);
        // Drops the chunk reference so its bytes can be reclaimed before the next request.
        source.chunk = null;
      }
    }
  }
}
