// Stand-in of the game for running Dynamo Core here: the game's basic wire codecs. Lengths and
// ints are VarInts; strings are UTF-8 and hold at most max characters (max * 3 bytes); a string or
// array over its maximum fails on encode and on decode.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Strings that are too long throw IllegalArgumentException here, on encode and on decode, where
 * the game's string codec throws Netty's EncoderException and DecoderException.
 */
public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL =
            StreamCodec.of((buffer, value) -> buffer.writeBoolean(value), ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT =
            StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    private ByteBufCodecs() {
    }

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            if (value.length() > maxLength || bytes.length > maxLength * 3) {
                throw new IllegalArgumentException("String too long (" + value.length() + " > " + maxLength + ")");
            }
            writeVarInt(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }, buffer -> {
            int length = readVarInt(buffer);
            if (length < 0 || length > maxLength * 3 || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("Bad string length " + length + " (max " + maxLength + ")");
            }
            byte[] bytes = new byte[length];
            buffer.readBytes(bytes);
            String value = new String(bytes, StandardCharsets.UTF_8);
            if (value.length() > maxLength) {
                throw new IllegalArgumentException("String too long (" + value.length() + " > " + maxLength + ")");
            }
            return value;
        });
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buffer, value) -> {
            if (value.length > maxSize) {
                throw new IllegalArgumentException("Byte array too long (" + value.length + " > " + maxSize + ")");
            }
            writeVarInt(buffer, value.length);
            buffer.writeBytes(value);
        }, buffer -> {
            int length = readVarInt(buffer);
            if (length < 0 || length > maxSize || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("Bad byte array length " + length + " (max " + maxSize + ")");
            }
            byte[] bytes = new byte[length];
            buffer.readBytes(bytes);
            return bytes;
        });
    }

    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }

    private static int readVarInt(ByteBuf buffer) {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = buffer.readByte();
            result |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }
}
