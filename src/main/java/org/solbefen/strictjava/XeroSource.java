/*
 * Where a codec's manifest, model and packets come from. open reads an archive on disk: the
 * manifest JSON names the model and the packet files beside it, each read through
 * SolbeFenCodec.checked against its SHA-256. Memory serves a model it was given and the packets of
 * the chunk last set, for the Zarr worker.
 */
package org.solbefen.strictjava;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

/** Manifest, model and packet bytes of one XERO archive. */
public class XeroSource implements AutoCloseable {
    /** The codec reads profile, shape, restart, tolerance, history and groups from it. */
    final JsonObject manifest; final Path root;
    XeroSource(JsonObject manifest, Path root) { this.manifest = manifest; this.root = root; }
    /** The path names the manifest; the files it names lie in the same folder. */
    public static XeroSource open(Path path) throws Exception {
        return new XeroSource(SolbeFenCodec.json(Files.readAllBytes(path)), path.toAbsolutePath().getParent());
    }
    byte[] model() throws Exception { return SolbeFenCodec.checked(root, manifest.get("model").getAsString(), manifest.get("model_sha256").getAsString()); }
    byte[] packet(JsonObject group) throws Exception { return SolbeFenCodec.checked(root, group.get("file").getAsString(), group.get("sha256").getAsString()); }
    @Override public void close() {}
    /** Decodes the start record's base64 model and checks it against its model_sha256. */
    static byte[] unpackModel(JsonObject start) throws Exception {
        byte[] model = Base64.getDecoder().decode(start.get("model").getAsString());
        SolbeFenCodec.require(SolbeFenCodec.hash(model).equals(start.get("model_sha256").getAsString()), "SHA-256 mismatch: model");
        return model;
    }

    /** In-memory source: the given model, and the groups and packets of the chunk last set. */
    static class Memory extends XeroSource {
        final byte[] model; byte[] chunk;
        Memory(JsonObject metadata, byte[] model) { super(metadata, null); this.model = model; }
        @Override byte[] model() { return model; }
        /**
         * Makes the header's groups the manifest's, so range reads them; each group notes where its
         * packet starts, the packets following the header back to back from offset.
         */
        void set(byte[] chunk, JsonObject header, int offset) {
            JsonArray groups = header.getAsJsonArray("groups"); int restart = manifest.get("restart").getAsInt(), expected = 0; long at = offset;
            for (var g : groups) { var o = g.getAsJsonObject(); int start = o.get("start").getAsInt(), n = o.get("frames").getAsInt(), bytes = o.get("bytes").getAsInt();
                SolbeFenCodec.require(start == expected && n > 0 && n <= 64 && start % restart + n <= restart && bytes >= 0, "Packet/restart index");
                o.addProperty("file", "chunk-" + start); o.addProperty("offset", at); expected += n; at += bytes; }
            SolbeFenCodec.require(expected == header.get("frames").getAsInt() && at == chunk.length, "Chunk packet index");
            manifest.add("groups", groups); this.chunk = chunk;
        }
        @Override byte[] packet(JsonObject group) {
            SolbeFenCodec.require(chunk != null, "No chunk"); int at = group.get("offset").getAsInt();
            return Arrays.copyOfRange(chunk, at, at + group.get("bytes").getAsInt());
        }
    }
}
