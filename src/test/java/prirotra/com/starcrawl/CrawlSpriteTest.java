/*
 * Tests CrawlSprite, GlUtil and ShaderProgram under Robolectric, with GLES20 replaced by a shadow
 * whose static switches inject GL errors and compile failures. Each test starts from a freshly
 * created sprite, and the switches are cleared afterwards.
 */
package prirotra.com.starcrawl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFailingGLES20.class)
public class CrawlSpriteTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CrawlSprite sprite = new CrawlSprite();

    @Before
    public void createSurface() {
        // A 100 by 100 surface and a 4 by 4 bitmap are enough to load a texture and build the
        // program before every test.
        sprite.onSurfaceCreated(100, 100, context, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    @After
    public void clearFailures() {
        // The shadow's switches are static and outlive a test, so leaving one set would make later
        // tests fail.
        ShadowFailingGLES20.glError = 0;
        ShadowFailingGLES20.compileFails = false;
        ShadowFailingGLES20.deletedTextures.clear();
    }

    @Test
    public void drawNonAffineWritesProjectiveCoordinates() {
        // Diagonals (0,0)-(2,2) and (2,0)-(0,1) cross at (2/3, 2/3): a third of the way along the
        // first and two thirds along the second, so q is 1.5, 3, 3 and 1.5.
        sprite.drawNonAffine(0, 0, 2, 0, 2, 2, 0, 1);
        // Each vertex takes five floats: x, y, then u·q, v·q and q. For example, vertex two at
        // (2,0) has texture corner (1,1) and q = 3, giving 3, 3, 3, while vertex four at (0,1) has
        // corner (0,0) and q = 1.5, giving 0, 0, 1.5.
        assertArrayEquals(new float[]{
                0, 0, 0, 1.5f, 1.5f,
                2, 0, 3, 3, 3,
                2, 2, 3, 0, 3,
                0, 1, 0, 0, 1.5f}, CrawlSprite.attributesData, 1e-5f);
    }

    @Test
    public void drawNonAffineRefusesQuadsWhoseDiagonalsDoNotCrossInside() {
        // Crossed: the "diagonals" are parallel.
        RuntimeException crossed = assertThrows(RuntimeException.class,
                () -> sprite.drawNonAffine(0, 0, 2, 0, 0, 2, 2, 2));
        assertEquals("Shape must be concave and vertices must be clockwise.", crossed.getMessage());
        // Arrow-shaped: the diagonals' lines meet outside the second diagonal.
        assertThrows(RuntimeException.class, () -> sprite.drawNonAffine(0, 0, 2, 0, 1, 3, 1, 1.5f));
    }

    @Test
    public void updateBitmapReplacesTheTextureAndRefusesNull() {
        int first = CrawlSprite.textureId;
        sprite.updateBitmap(context, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        int second = CrawlSprite.textureId;
        assertNotEquals(first, second);
        // Replacing the texture deletes only the previous name.
        assertEquals(List.of(first), ShadowFailingGLES20.deletedTextures);
        RuntimeException error = assertThrows(RuntimeException.class, () -> sprite.updateBitmap(context, null));
        // The null bitmap shows up in the message as the word null.
        assertEquals("Couldn't load null image .", error.getMessage());
        // A refused update leaves the current texture in place and deletes nothing.
        assertEquals(second, CrawlSprite.textureId);
        assertEquals(List.of(first), ShadowFailingGLES20.deletedTextures);
    }

    @Test
    public void textureParametersReportGlErrors() {
        sprite.setFilters(GLES20.GL_NEAREST, GLES20.GL_NEAREST);
        sprite.setWrapping(GLES20.GL_REPEAT, GLES20.GL_REPEAT);
        // 1280 is GL_INVALID_ENUM. The expected labels show that the failing check is the one
        // after the first parameter is set.
        ShadowFailingGLES20.glError = GLES20.GL_INVALID_ENUM;
        RuntimeException filter = assertThrows(RuntimeException.class, () -> sprite.setFilters(0, 0));
        assertEquals("GL error code: 1280 for min filter.", filter.getMessage());
        RuntimeException wrap = assertThrows(RuntimeException.class, () -> sprite.setWrapping(0, 0));
        assertEquals("GL error code: 1280 for wrap s.", wrap.getMessage());
    }

    @Test
    public void glUtilThrowsOnlyWhenGlReportsAnError() {
        // With the flag at zero nothing is thrown.
        GlUtil.checkGlError("op");
        ShadowFailingGLES20.glError = GLES20.GL_INVALID_OPERATION;
        RuntimeException error = assertThrows(RuntimeException.class, () -> GlUtil.checkGlError("op"));
        assertEquals("GL error code: 1282 for op.", error.getMessage());
    }

    @Test
    public void shaderProgramLinksOrReportsTheCompileLog() {
        assertNotEquals(0, new ShaderProgram("void main(){}", "void main(){}").getId());
        // The shadow now reports a failed compile status, so the constructor's message carries the
        // shadow's fixed info log.
        ShadowFailingGLES20.compileFails = true;
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> new ShaderProgram("void main(){", "void main(){}"));
        assertEquals("Failed to compile shader: syntax error", error.getMessage());
    }
}
