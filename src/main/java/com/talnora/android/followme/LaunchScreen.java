/*
 * Runs the app's launch sequence and hands off to the dashboard, the shell or the unlock screen.
 * onCreate fetches the push token and subscribes to channels, locks the orientation, and
 * deactivates a show whose last sync did not finish. In a shell build it may then refresh group
 * data before setupLaunchScreen runs. setupLaunchScreen either opens the shell when no show is
 * chosen, launches from cached data after an auto-sync check, or runs LaunchScreenSync.
 * LaunchScreenSync loads a splash bitmap and then chains the connectivity, storage, unlock and
 * app-update checks into a SyncEngine sync, which reports back through syncDone and the progress
 * methods. The main screen opens after both the sync and a minimum splash delay have finished,
 * coordinated through launchNewActivity, syncFinished and artificialDelayTimer.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.ShowManagement;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.Sync.SyncConveniences.SyncCheckCallback;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aagam2014.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LaunchScreen extends TimedDualPaneActivity implements SyncEngine.Delegate, SyncEngine.ProgressDelegate {

	/**
	 * Splash bitmap. LaunchScreenSync fills it on its background thread, onPostExecute displays
	 * it, and onStop clears it. It is static, so every instance of this activity shares it.
	 */
	static Bitmap scaledImage;
	/**
	 * Non-null while the minimum splash delay is still pending. syncDone launches only when this
	 * is null; otherwise it leaves the launch to the timer task, which nulls the field as soon as
	 * it fires.
	 */
	private Timer artificialDelayTimer;
	/**
	 * Set true by a successful syncDone and cleared by whichever path starts the main activity, so
	 * the later of syncDone and the timer finds it false and does not launch again.
	 */
	private boolean launchNewActivity;
	/**
	 * Reset in handleSync and set by syncDone on both success and failure. The timer task reads it
	 * to decide between launching and showing the progress bar.
	 */
	private boolean syncFinished;
	/**
	 * Read from the AlternateSyncLook feature in LaunchScreenSync.onPostExecute, before handleSync
	 * and the progress callbacks use it to choose between the "_alt" views and the standard views.
	 */
	private boolean alternateInterfaceEnabled = false;
	/**
	 * Holds the production, staging and custom-URL checkboxes at indexes 0, 1 and 2.
	 * verifyAbbreviation and saveServerUrl depend on this order.
	 */
	private CheckBox[] chkArray;
	/**
	 * Set when the user cancels the group update. onPostExecute then skips continueSetup, because
	 * the cancel button has already called it.
	 */
	private boolean cancelGroupUpdate = false;
    /**
     * Kept in a field so the cancel button in the group-update dialog can cancel the running task.
     */
    AsyncTask<Void, Void, Void> updateTask = null;

	/**
	 * Refreshed from SyncEngine on each handleSync.
	 */
	public static boolean isExhDevice;
	/**
	 * Shown only during the first sync of a shell build. It is dismissed through
	 * dismissLoadingDialog once progress starts, a check aborts, or the delay timer fires.
	 */
	ProgressDialog loadingDialog;
	
	/**
	 * Loaded from the force_sync flag in State_Prefs by setupLaunchScreen. It becomes a
	 * shellRefresh extra when the shell is opened and is then cleared.
	 */
	public static boolean shellRefreshRequested;

	/**
	 * Set to the current instance in onCreate. It is used as the context for dialogs and
	 * SyncEngine calls throughout, including from callbacks.
	 */
	static Context ctx;

	/**
	 * Returns the most recently created LaunchScreen, or null if onCreate has not yet run in this
	 * process.
	 */
	public static Context getContext() {
		return ctx;
	}

	/**
	 * Sync-completion callback from SyncEngine. A missing theme resource stops everything with a
	 * retry dialog. A shell build can be redirected back to the shell. Otherwise, a valid
	 * database, theme JSON and show record count as success and lead to the launch; anything else
	 * shows a connection error and purges the data.
	 */
	@Override
	public void syncDone() {
		

	    // Clearing launchNewActivity here stops the pending delay timer from launching while the
	    // retry dialog is on screen.
	    if (!SyncEngine.verifyThemeResources(ctx)) {
            launchNewActivity = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(SyncEngine.localizeString(ctx, "ERROR", "ERROR"));

            builder.setMessage("Failed to download theme resources");
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "RETRY", "RETRY"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Retry restarts this activity in a fresh task. force_sync makes runSync do a
                    // full sync, no_delay skips the splash timer in handleSync, and user_sync is
                    // passed on to the dashboard.
                    Intent i = new Intent(ctx, LaunchScreen.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("force_sync", true);
                    i.putExtra("no_delay", true);
                    i.putExtra("user_sync", true);
                    ctx.startActivity(i);
                }
            });
            builder.setNegativeButton(SyncEngine.localizeString(LaunchScreen.this, "CANCEL", "CANCEL"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int arg1) {
                    LaunchScreen.this.finish();
                }
            });

            // Not cancelable, so the user must choose either retry or cancel (which finishes the
            // activity).
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            return;
        }

		// In a shell build, the current show's fm_abbreviation is used as the key in SlugPrefs and
		// marked true, recording that this show has synced. An unset abbreviation yields the key
		// "".
		if (SyncEngine.slug(this) != null && SyncEngine.slug(this).length() > 0) {
			SharedPreferences settings = ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
			Editor prefsEdit = settings.edit();
			prefsEdit.putBoolean(ctx.getSharedPreferences("Prefs", MODE_PRIVATE).getString("fm_abbreviation", ""), true);
			prefsEdit.commit();
			
			// syncOpenMsaShell asks for a return to the shell after this sync. The flag is cleared
			// after use so the next sync proceeds normally; finish() only schedules the finish, so
			// the commit after it still runs.
			if (settings.getBoolean("syncOpenMsaShell", false)) {
				Intent shellIntent = new Intent(this, ShellFragmentActivity.class);
				shellIntent.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
				startActivity(shellIntent);
				
				finish();
				prefsEdit.putBoolean("syncOpenMsaShell", false);
				prefsEdit.commit();
				return;
			}
		}

		// Both flags are set before the validity check; the failure branch overwrites
		// launchNewActivity with false.
		launchNewActivity = true;
		syncFinished = true;
        MapRouter.reloadRoutes();

		// Success requires all three: a valid database, valid theme JSON and a show record. Any
		// one missing takes the connection-error branch.
		if (FMDatabase.isValidDatabase(this) && SyncEngine.hasValidThemeJson(this) && SyncEngine.getShowRecord(this) != null) {
		    // Track caches are reset because the sync may have replaced the database contents.
		    FMDatabaseConveniences.resetTrackCache();
		    ShowDatabase db = FMDatabase.getDatabase(this);
		    // After downloaded updates, the newest alert dated before now is saved as
		    // LatestAlertId. Alert dates are compared in seconds, so the current millisecond time
		    // is divided by 1000; for example, 1234567 ms becomes "1234".
		    if (SyncEngine.downloadedUpdates()) {
    		    try {
                    QueryResults q = db.rawQuery(
                            "SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1",
                            new String[] { Long.toString((new Date().getTime()/1000)) });
                    if (q.moveToFirst()) {
                        Editor p = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE)
                                .edit();
                        p.putString("LatestAlertId", q.getString(0));
                        p.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
		    }

			AdEngine.setEnabled(true);
			AdEngine.reload(this);

			// If the delay timer is still pending, launchNewActivity stays true so the timer task
			// does the launch when it fires.
			if (launchNewActivity && artificialDelayTimer == null) {
				launchNewActivity = false;
				launchMainActivity(false);
			} else {
				System.out.println("Sync finished, but timer appears to be alive");
			}
		} else {
            // On failure the error dialog is shown, bad data is purged, and syncFinished is set
            // with launchNewActivity false, so a later timer firing does not launch the main
            // activity.
            ConnectivityCheck.showConnectionError(
                LaunchScreen.this,
                SyncEngine.localizeString(
                             this,
                             "serverConnectionErrorTitle",
                             "Unable to connect to server"
                         ),
                SyncEngine.localizeString(
                             this,
                             "serverConnectionErrorBody",
                             "The app is unable to connect to our servers at this time, please try again in a few minutes."
                         ), true, true
            );

			SyncEngine.purgeBadData(ctx);
			syncFinished = true;
			launchNewActivity = false;
		}
	}

	/**
	 * Starts the main activity
	 * 
	 * @param startBgSync
	 *            Set to true if a background show data sync should be
	 *            started after switching to the main activity (e.g. for
	 *            push notification alerts)
	 */
	private void launchMainActivity(boolean startBgSync) {
		// The boot alarm is installed only if BootReceiver.installed is not already set. The
		// download and connectivity services are started on every launch, through their "if
		// needed" checks.
		if (!BootReceiver.installed) {
			BootReceiver.installAlarm(this);
		}

		DownloadsManager.startServiceIfNeeded(this);
		ConnectivityCheck.startServiceIfNeeded(this);

		// Location updates start on the UI thread only when the database has GPS places or the
		// location provider is server-supplied.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if ((FMDatabase.isValidDatabase(ctx) && FMDatabase.queryHasResults(ctx,
                        "SELECT serverId FROM places WHERE locationTechnology = 'gps'", null)) ||
                        MapsLocationProvider.getInstance(ctx).isLocationServerProvided()) {
					MapsLocationProvider.getInstance(ctx).startUpdatingLocation(true);
				}
			}
		});

		// A launch_uri extra takes precedence over the dashboard: the URI is handed to
		// FMUriLauncher and this activity finishes.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("launch_uri")) {
			Uri uri = Uri.parse(extras.getString("launch_uri"));
			FMUriLauncher.launchUri(ctx, uri);
			finish();
			return;
		}

		// With the screens feature off, no activity is started and the method just finishes.
		boolean screensEnabled = SyncEngine.isFeatureEnabled(this, "screens", true);
		if (screensEnabled) {
			Intent i = new Intent(this, ScreenRendererActivity.class);
			Uri d = getIntent().getData();
			if (d != null) {
				i.setData(d);
			}
			i.putExtra("name", "dashboard");
			if (extras != null && extras.containsKey("google.message_id")) {
			    
				if ("alert".equals(extras.getString("type", null))) {
				    
				    String alertId = extras.getString("alert_id");
				    String abbreviation = extras.getString("abbreviation");
				    if (alertId != null)
	                    i.putExtra("alerturl", "alert?alert=" + alertId);

				    if (abbreviation != null) {
                        // The prefix is applied only when an alert id produced an alerturl; an
                        // abbreviation on its own adds nothing.
                        if (i.hasExtra("alerturl")) {
                            String alertUrl = i.getStringExtra("alerturl");
                            i.putExtra("alerturl", abbreviation + "://" + alertUrl);
                        }
				    }
				    
                    startBgSync = true;
				}
			}

			if (extras != null && extras.containsKey("user_sync")) {
				i.putExtra("user_sync", true);
			}
			if (extras != null && extras.containsKey("show_uri")) {
                i.putExtra("show_uri", Uri.parse(extras.getString("show_uri")).toString());
            }
			// An explicit alerturl extra replaces any URL built from the push payload above.
			if (extras != null && extras.containsKey("alerturl")) {
                i.putExtra("alerturl", Uri.parse(extras.getString("alerturl")).toString());
            }

			// startBgSync from the caller or a push alert is passed on only when the
			// backgroundShowDataSync feature is enabled.
			boolean showDataSyncSupported = SyncEngine.isFeatureEnabled(this, "backgroundShowDataSync", true);

			if (startBgSync && showDataSyncSupported) {
					i.putExtra("startBgSync", showDataSyncSupported);
			}

			// A forced sync, such as the retry from syncDone, tells the dashboard to skip its
			// splash.
			i.putExtra("disableSplash", extras != null && extras.containsKey("force_sync"));
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}

		// Reached on every path except the launch_uri hand-off, which finishes by itself.
		finish();
	}

	/**
	 * Each time a managed dialog is prepared, the title is removed and the window is set to
	 * fullscreen.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ctx is assigned first because callbacks and the static getContext rely on it.
		ctx = this;
		logResumes = false;
		// The application context is captured for the token callback, which can complete after
		// this activity has finished.
		final Context appContext = ctx.getApplicationContext();

		// Fetches the FCM token asynchronously. On success the token is stored as the registration
		// id and the device subscribes to its topic channels. An IllegalStateException is reported
		// silently and startup continues.
		try {
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(@NonNull Task<String> task) {
							if (!task.isSuccessful()) {
								Log.w("FirebaseInstance", "getInstanceId failed", task.getException());
								return;
							}
							
							// Get the new FCM token
							if (task.isComplete()) {
								String newToken = task.getResult();
								
								if (appContext != null) {
									PushNotificationService.setRegistrationId(appContext, newToken);
									
	                                subscribeToAllChannels(appContext);
								}
							}
						}
					});
		} catch (IllegalStateException e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		// Locks the orientation to the current orientation family for the whole launch; onDestroy
		// restores the user orientation.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		disableSplashScreen();
		
        // BlackBerry devices get a boot-completed broadcast of the app's own action on each
        // launch.
        if (Device.isBlackBerry(this)) {
            Intent intent = new Intent();
            intent.setAction("com.talnora.android.followme.BB10_BOOT_COMPLETED");

            sendBroadcast(intent);
        }

		if (Theming.isPanesTablet(this)) {
			// Resize the left (main) activity container to match parent
			LinearLayout leftPane = findViewById(R.id.activity_content_wrapper);
			LinearLayout.LayoutParams lp = (leftPane.getLayoutParams() != null) ? (LinearLayout.LayoutParams) leftPane.getLayoutParams()
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		// The menu frame and the tablet secondary pane belong to the dual-pane parent layout and
		// are hidden before the launch layout is set.
		FrameLayout menuFrame = findViewById(R.id.menu_frame);
		menuFrame.setVisibility(View.GONE);

		if (Theming.isPanesTablet(this)) {
			findViewById(R.id.activity_secondary_content_wrapper).setVisibility(View.GONE);
		}

		setContentView(R.layout.launch_screen);
		
		// The action bar is hidden when the parent activity provides one.
		if (actionBar != null) {
	        actionBar.hide();
		}
		
		// Deactivate the current show if its last sync did not complete
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs",  Context.MODE_PRIVATE);
        // A show whose last sync did not complete is deactivated, but only in a shell build with
        // an abbreviation set. The flag is then cleared so this happens once.
        boolean syncIncomplete = prefs.getBoolean("sync_incomplete", false);
        if (syncIncomplete && SyncEngine.slug(this).length() != 0) {
            if (SyncEngine.abbreviation(LaunchScreen.this) != null && SyncEngine.abbreviation(LaunchScreen.this).length() > 0) {
                ShowManagement.deactivateShow(LaunchScreen.this);
                prefs.edit().putBoolean("sync_incomplete", false).commit();
            }
        }
	    
		// Back does not leave the launch screen; it cancels the running sync through cancelSync.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				cancelSync(null);
			}
		};


		getOnBackPressedDispatcher().addCallback(this, callback);


		if (SyncEngine.slug(this) != null && SyncEngine.slug(this).length() > 0) {
			// A forced sync skips updating the groups data
	        SharedPreferences p = getSharedPreferences("State_Prefs", Context.MODE_PRIVATE);
	        boolean forceSync = p.getBoolean("force_sync", false);

			// The group update is skipped when launch extras or the force_sync preference force a
			// sync, or when forceAfterDaysSinceOpen returns false. In that case, unless the
			// preference forces a sync, continueSetup runs only if checkForcedShow returns false.
			if ((extras != null && (extras.containsKey("force_sync") || extras.containsKey("google.message_id")))
				|| forceSync || !forceAfterDaysSinceOpen()) {
			    if (forceSync || !checkForcedShow()) {
			        continueSetup();
			    }

				return;
			}

			// Group data is refreshed only on a real connection, not a captive portal. Offline,
			// setup continues under the same forced-show rule as above.
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				@Override
				public void onConnectionDetermined(boolean connected, boolean isCaptive) {
					if (connected && !isCaptive) {
						updateGroupsData();
					} else if (!forceSync && !checkForcedShow()) {
					    continueSetup();
					}
				}
			});

		} else {
		    // A build without a slug goes straight to setup.
		    continueSetup();
		}
	}

	/**
	 * Refreshes shell group data behind a cancelable progress dialog, then continues setup unless
	 * the user cancelled or a forced show took over.
	 */
	private void updateGroupsData() {
	    updateTask = new AsyncTask<Void, Void, Void>() {
	        ProgressDialog progressDialog = null;
	        
	        @Override
	        public void onPreExecute() {
	            // Reset on every run so an earlier cancel does not suppress this run's
	            // continuation.
	            cancelGroupUpdate = false;
	            
	            runOnUiThread(new Runnable() {
	                @Override
                    public void run() {
	                    progressDialog = new ProgressDialog(LaunchScreen.this);
	                    progressDialog.setMessage(SyncEngine.localizeString(LaunchScreen.this, "Downloading Updates", "Downloading Updates"));

	                    progressDialog.setCancelable(false);
	                    progressDialog.setButton(
	                            DialogInterface.BUTTON_NEGATIVE, "Cancel",
	                            new DialogInterface.OnClickListener() {
	                                @Override
                                    public void onClick(DialogInterface dialog, int which) {
	                                    // Cancel continues setup at once. The flag stops
	                                    // onPostExecute from calling continueSetup a second time
	                                    // if the task had already finished its background work.
	                                    cancelGroupUpdate = true;
	                                    if (updateTask != null) {
                                            updateTask.cancel(true);
	                                    }
	                                    
	                                    dialog.dismiss();
	                                    continueSetup();
	                                }
	                            }
	                    );
	                    progressDialog.show();
	                    // The loading dialog, if one is showing, gives way to this progress
	                    // dialog.
	                    dismissLoadingDialog();
	                }
	            });
	        }
	        
	        @Override
            public Void doInBackground(Void... params) {
	            try {
                    // An update failure is only logged; the task still completes normally and
                    // setup continues.
                    ShellUtils.updateShellData(LaunchScreen.this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                } 
                
                return null;
            }
	        
	        @Override
	        public void onPostExecute(Void result) {
	            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
	            });
	            
	            // After a normal finish, continueSetup runs only when checkForcedShow returns
	            // false.
	            if (!cancelGroupUpdate && !checkForcedShow()) {
                    continueSetup();
	            }
	        }
	    };

	    updateTask.execute();
	}

	private void continueSetup() {
        // The ad refresh handler is reset before the launch flow starts again.
        ScreenRendererFragment.resetAdRefreshHandler();
        setupLaunchScreen();
	}

	/**
	 * Routes a shell build with no chosen show to the shell. Otherwise it either launches from
	 * cached data after an auto-sync check or runs LaunchScreenSync.
	 */
	protected void setupLaunchScreen() {
		Bundle extras = getIntent().getExtras();
		SharedPreferences p = getSharedPreferences("State_Prefs", Context.MODE_PRIVATE);
		shellRefreshRequested = p.getBoolean("force_sync", false);
		boolean isMSA = SyncEngine.slug(this).length() != 0;

		if (isMSA && (SyncEngine.abbreviation(this) == null || SyncEngine.abbreviation(this).length() == 0)) {
			// Multi-show app without a selected show: open the shell
			Intent shellIntent = new Intent(this, ShellFragmentActivity.class);

			// A shellRefresh extra overrides the preference value and clears
			// shellRefreshRequested; an abbreviation extra is passed on to the shell.
			if(extras != null) {
			    if (extras.containsKey("shellRefresh")) {
			        shellIntent.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
			        shellRefreshRequested = false;
			    }
			    
			    if (extras.containsKey("abbreviation")) {
			        shellIntent.putExtra("abbreviation", extras.getString("abbreviation"));
			    }
			}
			
            if (shellRefreshRequested) {
                shellIntent.putExtra("shellRefresh", true);
            }
            shellRefreshRequested = false;

            startActivity(shellIntent);

			finish();
		} else {
			// doSync is false unless the extras carry force_sync or google.message_id, or the
			// State_Prefs force_sync flag is set. For example, with no extras and the flag unset,
			// doSync is false.
			boolean forceSync = p.getBoolean("force_sync", false);
			boolean doSync = true;

			if (extras == null || (!extras.containsKey("force_sync") && !extras.containsKey("google.message_id"))) {
				if (!forceSync) {
					doSync = false;
				}
			}

			// The cached-data path needs a valid database, theme JSON and show record, and no
			// forced sync. Otherwise LaunchScreenSync runs with doSync.
			if (FMDatabase.isValidDatabase(ctx) && SyncEngine.hasValidThemeJson(ctx)
					&& SyncEngine.getShowRecord(ctx, false, false) != null && doSync == false) {
			    // Always false here, because this branch requires doSync to be false.
			    final boolean forceSyncFinal = doSync;

                SyncConveniences.performAutoSyncCheck(ctx, new SyncCheckCallback() {

                    @Override
                    public void onContinue() {
                        // On continue with background sync supported, the dashboard opens at once
                        // and syncs in the background; otherwise a foreground LaunchScreenSync
                        // runs.
                        boolean showDataSyncSupported = SyncEngine.isFeatureEnabled(ctx, "backgroundShowDataSync", true);
                        if (showDataSyncSupported) { 
                            String slug = SyncEngine.slug(ctx);
                            if (slug != null && slug.length() > 0) {
                                Log.d("LaunchScreen", "Syncing Shell Stats");
                                ShellUtils.syncStats(getApplicationContext(), null);
                            }

                            launchMainActivity(true);
                        } else {
                            (new LaunchScreenSync(forceSyncFinal)).execute();
                        }
                    }

                    @Override
                    public void onSkip() {
                        String slug = SyncEngine.slug(ctx);
                        if (slug != null && slug.length() > 0) {
                            Log.d("LaunchScreen", "Syncing Shell Stats");
                            ShellUtils.syncStats(getApplicationContext(), null);
                        }

                        ScreenConveniences.backgroundCache(ctx.getApplicationContext());
                        launchMainActivity(false);
                    }

                    // Abort leaves the activity as it is.
                    @Override
                    public void onAbort() { }
			    });

			} else {
				(new LaunchScreenSync(doSync)).execute();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The displayed bitmap and the static reference are both dropped when the screen is
		// hidden, so the bitmap can be reclaimed.
		ImageView iv = findViewById(R.id.image);
		iv.setImageBitmap(null);
		LaunchScreen.scaledImage = null;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    // Undoes the orientation lock set in onCreate.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Picks the splash bitmap in the background, then shows it, sets the status text and starts
	 * the chain of checks. forceSync decides whether sponsor graphics are considered.
	 */
	class LaunchScreenSync extends AsyncTask<Void, Void, Boolean> {
		JSONObject show;
		boolean forceSync;
		/**
		 * Target size for decoding the built-in launch drawable, computed in doInBackground.
		 */
		float bitmapWidth, bitmapHeight;

		public LaunchScreenSync(boolean forceSync) {
			this.forceSync = forceSync;
		}

		@Override
		public void onPreExecute() {
			// The navigation bar is hidden while the splash is showing.
			findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			SharedPreferences p = ShellUtils.getSharedPreferences(LaunchScreen.this, "Prefs",  Context.MODE_PRIVATE);
            // A cancelable loading dialog appears only for a shell build that has never synced,
            // which is recorded as having no last_sync_date.
            if (!p.contains("last_sync_date") && SyncEngine.slug(LaunchScreen.this) != null && SyncEngine.slug(LaunchScreen.this).length() > 0) {
                loadingDialog = new ProgressDialog(LaunchScreen.this);
                loadingDialog.setMessage(SyncEngine.localizeString(LaunchScreen.this, "Loading...", "Loading..."));
                loadingDialog.setCancelable(true);
                loadingDialog.show();
            }
		}

		@Override
		public Boolean doInBackground(Void... arg0) {
			show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);

			scaledImage = null;

			float screenWidth = getResources().getDisplayMetrics().widthPixels;
			float screenHeight = getResources().getDisplayMetrics().heightPixels;

			// The short side is sized to 1152 px on smaller screens; otherwise the height is fixed
			// at 2048. For example, 1080x1920 gives 1152 wide by 1152*1920/1080 = 2048 high, and
			// 1440x2560 gives 2048 high by 2048*1440/2560 = 1152 wide.
			if (Math.min(screenWidth, screenHeight) < 1152) {
				// Short side below 1152px: use a 1152px wide bitmap
				bitmapWidth = 1152;
				bitmapHeight = 1152 * (screenHeight / screenWidth);
			} else {
				bitmapHeight = 2048;
				bitmapWidth = 2048 * (screenWidth / screenHeight);

			}

			boolean sponsorGraphicLoaded = false;
			boolean hasMultipleSponsorGraphics = false;

			// Try the sponsor graphics
			if (forceSync && show != null) {
				// Rotating multiple sponsor graphics take precedence; the single legacy
				// sponsor_launch_url image is used only when there are none.
				hasMultipleSponsorGraphics = SponsorGraphics.hasMultipleSponsorLaunchGraphics(LaunchScreen.this);

				// Use legacy screen only when we don't have the new graphics
				if (!hasMultipleSponsorGraphics && hasLegacySponsorLaunch(LaunchScreen.this, true))
				{
		            try {
		                scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "sponsor", show.optJSONObject("graphics"), false);
		                // The sponsor URL is logged as a user action each time the legacy sponsor
		                // graphic is shown.
		                UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
		                sponsorGraphicLoaded = true;
		            }
		            catch (Exception e) {
		                e.printStackTrace();
		                FMApplication.handleSilentException(e);
		            }
		            catch (OutOfMemoryError o) {
		                o.printStackTrace();
		                FMApplication.handleSilentException(o);
		            }
				}
				else if (hasMultipleSponsorGraphics)
				{
                    try {
                        scaledImage = SponsorGraphics.loadNextSponsorBitmap(LaunchScreen.this);
                        // A null bitmap from the rotation counts as not loaded, so the fallbacks
                        // below still run.
                        sponsorGraphicLoaded = (scaledImage != null);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                    catch (OutOfMemoryError o) {
                        o.printStackTrace();
                        FMApplication.handleSilentException(o);
                    }
				}
			}

			// Try to load from APK if we couldn't load the sponsor graphic.
			// If we have a "branded" build of the app, we want the graphic to be loaded from APK.
			// If we have an un-branded shell version of the app, we need to load graphics locally from downloaded show data
			// as there will be no graphics in the APK at all!
            if (!sponsorGraphicLoaded
                    && (show == null
                            || show.optJSONObject("graphics") == null
                            || SyncEngine.slug(ctx) == null
                            || SyncEngine.slug(ctx).length() < 1)) {
                try {
                    // The launch image is taken from the APK when the show has no downloaded
                    // graphics or the build has no slug.
                    scaledImage = SyncEngine.initialLaunchImage(LaunchScreen.this, "launch");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
                catch (OutOfMemoryError o) {
                    o.printStackTrace();
                    FMApplication.handleSilentException(o);
                }
            }

            // Load the graphics from downloaded show data if we have it
			if (!sponsorGraphicLoaded && scaledImage == null && show != null && show.optJSONObject("graphics") != null) {
	            try {
	                scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "launch", show.optJSONObject("graphics"), false);
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	                FMApplication.handleSilentException(e);
	            }
	            catch (OutOfMemoryError o) {
	                o.printStackTrace();
	                FMApplication.handleSilentException(o);
                }
            }

            // fall back to the hardcoded graphics if we have nothing else
            if (!sponsorGraphicLoaded && scaledImage == null) {
                try {
                    scaledImage = Image.decodeSampledBitmapFromResource(getResources(), R.drawable.launch_screen, (int) bitmapWidth, (int) bitmapHeight);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
                catch (OutOfMemoryError o) {
                    o.printStackTrace();
                    FMApplication.handleSilentException(o);
                }
            }

			// Reports whether a sponsor graphic was loaded; scaledImage may still be null if every
			// source failed.
			return sponsorGraphicLoaded;
		}

		@Override
		public void onPostExecute(Boolean sponsorGraphicLoaded) {
			// The feature is read before any view lookup below or in handleSync, which all depend
			// on it.
			alternateInterfaceEnabled = SyncEngine.isFeatureEnabled(LaunchScreen.this, "AlternateSyncLook", false);
			Button cancelButton;
			if (alternateInterfaceEnabled) {
				cancelButton = findViewById(R.id.cancel_button_alt);
			} else {
				cancelButton = findViewById(R.id.cancel_button);
			}

			cancelButton.setText(SyncEngine.localizeString(LaunchScreen.this, "Cancel"));
			// The cancel text is white only when Device.apiLevelCheck passes for HONEYCOMB.
			if (Device.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB)) {
				cancelButton.setTextColor(Color.WHITE);
			}

			updateStatus(SyncEngine.localizeString(LaunchScreen.this, "Downloading Updates", "Downloading Updates"));

			ImageView iv = findViewById(R.id.image);
			// FIT_XY is used when the bitmap fits within the screen or is not square; CENTER is
			// used only for a square bitmap larger than the screen. For example, 1152x2048 on
			// 1080x1920 is not square and gets FIT_XY, while 2048x2048 gets CENTER and is shown
			// cropped at its own size.
			if (scaledImage != null && !scaledImage.isRecycled()) {
                int width = SyncEngine.getScreenWidth(ctx);
                int height = SyncEngine.getScreenHeight(ctx);
                int finalWidth= scaledImage.getWidth();
                int finalHeight = scaledImage.getHeight();
                if ((finalWidth <= width && finalHeight <= height) || finalWidth != finalHeight) {
                    iv.setScaleType( ImageView.ScaleType.FIT_XY);
                }
                else {
                    iv.setScaleType( ImageView.ScaleType.CENTER);
                }
                iv.setImageBitmap(scaledImage);
			}

			Bundle extras = getIntent().getExtras();
			// This local flag comes only from the intent extras and does not include the
			// State_Prefs force_sync flag.
			boolean forceSync = extras != null && (extras.containsKey("force_sync") || extras.containsKey("google.message_id"));

			SyncConveniences.performSyncConnectivityCheck(LaunchScreen.this, forceSync, new SyncCheckCallback() {
				@Override
				public void onContinue() {
					// With no abbreviation configured, the setup dialog is shown; otherwise the
					// storage check leads to initializeApp.
					if (SyncEngine.abbreviation(LaunchScreen.this) == null) {
					    showAbbreviationDialog();
					} else {
					    SyncConveniences.performDeviceStorageCheck(LaunchScreen.this, new StorageSpaceCheckCallback(), true);
					}
				}
				@Override
				public void onSkip() {
					dismissLoadingDialog();
					Intent i = new Intent(LaunchScreen.this, ScreenRendererActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("name", "dashboard");
					Bundle extras = getIntent().getExtras();
					if (extras != null && extras.containsKey("user_sync")) {
						i.putExtra("user_sync", true);
					}

					startActivity(i);
					finish();
				}
				@Override
				public void onAbort() {
					dismissLoadingDialog();
					finish();
				}
			});
		}
	}
	
	/**
	 * Both continue and skip proceed to initializeApp; only abort finishes the activity.
	 */
	class StorageSpaceCheckCallback implements SyncCheckCallback {
        @Override
        public void onContinue() {
            initializeApp();
        }
        
        @Override
        public void onSkip() {
            initializeApp();
        }
        
        @Override
        public void onAbort() {
            dismissLoadingDialog();
            finish();
        }
	}

    /**
     * Does nothing when no dialog is showing, so it can be called from any step. The field is
     * cleared only after an actual dismissal.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

	/**
	 * Sends shell stats, prepares the progress view, starts the minimum splash delay unless
	 * no_delay is set, and then starts the app-update check that leads to runSync.
	 */
	public void handleSync() {

		if (SyncEngine.slug(this) != null && SyncEngine.slug(this).length() > 0) {
			Log.d("LaunchScreen", "Syncing Shell Stats");
			ShellUtils.syncStats(getApplicationContext(), null);
		}
		Bundle extras = getIntent().getExtras();

		syncFinished = false;
		final LinearLayout progressView;

		if (alternateInterfaceEnabled) {
			progressView = findViewById(R.id.progress_view_alt);
		} else {
			progressView = findViewById(R.id.progress_view);
			// The background drawable applies only to the standard progress view.
			progressView.setBackgroundResource(R.drawable.progress_background);
		}

		if (alternateInterfaceEnabled) {
			// Posted so the root and progress heights are measured after layout. A value of 25 for
			// AlternateSyncHeightPercentage with a 2000 px root and a 200 px view gives a top
			// margin of (2000 - 200) * 0.25 = 450. Values outside 0 to 100 leave the layout
			// unchanged, and a missing value gives a margin of 0.
			progressView.post(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject features = SyncEngine.getShowRecord(LaunchScreen.this).optJSONObject("features");
						float percentageDown = (float) features.optDouble("AlternateSyncHeightPercentage", 0) / 100;

						if (percentageDown < 0 || percentageDown > 1)
							return;

						RelativeLayout rootLayout = findViewById(R.id.launch_screen_root_layout);

						int progressInParent = rootLayout.getHeight() - progressView.getHeight();
						RelativeLayout.LayoutParams progressViewLp = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
						progressViewLp.setMargins(0, (int) (progressInParent * percentageDown), 0, 0);

						progressView.setLayoutParams(progressViewLp);
					} catch (Exception e) {
						e.printStackTrace();
						FMApplication.handleSilentException(e);
					}
				}
			});
		}

		// Uses the same precedence as LaunchScreenSync: multiple sponsor graphics first, then the
		// legacy image, whose check also caches it.
		final boolean showMultiSponsorGraphics = SponsorGraphics.hasMultipleSponsorLaunchGraphics(this);
		final boolean showLegacyGraphic = !showMultiSponsorGraphics && hasLegacySponsorLaunch(this, true);

		// With multiple sponsor graphics, whether one is shown depends on
		// SponsorGraphics.shouldShowGraphic; otherwise it depends on the legacy image being
		// present.
		final boolean showSponsorGraphic = !showMultiSponsorGraphics ? showLegacyGraphic : SponsorGraphics.shouldShowGraphic(ctx, false);

		boolean showProgressBar = true;

		if (extras == null || !extras.containsKey("no_delay")) {
			float delaySeconds;

			// With the default of 1.5, a sponsor screen waits 1.5 * 2 = 3 s (3000 ms) and a plain
			// splash waits 1.5 s. Both durations come from the show's settings.
			if (showSponsorGraphic) {
				delaySeconds = SyncEngine.positiveFloatNamed(this, "sponsor_launch_duration", 1.5f) * 2;
			} else {
				delaySeconds = SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f);
			}

			artificialDelayTimer = new Timer();
			// TimerTask runs on a timer thread, not the UI thread, so view changes below go
			// through runOnUiThread. So does the launch, which then waits for a syncDone under way
			// to finish and sees launchNewActivity as that left it.
			artificialDelayTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Cleared first, so a syncDone arriving after this point launches directly
					// instead of waiting for the timer.
					artificialDelayTimer = null;

					// If the sync is already done, the timer does the launch. Otherwise the
					// progress bar is revealed, and the later syncDone will launch because the
					// timer is now null.
					if (syncFinished) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (launchNewActivity) {
									launchNewActivity = false;
									launchMainActivity(false);
									System.out.println("Launching main activity from timer");
								} else {
									System.out.println("Sync finished, but launchNewActivity is false");
								}
							}
						});
					} else {
						System.out.println("Displaying progress bar...");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							    progressView.setVisibility(View.VISIBLE);
								dismissLoadingDialog();
							}
						});
					}
				}
			}, (long) (delaySeconds * 1000));

			// The progress bar is shown once the delay has passed
			showProgressBar = false;
		}

		// Refreshed here so the exhibitor-device flag is current before this sync starts.
		isExhDevice = SyncEngine.isExhibitorDevice(LaunchScreen.this);
		appUpdateCheck();

		// INVISIBLE keeps the bar's layout space while it waits for the timer to reveal it.
		if (showProgressBar) {
		    progressView.setVisibility(View.VISIBLE);
		} else {
		    progressView.setVisibility(View.INVISIBLE);
		}
	}

	private void handleUnlock() {
		Intent intent = new Intent(LaunchScreen.this, UnlockActivity.class);
		// CLEAR_TOP, then finish, so the unlock screen replaces the launch flow.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void initializeApp() {
		// A locked show needs an unlock before syncing. A shell build keeps the flags in the
		// shell's Prefs; other builds use this activity's own preferences.
		if (SyncEngine.showLocked(this)) {
			SharedPreferences sp;

			if (SyncEngine.slug(this).length() > 0) {
				sp = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
			} else {
				sp = getPreferences(Context.MODE_PRIVATE);
			}
			// outOfPreview is recorded every time a locked show is opened.
			sp.edit().putBoolean("outOfPreview", true).commit();
			// Once "unlocked" is stored it persists, so the unlock screen appears only until an
			// intent carrying the unlocked extra has been seen.
			if (!sp.contains("unlocked")) {
				Bundle extras = getIntent().getExtras();
				if (extras != null && extras.containsKey("unlocked")) {
					sp.edit().putBoolean("unlocked", true).commit();
				} else {
					handleUnlock();
					return;
				}
			}
			handleSync();
		} else {
			handleSync();
		}
	}
	//Show Dialog showing abbreviation and other config options. (unlock code, urlscheme, rot, locked, production/staging/customUrl options)
    public void showAbbreviationDialog() {
        // The abbreviation dialog reuses the unlock layout: the username field takes the
        // abbreviation and the unlock_code field takes the slug. Every call inflates fresh views
        // and replaces chkArray.
        final View content = LayoutInflater.from(ctx).inflate(R.layout.abbr_dialog, null);
        TextView prompt = content.findViewById(android.R.id.text1);
        prompt.setText("Please enter which show abbreviation or group slug to use. (Leave blank for " + getString(R.string.default_show) + ")");
        final EditText etAbbr = content.findViewById(R.id.username);
        etAbbr.setHint("Show Abbreviation");
        // The transformation is removed so both fields show plain text as typed.
        etAbbr.setTransformationMethod(null);

        final EditText etSlug = content.findViewById(R.id.unlock_code);
        etSlug.setHint("Slug");
        etSlug.setTransformationMethod(null);

        final EditText etUrlScheme = content.findViewById(R.id.urlscheme);
        etUrlScheme.setVisibility(View.VISIBLE);
        etUrlScheme.setHint("Urlscheme (def: " + ctx.getString(R.string.fm_shortcode) + ")");

        content.findViewById(R.id.rotLayout).setVisibility(View.VISIBLE);
        final ToggleButton rotToggle = content.findViewById(R.id.toggleRot);
        rotToggle.setVisibility(View.VISIBLE);

        final ToggleButton tabletModeToggle = content.findViewById(R.id.toggleTabletMode);
        // The tablet-mode toggle appears only on tablets that allow multiple panes and starts from
        // the stored multiPane value; elsewhere it stays unchecked.
        if (Device.isTablet(this) && Theming.isMultiPaneAllowed(this)) {
        	content.findViewById(R.id.tabletLayout).setVisibility(View.VISIBLE);
        	SharedPreferences preferences = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			tabletModeToggle.setChecked(preferences.getBoolean("multiPane", false));
        }
        
        content.findViewById(R.id.lockedLayout).setVisibility(View.VISIBLE);
        final ToggleButton lockToggle = content.findViewById(R.id.toggleLocked);

        // If locked is checked, mark the show as locked and cache its lock configuration
        lockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The fields are read when the toggle changes, so the lock applies to whatever
                // abbreviation is typed at that moment.
                String abbreviation = etAbbr.getText().toString();
                String slug = etSlug.getText().toString();

                if (isChecked) {
                    if (slug.length() > 0) {
                        Toast.makeText(LaunchScreen.this, "An MSA cannot be locked", Toast.LENGTH_LONG).show();
                        lockToggle.setChecked(false);
                        return;
                    }

                    if (abbreviation.length() < 1) {
                        abbreviation = getString(R.string.default_show);
                        Toast.makeText(LaunchScreen.this, "No abbreviation specified, using default: " + abbreviation, Toast.LENGTH_LONG).show();
                    }

                    // The locked flag is stored in the Prefs of that specific abbreviation, and
                    // the lock data is downloaded in the background.
                    ShellUtils.getSharedPreferences(LaunchScreen.this, "Prefs", Context.MODE_PRIVATE, abbreviation).edit().putBoolean("locked", true).apply();

                    downloadLockdata(abbreviation);

                }
                else {
                    // Unchecking removes the flag for the abbreviation typed now, without
                    // substituting the default.
                    ShellUtils.getSharedPreferences(LaunchScreen.this, "Prefs", Context.MODE_PRIVATE, abbreviation).edit().remove("locked").apply();
                }
            }
        });

        // Every edit to either field overwrites the urlscheme field with the edited text,
        // underscores turned into hyphens; for example, "my_show" becomes "my-show".
        etAbbr.addTextChangedListener(new AbbreviationChangeListener(etUrlScheme));
        etSlug.addTextChangedListener(new AbbreviationChangeListener(etUrlScheme));

        content.findViewById(R.id.newStagingLayout).setVisibility(View.VISIBLE);
        chkArray = new CheckBox[3];
        CheckBox chkProduction = content.findViewById(R.id.chkProd);
        chkArray[0] = chkProduction;
        CheckBox chkStaging = content.findViewById(R.id.chkStaging);
        chkArray[1] = chkStaging;
        CheckBox chkCustomUrl = content.findViewById(R.id.chkCustom);
        chkArray[2] = chkCustomUrl;
        // The custom checkbox's id, used by the click listener to decide whether to show the URL
        // field.
        final int checkedIdCustomUrl = chkCustomUrl.getId();
        final EditText etCustomUrl = content.findViewById(R.id.etCustomUrl);
        etCustomUrl.setHint(getString(R.string.server_m_url_staging));

        // Makes the three checkboxes behave like radio buttons: the clicked one is checked and the
        // others cleared. The custom URL field is visible only while the custom box is checked.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int fieldId = v.getId();
                for (int i = 0; i < chkArray.length; i++) {
                    CheckBox field =  chkArray[i];
                    if (field.getId() == fieldId) {
                        field.setChecked(true);
                    } else {
                        field.setChecked(false);
                    }
                }

                if (fieldId == checkedIdCustomUrl) {
                    etCustomUrl.setVisibility(View.VISIBLE);
                } else {
                    etCustomUrl.setVisibility(View.GONE);
                }
            }
        };

        chkArray[0].setOnClickListener(onClickListener);
        chkArray[1].setOnClickListener(onClickListener);
        chkArray[2].setOnClickListener(onClickListener);

        new AlertDialog.Builder(ctx)
                .setTitle("Which Show? " + getString(R.string.app_name) + " V" + SyncEngine.getFMVersion(ctx))
                .setView(content)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Custom chosen with a blank URL reopens a fresh dialog, so the user must
                        // re-enter everything.
                        if (chkArray[2].isChecked() && etCustomUrl.getText().toString().trim().length() < 1) {
                                Toast.makeText(LaunchScreen.this, "Please Enter a custom url...", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                showAbbreviationDialog();
                        } else {
                            // The entries are verified only on a real connection; a captive portal
                            // or no connection just shows the matching error dialog.
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {

                                @Override
                                public void onConnectionDetermined(boolean connected, boolean isCaptive) {
                                    if (connected && !isCaptive) {
                                        verifyAbbreviation(dialog, etUrlScheme.getText(), etAbbr.getText(),
                                        		etSlug.getText(), etCustomUrl.getText(), rotToggle.isChecked(), tabletModeToggle.isChecked());
                                    } else if (isCaptive) {
                                        // On a captive network/portal the server cannot be reached
                                        ConnectivityCheck.showConnectionError(
                                            LaunchScreen.this,
                                            SyncEngine.localizeString(
                                                         LaunchScreen.this,
                                                         "onCapturedWifiTitle",
                                                         "Unable to connect to server"
                                                     ),
                                            SyncEngine.localizeString(
                                                         LaunchScreen.this,
                                                         "onCapturedWifiBody",
                                                         "You may be on a Wifi connection that requires login credentials or an acceptance of terms."
                                                     ),
                                            false, false
                                        );
                                    } else {
                                        ConnectivityCheck.showConnectionError(
                                            LaunchScreen.this,
                                            SyncEngine.localizeString(
                                                         LaunchScreen.this,
                                                         "noConnectionTitle",
                                                         "Unable to connect to the internet"
                                                     ),
                                            SyncEngine.localizeString(
                                                         LaunchScreen.this,
                                                         "noConnectionBody",
                                                         "Please check that you have either a Wifi connection or access to the cellular data network and try again."
                                                     ),
                                            false, false
                                        );
                                    }
                                }
                            });
                        }
                    }
                })
                .create().show();
    }

    /**
     * Fetches the lock configuration for the abbreviation in the background. On success it caches
     * the logo and confirms with a toast; a null result gets an error toast.
     */
    protected void downloadLockdata(final String abbr) {
        (new AsyncTask<Void, Void, JSONObject>() {
            // The application context is used for the toasts and caching, so they do not rely on
            // this activity still being open.
            Context ctx = getApplicationContext();

            @Override
            public JSONObject doInBackground(Void... params) {
                return UnlockActivity.downloadLockData(ctx, abbr);
            }

            @Override
            public void onPostExecute(JSONObject result) {
                if (result == null) {
                    Toast.makeText(ctx, "Invalid or missing lock configuration.", Toast.LENGTH_LONG).show();
                } else {
                    // Cache the logo
                    String logoUrl = result.optString("logo");

                    if (logoUrl != null)
                        ImageCaching.imageForURL(ctx, logoUrl, true);

                    Toast.makeText(ctx, "Lock configuration cached.", Toast.LENGTH_LONG).show();
                }
            }
        }).execute();
    }

    /**
     * Copies the watched field's text into the given field, with underscores replaced by hyphens.
     */
    private class AbbreviationChangeListener implements TextWatcher {

        EditText editText;
        public AbbreviationChangeListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();

            text = text.replaceAll("_", "-");

            // Writes to a different field than the one watched; the urlscheme field has no
            // watcher, so this does not trigger itself.
            editText.setText(text);
        }
    }

    /**
     * Validates the dialog entries and saves them to the shell Prefs. An abbreviation alone is
     * checked against the API, a slug alone against the groups URL, both together reopen the
     * dialog, and neither selects the default show.
     */
    protected void verifyAbbreviation(
    		final DialogInterface di,
    		final Editable urlScheme,
    		final Editable abbreviation, final Editable slug, final Editable customUrl,
            boolean isRot, boolean isTabletModeEnabled) {

		SharedPreferences prefs = ShellUtils.getShellSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();

        // An empty scheme becomes null and is not saved.
        final String scheme = urlScheme != null && urlScheme.length() > 0 ? urlScheme.toString() : null;
		String urlBase;
        // In dev mode with Production unchecked, the custom URL or the staging server string is used.
        if (SyncEngine.isDevMode(ctx) && !chkArray[0].isChecked()) {
        	// For example, in dev mode with staging checked this uses the staging server; with
        	// custom checked it uses the trimmed custom URL.
        	urlBase = chkArray[2].isChecked() ? customUrl.toString().trim() : ctx.getString(R.string.server_m_url_staging);
        } else {
        	urlBase = ctx.getString(R.string.server_m_url);
        }

		if (abbreviation.toString().length() > 0  && slug.toString().length() == 0) {
			// For example, abbreviation "demo" is checked with a GET to
			// "<base>/api/demo/data/currentVersion"; only HTTP 200 accepts it.
			new CheckAbbrevationTask(urlBase + "/api/" + abbreviation.toString() + "/data/currentVersion") {
				// The check's result arrives here on the UI thread, and only then are the show and
				// its server saved.
				@Override
				public void onPostExecute(Boolean isValidated) {
					try {
						if (isValidated) {
							saveServerUrl(prefsEditor, customUrl);
							prefsEditor.putBoolean("rot", isRot);
							// The abbreviation is saved with underscores turned into hyphens.
							prefsEditor.putString("fm_abbreviation", abbreviation.toString().replace("_", "-"));
							if (scheme != null) {
							    prefsEditor.putString("urlscheme", scheme);
					        }
							prefsEditor.commit();
							FMApplication.updateRollbarCustomData(LaunchScreen.this);
							// After saving, the storage check continues into initializeApp.
							SyncConveniences.performDeviceStorageCheck(LaunchScreen.this, new StorageSpaceCheckCallback(), true);
						} else {
							Toast.makeText(ctx, "Invalid abbreviation", Toast.LENGTH_SHORT).show();
							di.dismiss();
							showAbbreviationDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		} else if (slug.toString().length() > 0 && abbreviation.toString().length() == 0) {
			// A slug is checked with a GET to "<base>/groups/<slug>". When accepted, the settings
			// are saved and the shell opens in place of this activity.
			new CheckAbbrevationTask(urlBase + "/groups/" + slug.toString()) {
				@Override
				public void onPostExecute(Boolean isValidated) {
					try {
						if (isValidated) {
							saveServerUrl(prefsEditor, customUrl);
							prefsEditor.putString("fm_slug", slug.toString());
							prefsEditor.putBoolean("rot", isRot);
							if (scheme != null) {
								prefsEditor.putString("urlscheme", scheme);
							}
							prefsEditor.commit();

							Intent shellIntent = new Intent(LaunchScreen.this, ShellFragmentActivity.class);
							startActivity(shellIntent);

							finish();
						} else {
							Toast.makeText(ctx, "Invalid slug", Toast.LENGTH_SHORT).show();
							di.dismiss();
							showAbbreviationDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		} else if (slug.toString().length() > 0 && abbreviation.toString().length() > 0) {
			Toast.makeText(ctx, "Enter either an abbreviation or a slug.", Toast.LENGTH_SHORT).show();
			di.dismiss();
			showAbbreviationDialog();
		} else {
			// With both fields empty, the default show is saved without any server check.
			prefsEditor.putBoolean("rot", isRot);
			saveServerUrl(prefsEditor, customUrl);
			prefsEditor.putString("fm_abbreviation", getString(R.string.default_show));
			if (scheme != null) {
				prefsEditor.putString("urlscheme", scheme);
			}
			prefsEditor.commit();
			FMApplication.updateRollbarCustomData(this);
			SyncConveniences.performDeviceStorageCheck(this, new StorageSpaceCheckCallback(), true);
		}
		// multiPane is written immediately, before either server check finishes and whatever its
		// result.
		prefs.edit().putBoolean("multiPane", isTabletModeEnabled).commit();
	}

	/**
	 * Saves the server choice in checkbox order. Production clears staging, staging sets it, and
	 * custom sets it and also stores the trimmed URL. With none checked, nothing is written.
	 */
	private void saveServerUrl(Editor prefsEditor, Editable customUrl) {
		if (chkArray[0].isChecked()) {
			prefsEditor.putBoolean("staging", false);
		} else if (chkArray[1].isChecked()) {
			prefsEditor.putBoolean("staging", true);
		} else if (chkArray[2].isChecked()) {
			prefsEditor.putBoolean("staging", true);
			prefsEditor.putString("customStagingAPIUrl", customUrl.toString().trim());
		}
	}

	@Override
	public void initDialog() {
		dismissLoadingDialog();
	}

	@Override
	public void updateStatus(String message) {
		if (alternateInterfaceEnabled) {
			TextView tv = findViewById(R.id.status_text_view_alt);
			tv.setText(message);

			// When the alternate status wraps and is longer than 4 characters, it is cut to the
			// first line minus 3 characters plus "...". For example, a first line ending at index
			// 30 gives the first 27 characters followed by "...".
			if (tv.getLineCount() > 1 && message.length() > 4) {
				tv.setText(message.substring(0, tv.getLayout().getLineEnd(0) - 3) + "...");
			}
		} else {
			TextView tv = findViewById(R.id.status_text_view);
			tv.setText(message);
		}
	}

	@Override
	public void setMaxProgress(int maxProgress) {
		ProgressBar progress;
		if (alternateInterfaceEnabled) {
			progress = findViewById(R.id.progress_alt);
		} else {
			progress = findViewById(R.id.progress);
		}
		progress.setMax(maxProgress);
	}

	@Override
	public void setCurrentProgress(int progress) {
		// The first progress report also hides the loading dialog.
		dismissLoadingDialog();
		ProgressBar progressBar;
		if (alternateInterfaceEnabled) {
			progressBar = findViewById(R.id.progress_alt);
		} else {
			progressBar = findViewById(R.id.progress);
		}
		progressBar.setProgress(progress);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Probes a URL with a GET. Only HTTP 200 counts as valid; any other status or any exception
	 * gives false. Callers override onPostExecute to act on the result.
	 */
	private class CheckAbbrevationTask extends AsyncTask<Void, Void, Boolean> {
		String url;

		public CheckAbbrevationTask(String url) {
			this.url = url;
		}

		@Override
		public Boolean doInBackground(Void... arg0) {
			try {
				URL url = new URL(this.url);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				int responseStatus = urlConnection.getResponseCode();
				urlConnection.disconnect();
				if (responseStatus == HttpURLConnection.HTTP_OK) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
	}

    /**
     * Returns true when the show record has a sponsor_launch_url. With cache set, an image not yet
     * cached is queued for caching. An image already cached is loaded only to check that it exists
     * and is then recycled.
     */
    public static boolean hasLegacySponsorLaunch(Context ctx, boolean cache) {
        JSONObject show = SyncEngine.getShowRecord(ctx, false, false);

        if (show != null && show.has("sponsor_launch_url")) {
            if (cache) {
                Bitmap b = ImageCaching.imageForURL(ctx, show.optString("sponsor_launch_url"), false);
                if (b == null) {
                    ImageCaching.cacheURL(ctx, show.optString("sponsor_launch_url"), null);
                }
                else {
                    b.recycle();
                }
            }

            return true;
        } else {
            return false;
        }
    }

	/**
	 * Sets the shared SyncEngine.cancelled flag and shows "Cancelling...". The back-press callback
	 * calls it with a null view.
	 */
	public void cancelSync(View view) {
		SyncEngine.cancelled = true;
		updateStatus(SyncEngine.localizeString(this, "Cancelling..."));
	}

	/**
	 * A set shell_update_check flag means the shell has just requested a sync: the flag is
	 * consumed and an initial shell sync runs without the app-update check. Otherwise the update
	 * check runs, and continue or skip both start the normal sync.
	 */
	public void appUpdateCheck() {
        final SharedPreferences settings = ShellUtils.getAppPreferences(this, "global_flags",Context.MODE_PRIVATE);
        final boolean shellForceSynced = settings.getBoolean("shell_update_check", false);

        if (!shellForceSynced) {
    		SyncConveniences.performAppUpdateCheck(this, new SyncCheckCallback() {

    			@Override
    			public void onContinue() {
    	            runSync(false);
    			}

    			@Override
    			public void onSkip() {
    			    runSync(false);
    			}

    			@Override
    			public void onAbort() {
    				dismissLoadingDialog();
    				finish();
    			}
    		}, true);
        } else {
            settings.edit().putBoolean("shell_update_check", false).commit();
            runSync(true);
        }
	}

    /**
     * Registers this activity for progress callbacks and consumes the State_Prefs force_sync flag
     * so it forces only one sync. A full sync runs when the extras, a push, that flag or the GCM
     * prefs' forceSync demand it; otherwise autosync runs.
     */
    private void runSync(final boolean initialShellSync) {

        Bundle extras = getIntent().getExtras();

        // Unlike State_Prefs force_sync, the GCM forceSync flag is only read here and is not
        // cleared.
        SharedPreferences prefs = ShellUtils.getSharedPreferences(LaunchScreen.this, "GCM", MODE_PRIVATE);

        SyncEngine.setProgressDelegate(this, this);
        SharedPreferences p = LaunchScreen.this.getSharedPreferences("State_Prefs", Context.MODE_PRIVATE);
        boolean forceSync = p.getBoolean("force_sync", false);
        p.edit().remove("force_sync").apply();

        boolean hasMessageId = (extras != null && extras.containsKey("google.message_id"));
        // forceFullDownload comes from the intent extras and defaults to false when the extras are
        // absent.
        boolean forceFullDownload = extras != null && extras.getBoolean("forceFullDownload");

        if ((extras != null && extras.containsKey("force_sync")) || hasMessageId || forceSync || prefs.getBoolean("forceSync", false)) {
            SyncEngine.sync(LaunchScreen.this, this, false, initialShellSync, forceFullDownload);
        } else {
            SyncEngine.autosync(this, this, false, initialShellSync, forceFullDownload);
        }
   }
	
	private void subscribeToAllChannels(Context appContext) {
	    // All subscriptions require Google Play Services. Channel names replace hyphens with
	    // underscores; for example, slug "my-group" subscribes to "my_group".
	    if (PushNotificationService.hasGooglePlayServices(appContext)) {
	        // Subscribe to the platform channel
            PushNotificationService.subscribe("android");

	        /*
	         * In the shell, subscribe to the slug's channel and to the channel
	         * of every installed show; otherwise subscribe to the show's channel.
	         * Channel names use underscores in place of hyphens.
	         */
	        String slug = SyncEngine.slug(appContext);
	        if (slug != null && slug.length() > 0) {
	        	PushNotificationService.subscribe(slug.replace("-", "_"));
	            for (FMShow show : ShellUtils.getAllShows(appContext)) {
	                if (ShellUtils.isShowInstalled(appContext, show)) {
	                    PushNotificationService.subscribe(show.abbreviation.replace("-", "_"));
	                }
	            }
	        } else {
	            String abbreviation = SyncEngine.abbreviation(LaunchScreen.this);
	            if (abbreviation != null && abbreviation.length() > 0) {
	    		    PushNotificationService.subscribe(abbreviation.replace("-", "_"));
	            }
	        }
	    }
	}
}
