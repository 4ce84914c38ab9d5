/*
 * Decides whether the installed app is behind a store version saved in shared preferences and, if
 * so, posts an update event for the in-app or the keyboard card. It also opens the store listing
 * with a referrer that records where the click came from. checkForUpdate starts a
 * VersionCheckTask, whose constructor reads both versions and whose onPostExecute compares them on
 * the main thread. That result then chooses which card to notify and after what delay.
 */
package com.privolor.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.privolor.app.AppState;
import com.privolor.config.InAppKeys;
import com.privolor.config.InKeyboardKeys;
import com.privolor.navigation.ActionCallback;
import com.privolor.ui.ThemeActions;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;
import com.privolor.utils.TimeCooldown;

import java.util.concurrent.TimeUnit;

public class UpdateHelper {
	
	/**
	 * The constant's name is appended to the store referrer as utm_term.
	 */
	public enum ClickSource { UNKNOWN, update_label, update_dialog}
	
	
    public static class AppVersion
    {
    	String version;
    	int major;
    	int minor;
    	
    	/**
    	 * Null, empty, one-part or four-part names leave valid false and both numbers at 0. For
    	 * example, "1.4.2-debug" becomes 1.4.2 with major 1 and minor 4 and is valid.
    	 */
    	public AppVersion(String version)
    	{
    		this.version = version;    		
    		
    		if (!isNotEmpty(this.version))
    		{
    			return;
    		}
    		
    		this.version = this.version.replace("-debug", "");
    		
    		String[] arr = this.version.split("\\.");
    		
    		if (arr.length < 2 || arr.length > 3)
    		{
    			// Not in the x.y or x.y.z form, so the version stays invalid.
    		}
    		else
    		{     		
    			try
    			{    			
    				major = Integer.parseInt(arr[0]);
    				minor = Integer.parseInt(arr[1]);
    				if (arr.length == 3)
    				{
    					// The third part is parsed only to reject a non-numeric patch such as
    					// 1.4.x; its value is not kept.
    					Integer.parseInt(arr[2]);
    				}
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				return;
    			}
    			
    			valid = true;
    		}
    	}
    		    	
    	/**
    	 * Positive when the store's major is higher: an installed 1.x against a store 3.x gives 2.
    	 * An invalid store version gives 0.
    	 */
    	public int compareMajor(AppVersion storeVersion)
    	{
    		if (storeVersion.valid)
    		{
    		return storeVersion.major - major;   		
    		}
    		return 0;
    	}

    	public int compareMinor(AppVersion storeVersion)
    	{
    		if (storeVersion.valid)
    		{
    		return storeVersion.minor - minor;
    		}
    		return 0;
    	}
    	
    	private boolean valid;
    	
    	/**
    	 * True when the store is at least one major ahead, or else at least three minors ahead on
    	 * the same major. 1.2 against 2.0 or 1.5 is behind; 1.2 against 1.4, or 2.0 against 1.9,
    	 * is not.
    	 */
    	public boolean isBehindStore(AppVersion storeVersion)
    	{
    		// The local shadows the field and requires both versions to be valid, so an empty
    		// stored version never reports an update.
    		boolean valid = this.valid && storeVersion.valid;
    		
    		if (!valid)
    		{
    			return false;
    		}
    		
    		
    		int diff = compareMajor(storeVersion);
    		
    		if (diff >= 1) // 1.2 becomes 2.0
    		{
    			return true;
    		}
    		else
    		{
    			diff = compareMinor(storeVersion);

    			// The major check is needed because diff here only shows the store major is not
    			// higher; a lower store major with a larger minor must not count.
    			if (compareMajor(storeVersion) == 0 && diff >= 3)
    			{
    				return true;
    			}
    			else
    			{
    				return false;
    			}
    		}
    	}
    	    	
   	    
	    public boolean isNotEmpty(String aString) {
	        return !(aString == null || aString.isEmpty());
	    }
    }

    /**
     * The inner separators of the referrer are percent-encoded (%3D for =, %26 for &), so the
     * whole utm string travels as one referrer value, ending for example in
     * utm_term%3Dupdate_dialog.
     */
    public static void openStore(Context androidContext, ClickSource source)
    {
    	String packageName = androidContext.getPackageName();
        String url = ThemeActions.getPlayStoreUrl(androidContext) 
        		+ "&referrer=utm_source%3D" + packageName + "%26utm_medium%3Dupdate%26utm_term%3D" + source.name();
        
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        // Android requires NEW_TASK when an activity is started from a Context that is not an
        // Activity.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        androidContext.startActivity(goToMarket);                
    }

