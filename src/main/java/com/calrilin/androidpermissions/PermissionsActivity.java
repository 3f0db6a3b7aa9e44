/*
 * Bridges Android runtime permission requests to a Unity game object. Each request gets an integer
 * id, and its permissions and later its results are kept in a static map. Completion is announced
 * by UnitySendMessage with the id as the argument, after which Unity reads the outcome through
 * isRequestReady, getGrantedResults and getRequestedPermissions. init must run first so messages
 * reach the right object. Nothing here registers the public onRequestPermissionsResult and
 * onActivityResult, so the host activity has to pass its callbacks in. Below Android M every
 * requested permission is reported granted without asking.
 */
package com.calrilin.androidpermissions;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;

public class PermissionsActivity
{
	private static final String MSG_PERMISSIONS_RESULT = "OnPermissionsResult";
	private static final String MSG_DIALOG_POSITIVE = "OnDialogPositive";
	private static final String MSG_DIALOG_NEGATIVE = "OnDialogNegative";

	/**
	 * Added to a settings dialog id to form the request code for startActivityForResult, so
	 * onActivityResult can recognise settings returns; id 3 becomes code 204, and codes below 201
	 * are ignored there.
	 */
	private static final int SETTINGS_RID_OFFSET = 201;

	/**
	 * Holds the permissions asked for under one id and, once answered, one state per permission (0
	 * granted, 1 denied, 2 blocked). results stays null while the answer is pending, which is what
	 * isRequestReady tests.
	 */
	private static class PermissionRequestContext
	{
		private static final int STATE_GRANTED = 0;
		private static final int STATE_DENY = 1;
		private static final int STATE_BLOCKED = 2;

		public String[] permissions;
		public int[]	results;

		public PermissionRequestContext(String[] permissions)
		{
			this.permissions = permissions;
			this.results = null;
		}
	}

	/**
	 * One counter serves permission requests and both dialogs, so ids never repeat within the
	 * process. requestPermissions and showSettingsDialog store a context in s_requests, and entries
	 * are never removed.
	 */
	private static int s_permissionsCounter = 0;
	private static HashMap<Integer,PermissionRequestContext> s_requests = new HashMap<Integer,PermissionRequestContext>();
	private static String m_GameObject = "";

	public static void init(String gameObjectName)
	{
		m_GameObject = gameObjectName;
	}

	/**
	 * Returns, in input order, 0 for each granted permission and 1 otherwise; unlike
	 * onRequestPermissionsResult it never reports 2.
	 */
	public static int[] checkPermissions(int hack, String[] permissions)
	{
		int[] ret = new int[permissions.length];

		// Before M, permissions are granted at install time, so every entry is 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int i = 0;
			for (String perm : permissions)
			{
				int permState = UnityPlayer.currentActivity.checkSelfPermission(perm);
				if (permState == PackageManager.PERMISSION_GRANTED)
				{
					ret[i] = 0;
				}
				else
				{
					ret[i] = 1;
				}
				++i;
			}
		}
		else
		{
			Arrays.fill(ret, 0);
		}

