package main.walksy.lib.core.render.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class Std140Test {

    @Test
    void writerAndSizeAlignFromWhereTheWriterStartedAndMoveTheBuffersOwnPosition() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder());
        buffer.position(32);
        Std140Writer writer = Std140Writer.into(buffer);
        // A vec3 aligns to 16 and a float may fill its fourth slot; a vec2 aligns to 8.
        writer.putFloat(1f).putVec3(2f, 3f, 4f).putFloat(5f).putVec2(6f, 7f);
        assertEquals(32 + 40, buffer.position());
        assertEquals(2f, buffer.getFloat(32 + 16));
        assertEquals(5f, buffer.getFloat(32 + 28));
        assertEquals(6f, buffer.getFloat(32 + 32));
        // A skip made by the caller counts, and the next vec4 starts at the following 16.
        buffer.position(buffer.position() + 4);
        writer.putVec4(8f, 9f, 10f, 11f).putMat4f(new Matrix4f().translation(12f, 13f, 14f));
        assertEquals(8f, buffer.getFloat(32 + 48));
        assertEquals(12f, buffer.getFloat(32 + 64 + 48));
        assertEquals(32 + 128, buffer.position());
        writer.putFloat(15f).align(16);
        assertEquals(32 + 144, buffer.position());

        assertEquals(64, new Std140Size().putFloat().putVec3().putFloat().putVec2().putVec4().get());
        assertEquals(16, new Std140Size().putFloat().align(16).get());
        assertEquals(32, new Std140Size().putVec2().putVec3().putFloat().get());
    }
}
