/*
 * Runs a HandlerThread that, once its looper starts, sets up EGL on the default display with an
 * RGBA8888 GLES 2 config. It can share textures with a given context, and it makes a window
 * surface for the Surface current. All EGL objects live in fields written on that thread, so
 * setPresentationTime, swapBuffers and any GL work should be posted to its looper after start.
 * When the looper quits, run tears everything down on the same thread in reverse order of
 * creation.
 */
package api.natsuite.natrender;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

/**
 * A render thread whose EGL context is current on a window surface for the given Surface. Post GL
 * work to its looper; the EGL objects are released when the looper ends.
 */
public final class GLRenderContext extends HandlerThread {

    /**
     * The Android extension's attribute key asking for a config whose surfaces can be recorded; it
     * is only sent when recordable is true.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGLContext sharedContext;
    private final Surface surface;
    private final boolean recordable;
    /**
     * These start as the NO_ sentinels so that teardown can tell which setup steps succeeded.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public GLRenderContext (EGLContext sharedContext, Surface surface, boolean recordable) {
        super("NatRender Context Thread");
        this.sharedContext = sharedContext;
        this.surface = surface;
        this.recordable = recordable;
    }

    public void setPresentationTime (long timestamp) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, timestamp);
    }

    public void swapBuffers () {
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    @Override
    protected void onLooperPrepared () {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        // The major and minor versions are written into the one array, at indexes 0 and 1.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            logError("initialize the display");
            // Each failed step logs and returns, and the looper still runs with no current
            // context.
            return;
        }
        // When recordable is false, the recordable pair becomes EGL_NONE, 1. EGL stops reading the
        // list at the first EGL_NONE, so the recordable attribute is simply absent.
        final int[] configAttributes = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
            EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] configCount = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0) || configCount[0] == 0) {
            logError("choose a config");
            return;
        }
        final int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        // A null shared context means no sharing; otherwise textures made in sharedContext can be
        // used here.
        context = EGL14.eglCreateContext(display, configs[0], sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            logError("create a context");
            return;
        }
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[] { EGL14.EGL_NONE }, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            logError("create a window surface");
            return;
        }
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context))
            logError("make the context current");
    }

    @Override
    public void run () {
        // This blocks for the life of the looper, so the lines below run only after quit or
        // quitSafely.
        super.run();
        // The looper has ended: release the EGL objects on this thread
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE)
            EGL14.eglDestroySurface(display, eglSurface);
        if (context != null && context != EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
    }

    private static void logError (String step) {
        // eglGetError reports the latest error on the calling thread, so this has to be called
        // right after the failing EGL call.
        Log.e("NatSuite", "NatRender Error: GLRenderContext failed to " + step + " with EGL error: " + EGL14.eglGetError());
    }
}
