/*
 * Draws the current video frame of one track as a textured quad that fills the viewport.
 * onSurfaceCreated builds the shader program and one linear, edge-clamped texture. Each
 * onDrawFrame clears to black, pulls the latest frame for renderingTrackId from the NaxPlayer
 * singleton, uploads its RGBA bytes only when the array has changed, and draws four strip
 * vertices. renderingTrackId is static, so building another renderer switches the track that every
 * instance draws.
 */
package com.syrerix.video;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.syrerix.media.NaxPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 把 NaxPlayer 解码出的 RGBA 帧作为纹理画满 GLSurfaceView
 */
public class NaxGLRender implements GLSurfaceView.Renderer {
    /** 所有渲染器共用: 画哪一路视频轨 */
    public static int renderingTrackId;

    /**
     * The vertex shader passes position and texture coordinate through unchanged.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;attribute vec2 aTexCoord;varying vec2 vTexCoord;"
                    + "void main(){gl_Position=aPosition;vTexCoord=aTexCoord;}";
    /**
     * The fragment shader samples sTexture, which is bound to texture unit 0 before each draw.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;varying vec2 vTexCoord;uniform sampler2D sTexture;"
                    + "void main(){gl_FragColor=texture2D(sTexture,vTexCoord);}";
    // x, y, u, v: 两个三角形铺满视口, 纹理第一行在上
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f};

    /**
     * A direct buffer in native byte order, which GL can read; put leaves the position at the end,
     * so the draw resets it before setting each pointer.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private int program;
    private int texture;
    private byte[] lastData;

    public NaxGLRender(int trackId) {
        renderingTrackId = trackId;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A new surface brings a new GL context with an empty texture, so this forces the next
        // frame to be uploaded even if its array is unchanged.
        lastData = null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        NaxVideoFrame frame = NaxPlayer.getInstance().getVideoFrame(renderingTrackId);
        byte[] data = frame.data;
        int width = frame.width;
        int height = frame.height;
        // Leaves the screen black when the frame is missing or too short; 640 by 480 needs at
        // least 1228800 bytes.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * 4) {
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // 同一帧只上传一次
        if (data != lastData) {
            // The check compares array identity, not content, so bytes rewritten in place within
            // the same array are not uploaded again.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
            lastData = data;
        }
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // The stride of 16 bytes is four floats per vertex; position reads x and y from float 0,
        // and texCoord reads u and v from float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        // The strip order bottom-left, bottom-right, top-left, top-right covers the viewport with
        // two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
