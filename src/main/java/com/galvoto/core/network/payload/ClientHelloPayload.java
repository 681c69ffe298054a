/*
 * Carries a version string and a profile name in one custom packet, with TYPE identifying it and
 * STREAM_CODEC encoding it.
 */
package com.galvoto.core.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client→Server: initial contact containing client DynamoCore version and currently active profile. */
public record ClientHelloPayload(String version, String activeProfile) implements CustomPacketPayload {
    /**
     * The id dynamocore:client_hello is what lets the receiving side tell this payload apart from
     * the other payloads.
     */
    public static final Type<ClientHelloPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("dynamocore", "client_hello"));

    /**
     * Writes version and then activeProfile under STRING_UTF8's default 32767-character cap, and
     * reads them back in that order into the constructor, so both sides must keep the same order.
     */
    public static final StreamCodec<ByteBuf, ClientHelloPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ClientHelloPayload::version,
            ByteBufCodecs.STRING_UTF8, ClientHelloPayload::activeProfile,
            ClientHelloPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
