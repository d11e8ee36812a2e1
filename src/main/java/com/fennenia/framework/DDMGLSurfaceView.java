/*
 * A GLSurfaceView that asks for an OpenGL ES 2.0 context with 8-bit RGBA and no depth or stencil
 * buffer. It hands drawing, touch input, lifecycle events and app callbacks to the one DDMRenderer
 * built in its constructor.
 */
package com.fennenia.framework;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class DDMGLSurfaceView extends GLSurfaceView
{
    DDMRenderer   mRenderer;
    private boolean touchesEnabled = true;

    public DDMGLSurfaceView( Context context, DDMActivity a_ctrl )
    {
        super( context );
        setEGLContextClientVersion( 2 );
        setEGLConfigChooser( 8, 8, 8, 8, 0, 0 );
        mRenderer = new DDMRenderer( a_ctrl );
        setRenderer( mRenderer );
    }

    public void blockTouches()
    {
        touchesEnabled = false;
    }
    public void unblockTouches()
    {
        touchesEnabled = true;
    }

    public DDMRenderer Render()
    {
        return mRenderer;
    }

    /**
     * While touches are blocked, the event is still reported as handled, so it is swallowed rather
     * than passed on.
     */
    public boolean onTouchEvent( final MotionEvent a_event )
    {
        if( touchesEnabled )
        {
            return mRenderer.onTouchEvent( a_event );
        }
        return true;
    }

    public void OnExit()
    {
        mRenderer.OnExit();
    }

    public void OnBackKey()
    {
        mRenderer.OnBackKey();
    }

    /**
     * The one-argument form reports success.
     */
    public void DoCallBack( int a_callBackID )
    {
        mRenderer.DoCallBack( a_callBackID, true );
    }

    public void DoCallBack( int a_callBackID, boolean a_success )
    {
        mRenderer.DoCallBack( a_callBackID, a_success );
    }

    public void OnNetworkStatusChanged( boolean a_networkAvailable, final String a_networkType )
    {
        mRenderer.OnNetworkStatusChanged( a_networkAvailable, a_networkType );
    }

    /**
     * The renderer is told after the GL thread pauses.
     */
    public void onPause()
    {
        super.onPause();
        mRenderer.onPause();
    }

    /**
     * The renderer is told before the GL thread resumes.
     */
    public void onResume()
    {
        mRenderer.onResume();
        super.onResume();
    }
}
