/*
 * Builds and shows a feedback dialog with title, hints and button labels taken from string
 * resources, then gives its window a white background. The caller's onDismiss runnable is called
 * from the submit callback and, on API 17 and up, from the dismiss listener. On those API levels
 * AppState.isReady is also true from show until dismissal.
 */
package com.privolor.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Window;

import com.privolor.FeedbackDialog;
import com.privolor.app.AppState;
import com.privolor.livewallpaperpro.R;

public class FeedbackDialogs {

	public static class DialogOptions {
	}
	
	public static void showFeedbackDialog(Activity context, int titleResId, String key, final Runnable onDismiss) {

		final FeedbackDialog dialog = new FeedbackDialog(context, titleResId, key);
		dialog.setTitle(context.getString(R.string.feedback_doorbell_title));
		dialog.setEmailHint(context.getString(R.string.feedback_doorbell_email_hint));
		dialog.setMessageHint(context.getString(R.string.feedback_doorbell_message_hint));
		dialog.setSendLabel(context.getString(R.string.feedback_doorbell_button_send));
		dialog.setCancelLabel(android.R.string.cancel);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Set before the dialog shows and cleared in the dismiss listener; below API 17
			// neither happens and the flag is left as it was.
			AppState.getInstance().isReady = true;

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					AppState.getInstance().isReady = false;

					if (onDismiss != null)
					{
						onDismiss.run();
					}				
				}
			});
		}

		dialog.setSubmitListener(new io.doorbell.android.callbacks.OnFeedbackSentCallback() {

            @Override
            public void handle(String message) {
                if (onDismiss != null)
				{
					onDismiss.run();
				}
            }
        });

		final AlertDialog d = dialog.show();
		// Any exception while getting or styling the window, such as a null window, is ignored,
		// and the dialog stays shown with its default background.
		try
		{
			Window w = d.getWindow();		
			w.setBackgroundDrawableResource(R.color.white);
		}
		catch (Exception e)
		{
			
		}
	}	
}
