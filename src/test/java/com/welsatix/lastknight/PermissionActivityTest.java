/*
 * Checks the launcher's permission step. It requests the three permissions with request code 100,
 * and even when all are denied it starts the game activity and finishes.
 */
package com.welsatix.lastknight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest
{
	@Test
	public void launcherAsksForPermissionsThenOpensTheGameAndCloses() throws Exception
	{
		PermissionActivity activity = LaunchApp.launch();
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		assertEquals( 100, request.requestCode );
		assertArrayEquals( LaunchApp.PERMISSIONS, request.requestedPermissions );
		// With earlier starts cleared, the next started activity read is the one the permission
		// answer started.
		shadowOf( activity ).clearNextStartedActivities();

		// Denied permissions open the game too.
		activity.onRequestPermissionsResult( 100, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED } );
		// The component class name shows which activity the answer opened.
		Intent next = shadowOf( activity ).getNextStartedActivity();
		assertEquals( UnityPlayerActivity.class.getName(), next.getComponent().getClassName() );
		assertTrue( activity.isFinishing() );
	}
}
