/*
 * Replies to a client hello with the server version, a required profile name, a synchronization
 * flag and a message, all in one packet.
 */
package com.galvoto.core.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerHelloPayload(String serverVersion,
                                 String requiredProfile,
                                 boolean synchronizationEnabled,
                                 String message) implements CustomPacketPayload {
    public static final Type<ServerHelloPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("dynamocore", "server_hello"));

    /**
     * All three strings use STRING_UTF8's default 32767-character cap rather than the tighter 64
     * and 256 caps of the profile payloads. The flag sits between requiredProfile and message in
     * wire order.
     */
    public static final StreamCodec<ByteBuf, ServerHelloPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ServerHelloPayload::serverVersion,
            ByteBufCodecs.STRING_UTF8, ServerHelloPayload::requiredProfile,
            ByteBufCodecs.BOOL, ServerHelloPayload::synchronizationEnabled,
            ByteBufCodecs.STRING_UTF8, ServerHelloPayload::message,
            ServerHelloPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
