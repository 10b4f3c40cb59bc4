package com.evtetec.hammer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.unity3d.player.UnityPlayer;

public class AlertDialogRunner implements Runnable
{
	// the Unity component and method which will be used to notify of user input
	private final String COMPONENT_OBJECT_NAME = "Platform Manager";
	/**
	 * Must match a method on the Unity object named above; it receives confirm or cancel as its
	 * argument.
	 */
	private final String MESSAGE_NAME = "OnNativeAlertDismissed";
	private final String CONFIRM_MESSAGE = "confirm";
	private final String CANCEL_MESSAGE = "cancel";
	
	// the activity to run the presentation
	private Context context = null;
	
	// the settings of the dialog 
	private String titleText = null;
	private String messageText = null;
	private String yesButtonText = null;
	private String noButtonText = null;
	
	/**
	 * The context must be an Activity: a dialog shown from an application context has no window to
	 * attach to.
	 */
	public AlertDialogRunner( Context context, String titleText, String messageText, String yesButtonText, String noButtonText )
	{
		this.context = context;
		this.titleText = titleText;
		this.messageText = messageText;
		this.yesButtonText = yesButtonText;
		this.noButtonText = noButtonText;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		AlertDialog dialog = null;
		Resources resources = context.getResources();
		if ( resources != null )
		{
			// Returns 0 when no DialogTheme style exists in this package; that id is used
			// unchecked.
			int styleId = resources.getIdentifier("DialogTheme", "style", context.getPackageName() );
			ContextThemeWrapper themedContext = new ContextThemeWrapper(context, styleId);
			dialog = new AlertDialog.Builder(themedContext).create();
		}
		else
		{
			dialog = new AlertDialog.Builder(context).create();
		}
		
		dialog.setTitle(this.titleText);
		dialog.setMessage(this.messageText);
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, yesButtonText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// send a Unity message notifying that the user responded with YES
				UnityPlayer.UnitySendMessage( COMPONENT_OBJECT_NAME, MESSAGE_NAME, CONFIRM_MESSAGE );
			}
		} );
		
		// this button is optional - so we check for a valid string
		if ( noButtonText != null && noButtonText.length() > 0 )
		{
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, noButtonText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// send a Unity message notifying that the user responded with No
					UnityPlayer.UnitySendMessage( COMPONENT_OBJECT_NAME, MESSAGE_NAME, CANCEL_MESSAGE);
				}
			} );
		}
		
		// Closing with back or an outside touch sends no Unity message, since no cancel listener
		// is set.
		dialog.show();
	}
}
