/*
 * Draws a bitmap on one quad whose top edge is narrower than its bottom, using OpenGL ES 2.0 with
 * projective texture coordinates so the image keeps one consistent perspective instead of bending
 * along the seam between its two triangles, and pans it vertically through a uniform offset.
 * onSurfaceCreated must run first on the GL thread: it allocates the buffers, builds and selects
 * the program, uploads the texture, sets the uniforms and computes the camera matrix. Each
 * onDrawFrame call then rewrites the four vertices through drawNonAffine and issues one indexed
 * draw. Most GL handles and buffers are static, so every instance shares them.
 */
package prirotra.com.starcrawl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class CrawlSprite {
    private String TAG="CrawlSprite";
    /**
     * Scratch array reused by loadShader and loadProgram to receive compile and link status.
     */
    static int[] status = new int[1];
    static int program;
    static int textureId;
    static FloatBuffer attributeBuffer;
    static int attributePosition;
    static int attributeRegion;
    /**
     * Twenty floats: four vertices of five each, laid out x, y, u*q, v*q, q and filled by
     * drawNonAffine.
     */
    static float[] attributesData;

    static ShortBuffer indicesBuffer;
    /**
     * Two triangles, 0-1-2 and 2-3-0, covering the quad.
     */
    static short[] indicesData;

    static int mOffsetHandle;
    private int mMVPMatrixHandle;

    /**
     * Projection times view, computed once in onSurfaceCreated and uploaded on every draw.
     */
    private final float[] mMVPMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];


    private static int[] textureIds=new int[1];

    /**
     * The quad's corners are rebuilt every frame from width and height. The offset is added to
     * v*q before the shader divides by q, so the on-screen shift is offset/q.
     */
    public void onDrawFrame(float offset, float width, float height) {
        // Texture unit 0 matches the sampler value set in onSurfaceCreated, so the quad samples
        // whichever texture updateBitmap last installed.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GlUtil.checkGlError("draw frame bind texture");
        // The top edge sits at 65% of the height and is inset 30% of the width on each side, so it
        // is 40% as wide as the bottom.
        float padding = height * 0.65f;
        // Corners are ordered bottom-left, bottom-right, top-right, top-left. With width 100 and
        // height 100 (padding 65), both diagonal ratios are 0.714, so q is 3.5 at the bottom
        // corners and 1.4 at the top.
        drawNonAffine(0, 0, width, 0, width * 0.7f, padding, width * 0.3f, padding);
        // The draw reads from the direct buffer, so the freshly computed floats are copied in
        // before any pointer is set.
        attributeBuffer.position(0);
        attributeBuffer.put(attributesData);
        attributeBuffer.position(0);
        // Stride is 20 bytes, five floats. With a client-side buffer GL starts reading at the
        // buffer's current position, hence position 0 here and 2 below, so a_Region takes the last
        // three floats of each vertex.
        GLES20.glVertexAttribPointer(attributePosition, 2, GLES20.GL_FLOAT, false, 5 * 4, attributeBuffer);
        GLES20.glEnableVertexAttribArray(attributePosition);
        attributeBuffer.position(2);
        GLES20.glVertexAttribPointer(attributeRegion, 3, GLES20.GL_FLOAT, false, 5 * 4, attributeBuffer);
        GLES20.glEnableVertexAttribArray(attributeRegion);
        indicesBuffer.position(0);
        // Relies on the program selected in onSurfaceCreated still being current; glUseProgram is
        // never called here.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glUniform1f(mOffsetHandle, offset);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indicesData.length, GLES20.GL_UNSIGNED_SHORT, indicesBuffer);
    }


    public void updateBitmap(Context context,Bitmap bitmap){
        // The new texture is created and left bound before the old id is deleted, so GL_TEXTURE_2D
        // already points at the replacement when the old one goes.
        int oldTextureId = textureId;
        textureId=loadTexture(context,bitmap);
        GLES20.glDeleteTextures(1, new int[]{oldTextureId}, 0);
        GlUtil.checkGlError("delete old texture");
    }
    public void onSurfaceCreated(float viewPortWidth,float viewPortHeight, Context context,Bitmap bitmap) {

        // The viewport starts 8% of the surface height above the bottom yet keeps the full height,
        // so the top 8% of the rendered output falls off the surface.
        GLES20.glViewport(0, (int) (.08f * viewPortHeight), (int) viewPortWidth, (int) viewPortHeight);
        GlUtil.checkGlError("view port");

        // 80 bytes hold the 20 floats of attributesData; 12 bytes hold the six short indices.
        attributeBuffer = ByteBuffer.allocateDirect(4 * 4 * 5).order(ByteOrder.nativeOrder()).asFloatBuffer();
        attributesData = new float[4 * 5];
        indicesBuffer = ByteBuffer.allocateDirect(2 * 2 * 3).order(ByteOrder.nativeOrder()).asShortBuffer();
        indicesData = new short[]{0, 1, 2, 2, 3, 0};
        indicesBuffer.position(0);
        indicesBuffer.put(indicesData);

        // The fragment shader divides the interpolated (u*q, v*q) by the interpolated q per pixel,
        // which undoes the per-corner q scaling from drawNonAffine and yields perspective-correct
        // texture coordinates.
        program = loadProgram(
                "" +
                        "attribute vec2 a_Position;" +
                        "attribute vec3 a_Region;" +
                        "varying vec3 v_Region;" +
                        "uniform mat3 u_World;" +
                        "uniform mat4 uMVPMatrix;" +
                        "void main(){" +
                        "   v_Region = a_Region;" +
                        "   vec3 xyz = u_World * vec3(a_Position, 1);" +
                        "   gl_Position = uMVPMatrix * vec4(xyz.xy, 0, 1);" +
                        "}",
                "" +
                        "precision mediump float;" +
                        "varying vec3 v_Region;" +
                        "uniform sampler2D u_TextureId;" +
                        "uniform float yoffset;"+
                        "void main(){" +
                        "   gl_FragColor = texture2D(u_TextureId, vec2(v_Region.x , v_Region.y+yoffset) / v_Region.z);" +
                        "}");

        textureId = loadTexture(context,bitmap);

        GLES20.glUseProgram(program);
        GlUtil.checkGlError("gl use program");

        // Column-major 3x3 giving x*2/width - 1 and y*2/height - 1, so pixel (0,0) becomes (-1,-1)
        // and (width, height) becomes (1,1).
        float worldMatrix[] = new float[]{2f / viewPortWidth, 0, 0,
                0, 2f / viewPortHeight, 0,
                -1, -1, 1,};
        int worldHandle = GLES20.glGetUniformLocation(program, "u_World");
        int textureHandle = GLES20.glGetUniformLocation(program, "u_TextureId");
        GLES20.glUniformMatrix3fv(worldHandle, 1, false, worldMatrix, 0);
        GLES20.glUniform1i(textureHandle, 0);
        mOffsetHandle = GLES20.glGetUniformLocation(program, "yoffset");


        attributePosition = GLES20.glGetAttribLocation(program, "a_Position");
        attributeRegion = GLES20.glGetAttribLocation(program, "a_Region");

        float ratio = (viewPortWidth / viewPortHeight) * .8f;
        // Left and right are passed as +ratio and -ratio. The eye sits at negative z looking
        // toward +z, which mirrors x in view space; the swapped bounds mirror it back, so world +x
        // still appears on the right. The eye is about 3.7 units from the origin, between the near
        // plane 3 and far plane 7.
        Matrix.frustumM(mProjectionMatrix, 0, ratio, -ratio, -1, 1, 3, 7);
        Matrix.setLookAtM(mViewMatrix, 0, 0, -2.5f, -2.75f, 0f, 0f, 0f, 0f, 1f, 0.0f);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        mMVPMatrixHandle=GLES20.glGetUniformLocation(program,"uMVPMatrix");
    }

    /**
     * Acts on whichever texture is bound to GL_TEXTURE_2D, so the caller must bind first, as
     * loadTexture does.
     */
    public void setFilters(int minFilter,int magfilter){
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GlUtil.checkGlError("min filter");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magfilter);
        GlUtil.checkGlError("mag filter");
    }

    /**
     * Like setFilters, changes only the currently bound texture.
     */
    public void setWrapping(int wrap_s,int wrap_t){
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap_s);
        GlUtil.checkGlError("wrap s");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap_t);
        GlUtil.checkGlError("wrap t");
    }

    // Writes the quad's vertices with projective texture coordinates (u*q, v*q, q),
    // using the intersection of its diagonals to derive q for each corner.
    public void drawNonAffine(float cx0, float cy0, float cx1, float cy1, float cx2, float cy2, float cx3, float cy3) {
        float denom, numU = 0, numT = 0;
        boolean convex;
        // denom is the cross product of diagonals 0→2 and 1→3 and is zero when they are parallel.
        // numU/denom is the fraction along diagonal 0→2 where the diagonals cross, numT/denom the
        // fraction along 1→3; both must lie strictly between 0 and 1. The chain assigns numT and
        // numU only as far as it gets, but any failure throws below.
        convex = ((denom = (cx2 - cx0) * (cy3 - cy1) - (cy2 - cy0) * (cx3 - cx1)) != 0)
                && (numT = (cx2 - cx0) * (cy0 - cy1) - (cy2 - cy0) * (cx0 - cx1)) / denom > 0
                && numT / denom < 1f
                && (numU = (cx3 - cx1) * (cy0 - cy1) - (cy3 - cy1) * (cx0 - cx1)) / denom > 0
                && numU / denom < 1f;
        if (!convex) {
            throw new RuntimeException("Shape must be concave and vertices must be clockwise.");
        }
        // A corner's q is its whole diagonal's length over the distance from the crossing point to
        // the opposite corner: 1/(1-t) at a diagonal's start, 1/t at its end. v is 1 on the bottom
        // corners and 0 on the top ones.
        float
                u0 = 0, v0 = 1, q0 = 1 / (1 - numU / denom),
                u1 = 1, v1 = 1, q1 = 1 / (1 - numT / denom),
                u2 = 1, v2 = 0, q2 = 1 / (numU / denom),
                u3 = 0, v3 = 0, q3 = 1 / (numT / denom);


        attributesData[0] = cx0;
        attributesData[1] = cy0;
        attributesData[2] = u0 * q0;
        attributesData[3] = v0 * q0;
        attributesData[4] = q0;

        attributesData[5] = cx1;
        attributesData[6] = cy1;
        attributesData[7] = u1 * q1;
        attributesData[8] = v1 * q1;
        attributesData[9] = q1;

        attributesData[10] = cx2;
        attributesData[11] = cy2;
        attributesData[12] = u2 * q2;
        attributesData[13] = v2 * q2;
        attributesData[14] = q2;

        attributesData[15] = cx3;
        attributesData[16] = cy3;
        attributesData[17] = u3 * q3;
        attributesData[18] = v3 * q3;
        attributesData[19] = q3;

    }


    public void onSurfaceChanged(int width, int height) {
        // Replaces the viewport set in onSurfaceCreated, including its 8% vertical offset, with
        // the full surface.
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Generates a name into the shared textureIds array, leaves it bound with linear filtering and
     * edge clamping, uploads level 0 from the bitmap and returns the name; throws on a null bitmap
     * or when GL hands back name 0.
     */
    private int loadTexture(Context context,Bitmap bitmap) {
        if(bitmap==null){
            throw new RuntimeException("Couldn't load null image .");
        }

        GLES20.glGenTextures(1, textureIds, 0);

        GlUtil.checkGlError("gentextures load texture");

        if (textureIds[0] == 0) {
            throw new RuntimeException("Could not generate texture.");
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GlUtil.checkGlError("bind texture");
        setFilters(GLES20.GL_LINEAR,GLES20.GL_LINEAR);
        setWrapping(GLES20.GL_CLAMP_TO_EDGE,GLES20.GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GlUtil.checkGlError("texImage2d");
        return textureIds[0];
    }


    /**
     * Shaders deleted after linking stay attached and are only freed with the program. Link status
     * is read afterwards, and a failed program is deleted before throwing with its info log.
     */
    private int loadProgram(String vertexSource, String fragmentSource) {
        int id = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(id, vertexShader);
        GlUtil.checkGlError("attach vertex shader");
        GLES20.glAttachShader(id, fragmentShader);
        GlUtil.checkGlError("attach frag shader");
        GLES20.glLinkProgram(id);
        GlUtil.checkGlError("link prog");
        //don't need these any more
        GLES20.glDeleteShader(vertexShader);
        GlUtil.checkGlError("del shader v");
        GLES20.glDeleteShader(fragmentShader);
        GlUtil.checkGlError("del shader f");

        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String info = GLES20.glGetProgramInfoLog(id);
            GLES20.glDeleteProgram(id);
            throw new RuntimeException("Shader error:" + info);
        }
        return id;
    }

    /**
     * Returns a compiled shader id; on failure deletes the shader and throws with the compiler
     * log.
     */
    private int loadShader(int type, String source) {
        int id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);
        GlUtil.checkGlError("compile shader");
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String info = GLES20.glGetShaderInfoLog(id);
            GLES20.glDeleteShader(id);
            throw new RuntimeException("Shader error:" + info);
        }
        return id;
    }

    private void checkGlError(String message) {
        int error;
        if ((error = GLES20.glGetError()) != 0) {
            throw new RuntimeException("GL error code: " + error + " for " + message + ".");
        }
    }

}
