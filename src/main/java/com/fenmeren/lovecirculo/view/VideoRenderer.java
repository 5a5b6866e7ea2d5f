/*
 * Compiles a two-shader program, direct vertex buffers and one texture in init(), then on each
 * render() call draws that texture on a unit quad. The quad is moved by a single matrix built from
 * the camera projection, the target's pose and the target's size. texId() hands out the texture
 * name, and render() samples whatever has been uploaded to it. init() must run before render(), on
 * the thread that owns the GL context, because every field holds a GL name, a location or a buffer
 * that init() creates.
 */
package com.fenmeren.lovecirculo.view;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cn.easyar.Matrix44F;
import cn.easyar.Vec2F;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the video texture on a quad of the target's size, centred on the tracked image and lying
 * in its plane. init() and render() run on the GL thread.
 */
public class VideoRenderer {
    /**
     * Applies the one combined matrix to each quad corner and passes that corner's texture
     * coordinate through unchanged to the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTransform;\n"
                    + "attribute vec3 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uTransform * vec4(aPosition, 1.0);\n"
                    + "    vTexCoord = aTexCoord;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D uTexture;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                    + "}\n";
    // A unit quad in the image's plane (z = 0), as a triangle strip; texture rows run top down.
    private static final float[] POSITIONS = {-0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0};
    /**
     * Paired with POSITIONS vertex by vertex: the bottom-left corner (-0.5, -0.5) gets (0, 1) and
     * the top-right corner (0.5, 0.5) gets (1, 0). This flips v, so the texture's first row lands
     * at the top edge of the quad.
     */
    private static final float[] TEX_COORDS = {0, 1, 1, 1, 0, 0, 1, 0};

    /**
     * GL object names and shader locations; each keeps its default of 0 until init() fills it.
     */
    private int program;
    private int texture;
    private int positionAttribute;
    private int texCoordAttribute;
    private int transformUniform;
    private int textureUniform;
    /**
     * Direct buffers built from POSITIONS and TEX_COORDS; glVertexAttribPointer reads them during
     * each draw.
     */
    private FloatBuffer positions;
    private FloatBuffer texCoords;

    public void init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionAttribute = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "aTexCoord");
        transformUniform = GLES20.glGetUniformLocation(program, "uTransform");
        textureUniform = GLES20.glGetUniformLocation(program, "uTexture");
        // GLES20 vertex pointers read memory from native code, so both arrays are copied into
        // direct native-order buffers once here rather than on every frame.
        positions = buffer(POSITIONS);
        texCoords = buffer(TEX_COORDS);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // With GL_LINEAR as the minifying filter the texture is complete without mipmaps; the
        // default minifying filter expects mipmaps and would sample black.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // GLES 2.0 only samples non-power-of-two textures when wrapping is GL_CLAMP_TO_EDGE, so
        // video frames of any size still show.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinds so that later texture calls on this context do not change this texture by
        // accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public int texId() {
        return texture;
    }

    /** Draws with projection x pose x scale(width, height); the matrices are column-major. */
    public void render(Matrix44F projection, Matrix44F pose, Vec2F size) {
        // multiplyMM gives projection x pose, and scaleM then multiplies on the right by
        // scale(width, height, 1), so the quad is sized in the target's own plane before the pose
        // places it. With size (0.2, 0.1), the corner (0.5, 0.5) becomes (0.1, 0.05).
        float[] transform = new float[16];
        Matrix.multiplyMM(transform, 0, projection.data, 0, pose.data, 0);
        Matrix.scaleM(transform, 0, size.data[0], size.data[1], 1);

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(transformUniform, 1, false, transform, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler reads unit 0, the unit just made active and bound to the texture.
        GLES20.glUniform1i(textureUniform, 0);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, texCoords);

        // Four strip vertices make the triangles (0, 1, 2) and (1, 2, 3), which together cover the
        // quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Restores the default attribute, texture and program state so that other drawing on the
        // same context does not inherit these bindings.
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Creates, sources and compiles one shader and returns its name for glAttachShader.
     */
    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer buffer(float[] values) {
        // Allocates 4 bytes per float. The position is reset to 0 after put so that GL reads from
        // the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
