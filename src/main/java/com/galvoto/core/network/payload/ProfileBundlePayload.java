/*
 * Packs a profile transfer result into one packet: a success flag and message, the compressed
 * bytes, a checksum string and a file count. Because compressedData is an array, the record's
 * equals and hashCode compare it by reference, not by content.
 */
package com.galvoto.core.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: compressed profile data with its SHA-256 checksum. */
public record ProfileBundlePayload(String profileName,
                                   boolean successful,
                                   String message,
                                   byte[] compressedData,
                                   String sha256,
                                   int fileCount) implements CustomPacketPayload {
    /**
     * This is 921,600 bytes; byteArray rejects longer arrays, so a bundle that compresses beyond
     * this cannot travel in this packet.
     */
    public static final int MAX_COMPRESSED_BYTES = 900 * 1024;
    public static final Type<ProfileBundlePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("dynamocore", "profile_bundle"));

    /**
     * Fields go on the wire in the listed order, with the name and checksum capped at 64
     * characters and the message at 256. fileCount is a VarInt, which takes one byte for values 0
     * to 127.
     */
    public static final StreamCodec<ByteBuf, ProfileBundlePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ProfileBundlePayload::profileName,
            ByteBufCodecs.BOOL, ProfileBundlePayload::successful,
            ByteBufCodecs.stringUtf8(256), ProfileBundlePayload::message,
            ByteBufCodecs.byteArray(MAX_COMPRESSED_BYTES), ProfileBundlePayload::compressedData,
            ByteBufCodecs.stringUtf8(64), ProfileBundlePayload::sha256,
            ByteBufCodecs.VAR_INT, ProfileBundlePayload::fileCount,
            ProfileBundlePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
