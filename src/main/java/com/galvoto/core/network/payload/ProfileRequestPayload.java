/*
 * Carries only a profile name, capped at 64 characters, which matches the cap on
 * ProfileBundlePayload's profileName.
 */
package com.galvoto.core.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client→Server: request a named profile to be sent. */
public record ProfileRequestPayload(String profileName) implements CustomPacketPayload {
    /**
     * The layout matches ProfileManifestRequestPayload byte for byte, so this id alone tells the
     * two requests apart on receipt.
     */
    public static final Type<ProfileRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("dynamocore", "profile_request"));

    public static final StreamCodec<ByteBuf, ProfileRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ProfileRequestPayload::profileName,
            ProfileRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
