package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which is not rebuilt here. It draws nothing and
 * logs under the tag "Unity" what the activity hands it, so a run shows every message the app
 * sends to the game.
 */
public class UnityPlayer extends FrameLayout
{
	private static final String TAG = "Unity";
	private boolean m_activated;

	public UnityPlayer( Context context )
	{
		super( context );
		Log.i( TAG, "UnityPlayer " + context.getClass().getName() );
	}

	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		Log.i( TAG, "UnitySendMessage " + gameObject + " " + method + " " + message );
	}

	public void quit()
	{
		m_activated = false;
		Log.i( TAG, "quit" );
	}

	public void pause()
	{
		m_activated = false;
		Log.i( TAG, "pause" );
	}

	public void resume()
	{
		m_activated = true;
		Log.i( TAG, "resume" );
	}

	public boolean isActivated()
	{
		return m_activated;
	}

	public void configurationChanged( Configuration newConfig )
	{
		Log.i( TAG, "configurationChanged " + newConfig );
	}

	public void windowFocusChanged( boolean hasFocus )
	{
		Log.i( TAG, "windowFocusChanged " + hasFocus );
	}

	public boolean injectEvent( InputEvent event )
	{
		Log.i( TAG, "injectEvent " + event );
		return true;
	}
}
