package com.welsatix.lastknight;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.LinearLayout;

public class PermissionActivity extends Activity
{
	private LinearLayout layout;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		layout = new LinearLayout( this );
		layout.setOrientation( LinearLayout.VERTICAL );
		setContentView( layout );

		checkPermission();
	}

	/**
	 * From API 23 the game starts only after the permission dialog returns. Below that,
	 * permissions are granted at install and it starts at once.
	 */
	private void checkPermission()
	{
		// If the SDK version is less than 23, do not check if the permissions are granted
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			// Request the permissions
			ActivityCompat.requestPermissions( this, new String[]
			{
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, 100 );
		}
		else
		{
			// If the SDK version is less than 23, start the main activity
			startMainActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String permissions[], @NonNull int[] grantResults )
	{
		// Grant results are not checked, so the game starts even if every permission is denied.
		if( requestCode == 100 )
		{
			startMainActivity();
		}
	}

	private void startMainActivity()
	{
		Intent intent = new Intent( this, UnityPlayerActivity.class );

		startActivity( intent );
		// finish removes this screen, so Back from the game does not return to it.
		finish();
	}
}
