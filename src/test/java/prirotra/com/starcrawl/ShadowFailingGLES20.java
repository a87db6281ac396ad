/*
 * Robolectric's GLES20 with overrides that read static switches set by the tests. Every glGetError
 * returns glError, and shader status queries follow compileFails. Each deleted texture name is
 * appended to deletedTextures. Because these fields are static, a test that changes them must
 * reset them.
 */
package prirotra.com.starcrawl;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

//Robolectric's GLES20 that can be told to report a GL error or a failed compile, and that records
//deleted textures
@Implements(GLES20.class)
public class ShadowFailingGLES20 extends ShadowGLES20 {
    static int glError;
    static boolean compileFails;
    static final List<Integer> deletedTextures = new ArrayList<>();

    @Implementation
    protected static int glGetError() {
        return glError;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // pname is ignored, so every shader query, not just the compile status, gets the same
        // answer.
        params[offset] = compileFails ? GLES20.GL_FALSE : GLES20.GL_TRUE;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "syntax error";
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            // Records each name from offset through offset + n − 1, in order.
            deletedTextures.add(textures[offset + i]);
        }
    }
}
