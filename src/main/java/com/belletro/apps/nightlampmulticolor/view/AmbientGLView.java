/*
 * Sets up an OpenGL ES 2.0 surface whose drawing is done by one AmbientGLRenderer, which is
 * created in either constructor and returned by getGLRenderer.
 */
package com.belletro.apps.nightlampmulticolor.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.belletro.apps.nightlampmulticolor.renderer.AmbientGLRenderer;

/**
 * A {@link GLSurfaceView} that can be used to display the ambient light effect.
 */
public class AmbientGLView extends GLSurfaceView {

    private final AmbientGLRenderer mRenderer;

    public AmbientGLView(Context context) {
        super(context);
        // GLSurfaceView requires context and config choices before setRenderer.
        setEGLContextClientVersion(2);
        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mRenderer = new AmbientGLRenderer();
        setRenderer(mRenderer);
    }

    public AmbientGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This constructor leaves the default EGL config chooser in place.
        setEGLContextClientVersion(2);
        mRenderer = new AmbientGLRenderer();
        setRenderer(mRenderer);
    }

    public AmbientGLRenderer getGLRenderer() {
        return mRenderer;
    }
}
