// Stand-in for Minecraft's RegistryFriendlyByteBuf (the real game is not available here): a netty
// ByteBuf with the game's var-int, string, var-int array, boolean and UUID encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RegistryFriendlyByteBuf {
    /** Default string limit for writeUtf(String) / readUtf(). */
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private final ByteBuf buf = Unpooled.buffer();

    public int readableBytes() {
        return buf.readableBytes();
    }

    // Var-ints: 7 bits per byte, low group first, high bit set on every byte but the last; at most 5 bytes.
    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        while (true) {
            byte b = readByteChecked();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
            if (shift >= 35) {
                throw new DecoderException("VarInt too big");
            }
        }
    }

    public RegistryFriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, DEFAULT_MAX_STRING_LENGTH);
    }

    /** Throws EncoderException when the string has more than maxLength chars (or 3*maxLength bytes). */
    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3L) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + (maxLength * 3L) + ")");
        }
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING_LENGTH);
    }

    /** Throws DecoderException when the encoded string is longer than maxLength chars (or 3*maxLength bytes). */
    public String readUtf(int maxLength) {
        int byteLength = readVarInt();
        long maxBytes = maxLength * 3L;
        if (byteLength < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (byteLength > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxBytes + ")");
        }
        if (byteLength > buf.readableBytes()) {
            throw new DecoderException("Not enough bytes for a string of " + byteLength + " bytes (" + buf.readableBytes() + " left)");
        }
        byte[] bytes = new byte[byteLength];
        buf.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    /** Length as a var-int, then each element as a var-int. */
    public RegistryFriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) {
            writeVarInt(value);
        }
        return this;
    }

    /** Throws DecoderException when the announced length is negative or above maxLength. */
    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new DecoderException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = readVarInt();
        }
        return values;
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return readByteChecked() != 0;
    }

    /** Most significant long first, then least significant. */
    public RegistryFriendlyByteBuf writeUUID(UUID value) {
        writeLong(value.getMostSignificantBits());
        writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        long most = readLong();
        long least = readLong();
        return new UUID(most, least);
    }

    public RegistryFriendlyByteBuf writeLong(long value) {
        buf.writeLong(value);
        return this;
    }

    public long readLong() {
        need(8);
        return buf.readLong();
    }

    private byte readByteChecked() {
        need(1);
        return buf.readByte();
    }

    private void need(int bytes) {
        if (buf.readableBytes() < bytes) {
            throw new DecoderException("Buffer underflow: need " + bytes + " byte(s), " + buf.readableBytes() + " left");
        }
    }
}
