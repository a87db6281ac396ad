package prirotra.com.starcrawl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

//Robolectric's GLES20 that can be told to report a GL error or a failed compile
@Implements(GLES20.class)
public class ShadowFailingGLES20 extends ShadowGLES20 {
    static int glError;
    static boolean compileFails;

    @Implementation
    protected static int glGetError() {
        return glError;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = compileFails ? GLES20.GL_FALSE : GLES20.GL_TRUE;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "syntax error";
    }
}
