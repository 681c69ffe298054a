// Stand-in of the game for running Dynamo Core here: registers each payload's codec and handler,
// and the direction it flows in.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration> REGISTRATIONS = new ConcurrentHashMap<>();

    /** The version is the same on both sides here, as both run this build of the mod. */
    public PayloadRegistrar(String version) {
    }

    /**
     * Codecs here take a plain ByteBuf; NeoForge gives them a RegistryFriendlyByteBuf with
     * registry access.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, false);
    }

    public static Registration find(ResourceLocation id) {
        return REGISTRATIONS.get(id);
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> PayloadRegistrar register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toServer) {
        REGISTRATIONS.put(type.id(), new Registration((StreamCodec<ByteBuf, CustomPacketPayload>) codec,
                (IPayloadHandler<CustomPacketPayload>) handler, toServer));
        return this;
    }

    public record Registration(StreamCodec<ByteBuf, CustomPacketPayload> codec,
                               IPayloadHandler<CustomPacketPayload> handler, boolean toServer) {
    }
}
