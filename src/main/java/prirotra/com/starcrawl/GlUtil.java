/*
 * Turns a nonzero GL error flag into a RuntimeException that carries the code and the caller's
 * label.
 */
package prirotra.com.starcrawl;

import android.opengl.GLES20;

//checks the GL error flag after a GL call
public class GlUtil {
    public static void checkGlError(String message) {
        int error;
        if ((error = GLES20.glGetError()) != 0) {
            throw new RuntimeException("GL error code: " + error + " for " + message + ".");
        }
    }
}