    public static void checkForUpdate(final Context androidContext, final boolean fromUpdateLabel) {

        final long startTime = System.currentTimeMillis();

        // A one-day cooldown of 86,400,000 ms, kept under the given name, that limits how often
        // the keyboard card is offered.
        final TimeCooldown updatePopUpInKeyboardCooldown = new TimeCooldown(androidContext,
                "cooldown_update_pop_up_in_keyboard", TimeUnit.DAYS.toMillis(1));

        new UpdateHelper.VersionCheckTask(androidContext, new FinishCallback<Boolean>() {
            @Override
            public void finish(Boolean data) {
                if (!data) {
                    return;
                }
                // A check started from the update label always notifies the in-app card.
                // Otherwise, the keyboard card is notified only while AppState's activityState is
                // not Resumed and the cooldown has expired.
                if (fromUpdateLabel)
                {
	            	long timePassed = System.currentTimeMillis() - startTime;
					long minimumTime = 1400; // show the popup no sooner than 1.4 sec after the check started

					// If the check finished after 300 ms, the post waits 1100 ms more; after 2000
					// ms, the negative 600 is clamped to 0 and the event is posted at once.
					long timeToWait = minimumTime - timePassed;

					if (timeToWait <= 0)
					{
						timeToWait = 0;
					}
					
	                // finish runs from onPostExecute on the main thread, so this Handler posts to
	                // the main looper.
	                new Handler().postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                        BusUtils.getBus().post(new UpdateCardView.UpdateEvent(InAppKeys.inApp, new ActionCallback() {
	                            @Override
	                            public void callback() {
	                            	UpdateHelper.openStore(androidContext, ClickSource.update_label);                                
	                            }
	                        }));
	                    }
	                }, timeToWait);
                }
                else if ((AppState.getInstance().activityState != AppState.ActivityState.Resumed) &&
                        updatePopUpInKeyboardCooldown.isCooldownExpired()) {

                    // The cooldown starts when the post is scheduled, not when the card appears.
                    updatePopUpInKeyboardCooldown.startDefaultCooldown();
                    long timePassed = System.currentTimeMillis() - startTime;
					long minimumTime = 1400; // show the popup no sooner than 1.4 sec after the check started

					long timeToWait = minimumTime - timePassed;

					if (timeToWait <= 0)
					{
						timeToWait = 0;
					}

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BusUtils.getBus().post(new UpdateCardView.UpdateEvent(InKeyboardKeys.inKeyboard, new ActionCallback() {
                                @Override
                                public void callback() {
                                	UpdateHelper.openStore(androidContext, ClickSource.update_dialog);                                
                                }
                            }));
                        }
                    }, timeToWait);
                }
            }
        }).execute();
    }
    
    /**
     * Reads both versions in its constructor on the calling thread. doInBackground does no work,
     * so onPostExecute only reports the comparison to the callback on the main thread.
     */
    public static class VersionCheckTask extends AsyncTask<Void, Void, Void>
    {
    	private AppVersion currentVersion = new AppVersion("");
    	private AppVersion storedVersion;

        FinishCallback<Boolean> callback;
        SharedPreferences prefs;
        
        public VersionCheckTask(Context context, FinishCallback<Boolean> onFinish)
        {
            prefs = context.getSharedPreferences("store_version", Context.MODE_PRIVATE);
            
            // A missing preference gives an empty, invalid version, so isBehindStore returns
            // false.
            storedVersion  = new AppVersion(prefs.getString("version_name", ""));
            
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // If the package lookup fails, the current version stays the invalid empty one and
                // no update is reported.
                currentVersion = new AppVersion(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
            callback = onFinish;
        }   
        
        @Override
        protected void onPostExecute(Void result) {
        	if (callback != null)
        	{
        		callback.finish(currentVersion.isBehindStore(storedVersion));
        	}
        }
        
		@Override
        protected Void doInBackground(Void... params) {
    	
        	return null;
        }
    }   
}
