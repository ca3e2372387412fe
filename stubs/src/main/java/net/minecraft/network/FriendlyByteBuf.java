// Stand-in for the game's network buffer (net.minecraft.network.FriendlyByteBuf): only the string
// read and write a payload's codec uses, over a growable byte array.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Bytes written at the end and read from the front; a string is its UTF-8 length, then its bytes. */
public class FriendlyByteBuf {
    private byte[] bytes = new byte[0];
    private int readIndex;

    public FriendlyByteBuf writeUtf(String text) {
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        int at = bytes.length;
        bytes = Arrays.copyOf(bytes, at + 4 + utf.length);
        for (int i = 0; i < 4; i++) bytes[at + i] = (byte) (utf.length >>> (24 - 8 * i));
        System.arraycopy(utf, 0, bytes, at + 4, utf.length);
        return this;
    }

    public String readUtf() {
        if (bytes.length - readIndex < 4) throw new IndexOutOfBoundsException("No string left to read");
        int length = 0;
        for (int i = 0; i < 4; i++) length = length << 8 | bytes[readIndex++] & 0xFF;
        if (length < 0 || length > bytes.length - readIndex) throw new IndexOutOfBoundsException("String runs past the buffer");
        String text = new String(bytes, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        return text;
    }
}