		return ret;
	}

	/**
	 * The request is registered before anything is shown so later lookups by id find it. Then it
	 * shows a rationale dialog whose OK button triggers the system prompt, asks directly when msg
	 * is null, or on older Android reports all granted at once. On that last path
	 * OnPermissionsResult is sent before the id is returned.
	 */
	public static int requestPermissions(String title, String msg, String[] permissions)
	{
		final int requestId = s_permissionsCounter++;
		s_requests.put(requestId, new PermissionRequestContext(permissions));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (msg != null)
			{
				showMessageDialog(requestId, title, msg);
			}
			else
			{
				requestPermissions(requestId);
			}
		}
		else
		{
			grantAllPermissions(requestId);
		}
		return requestId;
	}

	/**
	 * Takes an id from the shared counter but stores no context, so the id only tags the
	 * OnDialogPositive or OnDialogNegative message. setCancelable(false) keeps back and outside
	 * touches from closing it without a reply.
	 */
	public static int showRetryDialog(final String title, final String msg, final String positiveButton, final String negativeButton)
	{
		final int requestId = s_permissionsCounter++;
		// Dialogs are built on the UI thread, so the id is returned before the dialog appears.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(UnityPlayer.currentActivity);
				alert.setMessage(msg);
				alert.setTitle(title);
				alert.setCancelable(false);
				alert.setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						UnityPlayer.UnitySendMessage(m_GameObject, MSG_DIALOG_POSITIVE, String.valueOf(requestId));
					}
				});
				alert.setNegativeButton(negativeButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						UnityPlayer.UnitySendMessage(m_GameObject, MSG_DIALOG_NEGATIVE, String.valueOf(requestId));
					}
				});

				alert.show();
			}
		});

		return requestId;
	}

	/**
	 * The negative button sends OnDialogNegative at once. The positive button opens this app's
	 * system settings page, and OnDialogPositive arrives only when that screen returns through
	 * onActivityResult.
	 */
	public static int showSettingsDialog(final String title, final String msg, final String positiveButton, final String negativeButton)
	{
		final int requestId = s_permissionsCounter++;
		// Stored so that onActivityResult forwards the settings screen's return for this id.
		s_requests.put(requestId, new PermissionRequestContext(new String[0]));
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(UnityPlayer.currentActivity);
				alert.setMessage(msg);
				alert.setTitle(title);
				alert.setCancelable(false);
				alert.setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent i = new Intent();
						i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
						// Id 0 becomes request code 201, which onActivityResult maps back to 0.
						UnityPlayer.currentActivity.startActivityForResult(i, requestId + SETTINGS_RID_OFFSET);
					}
				});
				alert.setNegativeButton(negativeButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						UnityPlayer.UnitySendMessage(m_GameObject, MSG_DIALOG_NEGATIVE, String.valueOf(requestId));
					}
				});

				alert.show();
			}
		});

		return requestId;
	}

	/**
	 * The system prompt is requested only after OK is pressed, so the request stays pending until
	 * then.
	 */
	private static void showMessageDialog(final int requestId, final String title, final String msg)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(UnityPlayer.currentActivity);
				alert.setMessage(msg);
				alert.setTitle(title);
				alert.setCancelable(false);
				alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						requestPermissions(requestId);
					}
				});
				alert.show();
			}
		});
	}

	/**
	 * Clears earlier results so isRequestReady reports false until the new answer arrives. The id
	 * itself is the request code, so the answer returns through onRequestPermissionsResult with
	 * the same id. An id never registered fails with a NullPointerException.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void requestPermissions(int requestId)
	{
		PermissionRequestContext requestCtx = s_requests.get(requestId);
		requestCtx.results = null;
		UnityPlayer.currentActivity.requestPermissions(requestCtx.permissions, requestId);
	}

	/**
	 * Sends a built all-granted answer down the normal result path, so pre-M callers get the same
	 * message and array. The rationale check, which exists only from M, is never reached because
	 * every entry is granted.
	 */
	private static void grantAllPermissions(int requestId)
	{
		PermissionRequestContext requestCtx = s_requests.get(requestId);
		int[] results = new int[requestCtx.permissions.length];
		Arrays.fill(results, PermissionRequestContext.STATE_GRANTED);
		onRequestPermissionsResult(requestId, requestCtx.permissions, results);
	}

	/**
	 * Granted maps to 0. A denial for which the system would still show a rationale maps to 1,
	 * meaning a new prompt can appear. A denial with no rationale maps to 2, as after "don't ask
	 * again". The array is sized by the stored permissions, and entries beyond grantResults stay
	 * 1, so an empty grantResults reports every permission denied.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults)
	{
		PermissionRequestContext requestCtx = s_requests.get(requestId);
		int[] results = new int[requestCtx.permissions.length];
		Arrays.fill(results, PermissionRequestContext.STATE_DENY);
		for (int i = 0; i < grantResults.length; i++)
		{
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				results[i] = PermissionRequestContext.STATE_GRANTED;
			}
			else if (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissions[i]))
			{
				results[i] = PermissionRequestContext.STATE_DENY;
			}
			else
			{
				results[i] = PermissionRequestContext.STATE_BLOCKED;
			}
		}
		// Results are stored before the message is sent so that isRequestReady is already true
		// when Unity handles it.
		requestCtx.results = results;

		UnityPlayer.UnitySendMessage(m_GameObject, MSG_PERMISSIONS_RESULT, String.valueOf(requestId));
	}

	/**
	 * The result code and data are not read, so OnDialogPositive only means the settings screen
	 * returned. A code is forwarded only if its decoded id is in s_requests.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode >= SETTINGS_RID_OFFSET)
		{
			int permContextId = requestCode - SETTINGS_RID_OFFSET;
			if (s_requests.containsKey(permContextId))
			{
				UnityPlayer.UnitySendMessage(m_GameObject, MSG_DIALOG_POSITIVE, String.valueOf(permContextId));
			}
		}
	}

	/**
	 * Throws NullPointerException for an id not in s_requests, which includes every id from
	 * showRetryDialog.
	 */
	public static boolean isRequestReady(int requestCode)
	{
		return s_requests.get(requestCode).results != null;
	}

	/**
	 * Returns the stored array itself, or null while the request is pending.
	 */
	public static int[] getGrantedResults(int requestCode)
	{
		return isRequestReady(requestCode) ? s_requests.get(requestCode).results : null;
	}

	public static String[] getRequestedPermissions(int requestCode)
	{
		return s_requests.get(requestCode).permissions;
	}

}
