/*
 * Asks for one file of a profile by its relative path, along with a transfer id of the kind
 * ProfileFileChunkPayload also carries.
 */
package com.galvoto.core.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ProfileFileRequestPayload(String transferId,
                                        String profileName,
                                        String relativePath) implements CustomPacketPayload {
    public static final Type<ProfileFileRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("dynamocore", "profile_file_request"));

    /**
     * Fields are encoded in the order transferId, profileName, relativePath. Their 64, 64 and 512
     * character caps match those on ProfileFileChunkPayload, so any value accepted here also fits
     * in a chunk.
     */
    public static final StreamCodec<ByteBuf, ProfileFileRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ProfileFileRequestPayload::transferId,
            ByteBufCodecs.stringUtf8(64), ProfileFileRequestPayload::profileName,
            ByteBufCodecs.stringUtf8(512), ProfileFileRequestPayload::relativePath,
            ProfileFileRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
