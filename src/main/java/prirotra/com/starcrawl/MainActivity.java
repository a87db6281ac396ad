/*
 * Draws a scrolling text crawl with OpenGL ES 2. onCreate makes a GLSurfaceView with this activity
 * as its renderer. The GL thread then calls onSurfaceCreated, onSurfaceChanged and onDrawFrame in
 * that order. The surface callbacks pass the size to CrawlSprite, plus a bitmap of the text on
 * creation. Each frame clears the screen, advances offset and has the sprite draw. width, height
 * and offset are only touched in these renderer callbacks.
 */
package prirotra.com.starcrawl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//shows the crawl: the GL thread's callbacks go to the one CrawlSprite
public class MainActivity extends Activity implements GLSurfaceView.Renderer {
    private static final String[] CRAWL_LINES = {
            "Episode I",
            "THE CRAWL",
            "Slowly the lines",
            "sink into the",
            "distance..."
    };
    private final CrawlSprite crawlSprite = new CrawlSprite();
    private GLSurfaceView surfaceView;
    private int width;
    private int height;
    private float offset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new GLSurfaceView(this);
        // The GLES20 calls need a version 2 context, and GLSurfaceView requires this to be set
        // before setRenderer.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView must be told of pause and resume so its GL thread stops and restarts with
        // the activity.
        surfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The size is read from the view here; onSurfaceChanged follows with the surface's real
        // size and overwrites it.
        width = surfaceView.getWidth();
        height = surfaceView.getHeight();
        crawlSprite.onSurfaceCreated(width, height, this, crawlBitmap());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        crawlSprite.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GlUtil.checkGlError("clear");
        // offset grows by a fixed step per frame with no cap or wrap, so the crawl speed follows
        // the frame rate: after 1000 frames it is 1.0.
        offset += 0.001f;
        crawlSprite.onDrawFrame(offset, width, height);
    }

    private Bitmap crawlBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        paint.setTextSize(40);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < CRAWL_LINES.length; i++) {
            // Lines are centred on x = 256, the bitmap's middle, with baselines 80 pixels apart:
            // 80, 160, 240, 320 and 400 for the five lines.
            canvas.drawText(CRAWL_LINES[i], 256, 80 + i * 80, paint);
        }
        return bitmap;
    }
}
