/*
 * Drives the activity's renderer by hand. It takes the renderer out of the GLSurfaceView by
 * reflection, replays surface creation, a size change and three frames, and checks CrawlSprite's
 * static state afterwards.
 */
package prirotra.com.starcrawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

//The start: launches MainActivity and plays the GL thread's part, which Robolectric doesn't run.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheCrawl() {
        // CrawlSprite keeps its GL names in static fields, which outlive a test.
        CrawlSprite.program = 0;
        CrawlSprite.textureId = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        GLSurfaceView view = (GLSurfaceView) content.getChildAt(0);
        // mRenderer is a private GLSurfaceView field, so this depends on that field's name.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");

        // Null GL10 and config are accepted because MainActivity never reads them.
        renderer.onSurfaceCreated(null, null);
        // The view's own size is passed so the sprite gets the same size the activity read in
        // onSurfaceCreated.
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        for (int frame = 0; frame < 3; frame++) {
            renderer.onDrawFrame(null);
        }

        assertNotEquals(0, CrawlSprite.program);
        assertNotEquals(0, CrawlSprite.textureId);
        // The quad's bottom edge runs from x = 0 to the view's width.
        assertEquals(0, CrawlSprite.attributesData[0], 0);
        // Index 5 is the second vertex's x, since each vertex takes five floats.
        assertEquals(view.getWidth(), CrawlSprite.attributesData[5], 0);
    }
}
