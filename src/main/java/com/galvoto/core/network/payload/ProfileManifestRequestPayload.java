/*
 * Names the single profile whose manifest is wanted, capped at 64 characters, which is the same
 * limit ProfileManifestPayload applies to its profileName.
 */
package com.galvoto.core.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ProfileManifestRequestPayload(String profileName) implements CustomPacketPayload {
    /**
     * This id differs from dynamocore:profile_request, which ProfileRequestPayload uses for the
     * same single-string layout.
     */
    public static final Type<ProfileManifestRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("dynamocore", "profile_manifest_request"));

    public static final StreamCodec<ByteBuf, ProfileManifestRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ProfileManifestRequestPayload::profileName,
            ProfileManifestRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
