/*
 * Static bitmap and display helpers. getShrunkBitmap decodes a file in two passes: the first reads
 * only its bounds and the second decodes with a power-of-two sample size. resizeBitmap scales a
 * bitmap that is already decoded. getDeviceResolution and getMaximumTextureSize each measure a
 * device value once and store it on the application singleton, and later calls return that stored
 * field. For the texture size, -1 marks a value not yet measured.
 */
package jp.wellavio.fotoclip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.GLES20;
import android.view.WindowManager;

import jp.wellavio.fotoclip.model.PhotoUploadApplication;

import timber.log.Timber;

/**
 * Bitmap helpers: shrinking, the screen size and the GPU's texture limit.
 */
public class ImageUtils {

    /** Used when the GPU can't be asked (no EGL). */
    private static final int DEFAULT_TEXTURE_SIZE = 2048;

    /**
     * Decodes a local file with a power-of-two sample size so its longer side is about maxSide.
     * Null when it can't be decoded.
     */
    public static Bitmap getShrunkBitmap(String filePath, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        // A file that can't be read as an image gives no positive side, so the second decode never
        // runs.
        if (longer <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles while halving once more still leaves at least maxSide. For example,
        // 4000 px with maxSide 1000 gives sample 4 (1000 px). 3000 px gives sample 2 (1500 px),
        // because 750 would be too small.
        while (longer / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        // Reuses the same options, so the second pass decodes real pixels at the chosen sample.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Screen size in pixels, kept in PhotoUploadApplication.deviceResolution.
     */
    public static Point getDeviceResolution() {
        PhotoUploadApplication app = PhotoUploadApplication.getInstance();
        // A null value means not yet measured; once set, the same Point object is returned on
        // later calls.
        if (app.deviceResolution == null) {
            Point point = new Point();
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            // getRealSize reports the whole display and does not subtract the areas used by system
            // decorations.
            wm.getDefaultDisplay().getRealSize(point);
            app.deviceResolution = point;
        }
        return app.deviceResolution;
    }

    /**
     * GL_MAX_TEXTURE_SIZE of the GPU through EGL, kept in PhotoUploadApplication.deviceTextureSize;
     * DEFAULT_TEXTURE_SIZE when EGL gives nothing.
     */
    public static int getMaximumTextureSize() {
        PhotoUploadApplication app = PhotoUploadApplication.getInstance();
        if (app.deviceTextureSize == -1) {
            // This stays 0 if any EGL or GL call throws, and 0 leads to the default below.
            int size = 0;
            try {
                EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                // eglInitialize writes the major version into version[0] and the minor into
                // version[1].
                EGL14.eglInitialize(display, version, 0, version, 1);
                int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0);
                android.opengl.EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                // A 1x1 pbuffer lets the context be made current without a window; glGetIntegerv
                // needs a current context.
                android.opengl.EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                        new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                EGL14.eglMakeCurrent(display, surface, surface, context);
                int[] max = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
                size = max[0];
                // Unbinds before destroying the surface and context, then terminates the display.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            } catch (Throwable e) {
                Timber.w(e);
            }
            // A query that returns 0 is treated like a failure, so the stored value is never 0.
            app.deviceTextureSize = size > 0 ? size : DEFAULT_TEXTURE_SIZE;
        }
        return app.deviceTextureSize;
    }

    /**
     * Scales down keeping the aspect ratio so both sides are at most maxSize.
     */
    public static Bitmap resizeBitmap(Bitmap src, int maxSize) {
        // The smaller ratio limits both sides. For example, 4000x3000 with maxSize 2048 gives
        // min(0.512, 0.683) = 0.512, which yields 2048x1536.
        float scale = Math.min((float) maxSize / src.getWidth(), (float) maxSize / src.getHeight());
        if (scale >= 1) {
            // Bitmaps already within the limit are returned as the same object, not a copy.
            return src;
        }
        return Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * scale), Math.round(src.getHeight() * scale), true);
    }
}
