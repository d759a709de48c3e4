/*
 * Builds a GLES20 program that samples an external OES texture, such as camera output, and draws
 * it over the whole current surface, applying a caller-supplied 4×4 matrix to the texture
 * coordinates. externalBlitEncoder compiles and links the program once. blit then runs it for each
 * frame against a texture made by getExternalTexture, and release and releaseTexture delete the GL
 * objects. Every GL call here acts on the context that is current on the calling thread, so every
 * method except copyFrame must run on the thread that owns that context. copyFrame is plain buffer
 * work: it packs row-padded RGBA pixels into a tight buffer.
 */
package api.natsuite.natrender;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole current surface with a GLES20 program, and copies frames out of
 * row-padded buffers.
 */
public final class GLBlitEncoder {

    /**
     * Positions pass through unchanged and only texture coordinates go through uTransform, so the
     * matrix can flip or crop the sampled image without moving the quad.
     */
    private static final String VERTEX_SHADER =
        "uniform mat4 uTransform;\n" +
        "attribute vec4 aPosition;\n" +
        "attribute vec4 aTexCoord;\n" +
        "varying vec2 vTexCoord;\n" +
        "void main () {\n" +
        "    gl_Position = aPosition;\n" +
        "    vTexCoord = (uTransform * aTexCoord).xy;\n" +
        "}\n";
    /**
     * samplerExternalOES needs the OES external image extension and a texture bound to
     * GL_TEXTURE_EXTERNAL_OES, which is what blit binds.
     */
    private static final String EXTERNAL_FRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES uTexture;\n" +
        "varying vec2 vTexCoord;\n" +
        "void main () {\n" +
        "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
        "}\n";
    // A full-screen triangle strip: x, y, then u, v for each corner
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(new float[] {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f
        });

    private final int program;

    private GLBlitEncoder (int program) {
        this.program = program;
    }

    /**
     * Creates an encoder that draws GL_TEXTURE_EXTERNAL_OES textures, such as a camera's.
     */
    public static GLBlitEncoder externalBlitEncoder () {
        final int program = GLES20.glCreateProgram();
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, EXTERNAL_FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders alive until it is deleted
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A link failure is only logged with the info log; the encoder is still returned holding
        // that program name.
        if (status[0] != GLES20.GL_TRUE)
            Log.e("NatSuite", "NatRender Error: GLBlitEncoder failed to link program: " + GLES20.glGetProgramInfoLog(program));
        return new GLBlitEncoder(program);
    }

    public static int getExternalTexture () {
        final int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        // Bilinear sampling with clamped edges, so coordinates just outside [0, 1] repeat the
        // border texels instead of wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinding leaves the external target clear for other code on this context; the caller
        // owns the returned name and frees it with releaseTexture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return texture[0];
    }

    public static void releaseTexture (int texture) {
        GLES20.glDeleteTextures(1, new int[] { texture }, 0);
    }

    /**
     * Copies height rows of width * 4 bytes, which lie stride bytes apart in src, packed into dst,
     * and leaves dst to be read from its start.
     */
    public static void copyFrame (ByteBuffer src, int width, int height, int stride, ByteBuffer dst) {
        // A duplicate has its own position and limit over the same bytes, so the caller's position
        // and limit on src are left as they were.
        final ByteBuffer row = src.duplicate();
        // clear makes all of dst writable from position 0; dst needs room for width * 4 * height
        // bytes, or put throws.
        dst.clear();
        for (int y = 0; y < height; ++y) {
            // The limit is set first: setting position to y * stride while the limit still ends
            // the previous row would throw whenever stride exceeds width * 4. Example with width
            // 2, height 2, stride 12: the rows are bytes 0 to 7 and 12 to 19, which gives 16
            // packed bytes.
            row.limit(y * stride + width * 4).position(y * stride);
            dst.put(row);
        }
        // flip sets the limit to the number of bytes written and the position back to 0.
        dst.flip();
    }

    /**
     * Draws the texture over the whole surface, its texture coordinates multiplied by transform.
     */
    public void blit (int texture, float[] transform) {
        GLES20.glUseProgram(program);
        final int position = GLES20.glGetAttribLocation(program, "aPosition");
        final int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Both attributes read the one interleaved buffer with a 16-byte stride, four floats per
        // vertex: positions start at float 0 and texture coordinates at float 2. Only two
        // components are supplied, so GL fills z with 0 and w with 1, which lets the 4×4 transform
        // apply a translation.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, QUAD.duplicate().position(0));
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, QUAD.duplicate().position(2));
        GLES20.glEnableVertexAttribArray(texCoord);
        // transpose is false, as GLES20 requires, so the matrix is read column-major.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTransform"), 1, false, transform, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        // The sampler is pointed at texture unit 0, where the texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attributes, the texture binding and the program are undone so that other GL code on
        // this context finds no leftover state.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    public void release () {
        GLES20.glDeleteProgram(program);
    }

    private static int compileShader (int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Compile errors are only logged; the shader name is returned either way, and linking then
        // reports through its own log.
        if (status[0] != GLES20.GL_TRUE)
            Log.e("NatSuite", "NatRender Error: GLBlitEncoder failed to compile shader: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }
}
