/*
 * Carries one slice of a file in a transfer, tagged with the transfer id, profile and relative
 * path. It also carries the slice's index and the total chunk count, so a file spread over many
 * packets can be reassembled.
 */
package com.galvoto.core.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ProfileFileChunkPayload(String transferId,
                                      String profileName,
                                      String relativePath,
                                      int chunkIndex,
                                      int totalChunks,
                                      byte[] data) implements CustomPacketPayload {
    /**
     * This is 24,576 bytes per chunk. For example, a 100,000-byte file needs at least five chunks:
     * four full ones (98,304 bytes) plus 1,696 bytes.
     */
    public static final int MAX_CHUNK_BYTES = 24 * 1024;
    public static final Type<ProfileFileChunkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("dynamocore", "profile_file_chunk"));

    /**
     * The relative path may hold 512 characters, while the ids allow 64. Both counters are
     * VarInts, and data longer than MAX_CHUNK_BYTES is rejected.
     */
    public static final StreamCodec<ByteBuf, ProfileFileChunkPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ProfileFileChunkPayload::transferId,
            ByteBufCodecs.stringUtf8(64), ProfileFileChunkPayload::profileName,
            ByteBufCodecs.stringUtf8(512), ProfileFileChunkPayload::relativePath,
            ByteBufCodecs.VAR_INT, ProfileFileChunkPayload::chunkIndex,
            ByteBufCodecs.VAR_INT, ProfileFileChunkPayload::totalChunks,
            ByteBufCodecs.byteArray(MAX_CHUNK_BYTES), ProfileFileChunkPayload::data,
            ProfileFileChunkPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
