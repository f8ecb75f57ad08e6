/*
 * Stand-in for the device's hardware video encoder under Robolectric (named in
 * robolectric.properties). Robolectric's MediaCodec has small buffers and no input Image; this
 * shadow sizes every buffer for one configured YUV420 frame and gives each input buffer as an
 * Image of three planes (Y, U, V, one after the other, row stride = plane width, pixel stride 1).
 * Encoding stays Robolectric's byte copy of the input.
 */
package com.jalvara.clips;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowDeviceEncoder extends ShadowMediaCodec {
    private int width;
    private int height;

    @Override
    @Implementation
    protected void native_start() {
        MediaFormat format = getInputFormat();
        this.width = format.getInteger(MediaFormat.KEY_WIDTH);
        this.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        for (String field : new String[] {"inputBuffers", "outputBuffers"}) {
            ByteBuffer[] buffers = ReflectionHelpers.getField(this, field);
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = ByteBuffer.allocateDirect(this.width * this.height * 3 / 2).order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        super.native_start();
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = getBuffer(input, index);
        int luma = this.width * this.height;
        Image.Plane[] planes = {
            plane(buffer, 0, this.width, this.height),
            plane(buffer, luma, this.width / 2, this.height / 2),
            plane(buffer, luma + luma / 4, this.width / 2, this.height / 2),
        };
        int width = this.width;
        int height = this.height;
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int offset, int rowWidth, int rows) {
        ByteBuffer data = buffer.duplicate();
        data.position(offset).limit(offset + rowWidth * rows);
        ByteBuffer slice = data.slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowWidth; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return slice; }
        };
    }
}
