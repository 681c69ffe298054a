/*
 * Answers a manifest request with the profile name, a success flag, a short message and the whole
 * manifest as one JSON string.
 */
package com.galvoto.core.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ProfileManifestPayload(String profileName,
                                     boolean successful,
                                     String message,
                                     String manifestJson) implements CustomPacketPayload {
    /**
     * Because stringUtf8 counts characters, this caps the JSON at 921,600 characters rather than
     * bytes, and multi-byte characters make the encoded form larger.
     */
    public static final int MAX_MANIFEST_BYTES = 900 * 1024;
    public static final Type<ProfileManifestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("dynamocore", "profile_manifest"));

    /**
     * Wire order is name (64 characters), flag, message (256 characters), then the JSON; a failure
     * reply still has to supply a JSON string.
     */
    public static final StreamCodec<ByteBuf, ProfileManifestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ProfileManifestPayload::profileName,
            ByteBufCodecs.BOOL, ProfileManifestPayload::successful,
            ByteBufCodecs.stringUtf8(256), ProfileManifestPayload::message,
            ByteBufCodecs.stringUtf8(MAX_MANIFEST_BYTES), ProfileManifestPayload::manifestJson,
            ProfileManifestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
