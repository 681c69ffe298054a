/*
 * Checks each payload's StreamCodec, first by round trips and then against its size limits. Each
 * value is encoded into a fresh unpooled buffer, decoded back, and must leave no bytes unread. A
 * payload with an equals that compares its contents is checked whole, and the bundle and chunk
 * payloads field by field. Values just over a limit must fail on encode, and a corrupted buffer
 * must fail on decode.
 */
package com.galvoto.core.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvoto.core.network.payload.ClientHelloPayload;
import com.galvoto.core.network.payload.ProfileBundlePayload;
import com.galvoto.core.network.payload.ProfileFileChunkPayload;
import com.galvoto.core.network.payload.ProfileFileRequestPayload;
import com.galvoto.core.network.payload.ProfileManifestPayload;
import com.galvoto.core.network.payload.ProfileManifestRequestPayload;
import com.galvoto.core.network.payload.ProfileRequestPayload;
import com.galvoto.core.network.payload.ServerHelloPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class PayloadsTest {
    private static <T> T roundTrip(StreamCodec<ByteBuf, T> codec, T payload) {
        ByteBuf buffer = Unpooled.buffer();
        codec.encode(buffer, payload);
        T decoded = codec.decode(buffer);
        // Nothing left over shows decode reads exactly what encode wrote.
        assertEquals(0, buffer.readableBytes());
        return decoded;
    }

    @Test
    void everyPayloadRoundTripsThroughItsCodec() {
        ClientHelloPayload hello = new ClientHelloPayload("1.0.0", "pvp");
        assertEquals(hello, roundTrip(ClientHelloPayload.STREAM_CODEC, hello));
        ServerHelloPayload answer = new ServerHelloPayload("1.0.0", "pvp", true, "El servidor requiere el perfil pvp.");
        assertEquals(answer, roundTrip(ServerHelloPayload.STREAM_CODEC, answer));
        ProfileRequestPayload request = new ProfileRequestPayload("pvp");
        assertEquals(request, roundTrip(ProfileRequestPayload.STREAM_CODEC, request));
        ProfileManifestRequestPayload manifestRequest = new ProfileManifestRequestPayload("pvp");
        assertEquals(manifestRequest, roundTrip(ProfileManifestRequestPayload.STREAM_CODEC, manifestRequest));
        ProfileManifestPayload manifest = new ProfileManifestPayload("pvp", true, "ok", "{\"profileName\":\"pvp\"}");
        assertEquals(manifest, roundTrip(ProfileManifestPayload.STREAM_CODEC, manifest));
        ProfileFileRequestPayload fileRequest = new ProfileFileRequestPayload("t1", "pvp", "mods/a.toml");
        assertEquals(fileRequest, roundTrip(ProfileFileRequestPayload.STREAM_CODEC, fileRequest));

        // Its byte contents are checked with assertArrayEquals, since an array's own equals
        // compares identity.
        ProfileBundlePayload bundle = new ProfileBundlePayload("pvp", true, "ok", new byte[] {1, 2, 3}, "ab", 300);
        ProfileBundlePayload bundleBack = roundTrip(ProfileBundlePayload.STREAM_CODEC, bundle);
        assertEquals(bundle.fileCount(), bundleBack.fileCount());
        assertEquals(bundle.sha256(), bundleBack.sha256());
        assertArrayEquals(bundle.compressedData(), bundleBack.compressedData());

        ProfileFileChunkPayload chunk = new ProfileFileChunkPayload("t1", "pvp", "big.bin", 2, 3,
                new byte[ProfileFileChunkPayload.MAX_CHUNK_BYTES]);
        ProfileFileChunkPayload chunkBack = roundTrip(ProfileFileChunkPayload.STREAM_CODEC, chunk);
        assertEquals(2, chunkBack.chunkIndex());
        assertEquals(3, chunkBack.totalChunks());
        assertArrayEquals(chunk.data(), chunkBack.data());
    }

    @Test
    void valuesOverTheirMaximumFail() {
        assertThrows(RuntimeException.class,
                () -> roundTrip(ProfileRequestPayload.STREAM_CODEC, new ProfileRequestPayload("p".repeat(65))));
        assertThrows(RuntimeException.class, () -> roundTrip(ProfileFileChunkPayload.STREAM_CODEC,
                new ProfileFileChunkPayload("t", "p", "f", 0, 1, new byte[ProfileFileChunkPayload.MAX_CHUNK_BYTES + 1])));

        // Encodes a valid value, then overwrites its first byte, so decoding has to enforce its
        // own checks rather than rely on the sender.
        ByteBuf tooLong = Unpooled.buffer();
        ProfileManifestRequestPayload.STREAM_CODEC.encode(tooLong, new ProfileManifestRequestPayload("p".repeat(64)));
        tooLong.setByte(0, 200);
        assertThrows(RuntimeException.class, () -> ProfileManifestRequestPayload.STREAM_CODEC.decode(tooLong));
    }
}
