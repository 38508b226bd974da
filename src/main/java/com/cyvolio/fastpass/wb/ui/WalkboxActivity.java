/*
 * Hosts one child activity at a time inside a body FrameLayout, driven by a row of five panel
 * buttons plus a main view that has no button. A panel click maps the view id to a string key in
 * switchPanelById, which calls switchView. switchView repaints the old and new panel icons, moves
 * the previous key into lastView, swaps the body for the child's decor view, and shows or hides
 * the shared popup panel. The current and last keys survive recreation through onSaveInstanceState
 * and onCreate, and onResume can jump to a view chosen by intent extras. The static instance and
 * popupPanel are only set in onCreate, so the static methods rely on it having run.
 */
package com.cyvolio.fastpass.wb.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.SettingActivity;
import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.util.DebugLog;

public class WalkboxActivity extends ActivityGroup implements View.OnClickListener
{
    /**
     * Holds the decor view of the single embedded child; switchView does nothing at all while this
     * is null.
     */
    private FrameLayout bodyContainer = null;
    /**
     * Shared through static accessors; showPopup and hidePopup dereference it directly, so they
     * need onCreate to have assigned it.
     */
    public static XLPopupView popupPanel;

    /**
     * Key of the embedded child, also used as its id in the LocalActivityManager: one of wb_main,
     * wb_explorer, wb_backup, wb_capture, wb_uploadlist or wb_settings.
     */
    private String currentView = "wb_main";
    /**
     * Key that was current before the latest switchView; restoreLastPanel navigates back to it.
     */
    private String lastView = "wb_main";

    private View fileExplorerPanel = null;
    private View photosBackupPanel = null;
    private View capturePanel = null;
    private View transportListPanel = null;
    private View settingPanel = null;

    private ImageView fileExplorerIcon = null;
    private ImageView photosBackupIcon = null;
    private ImageView captureIcon = null;
    private ImageView transportListIcon = null;
    private ImageView settingIcon = null;

    /**
     * Points at the most recently created host, assigned in onCreate.
     */
    private static WalkboxActivity instance = null;
    
    public static WalkboxActivity getInstance()
    {
    	return instance;
    }
    
    /**
     * Maps a panel view id to its key and child class, and skips the switch when that key is
     * already current so the child is not restarted and lastView is not overwritten; ids not
     * listed fall through and do nothing.
     */
    private void switchPanelById(int id) {
		switch (id) {
		case R.id.panel_file_explorer_view: {
			if (!currentView.equals("wb_explorer")) {
				switchView("wb_explorer", WBFileBrowserActivity.class, null);
			}
			break;
		}
		case R.id.panel_photos_backup_view: {
			if (!currentView.equals("wb_backup")) {
				switchView("wb_backup", WBPhotosBackupActivity.class, null);
			}
			break;
		}
		case R.id.panel_capture_view: {
			if (!currentView.equals("wb_capture")) {
				// Hides the popup first because switchView never shows it for the capture key, so
				// it stays hidden on that view.
				hidePopup();
				switchView("wb_capture", WBCaptureActivity.class, null);
			}
			break;
		}
		case R.id.panel_transport_list_view: {
			if (!currentView.equals("wb_uploadlist")) {
				switchView("wb_uploadlist", WBUploadListActivity.class, null);
			}
			break;
		}
		case R.id.panel_setting_view: {
			if (!currentView.equals("wb_settings")) {
				// Only the settings child gets an intent, carrying start_by_wb true; switchView
				// keeps these extras and sets SettingActivity as the target class.
				Intent i = new Intent();
				i.putExtra("start_by_wb", true);
				switchView("wb_settings", SettingActivity.class, i);
			}
			break;
		}
		// id used for the main view, which has no panel button
		case 11223344: {
			if (!currentView.equals("wb_main")) {
				switchView("wb_main", WBMainActivity.class, null);
			}
			break;
		}
		}
		
	}

    public static XLPopupView getPopupPanel()
    {
    	return popupPanel;
    }

    /**
     * Checks the current state so show and hide are only called on a real change.
     */
    public static void showPopup() {
		if (!popupPanel.isShowing())
			popupPanel.show();
	}

	public static void hidePopup() {
		if (popupPanel.isShowing())
			popupPanel.hide();
	}

    /**
     * Needs every panel and icon field to be non-null, which onCreate provides; an unrecognised
     * key selects no panel but still starts classType.
     */
    public final void switchView(final String key, final Class<?> classType, final Intent intent)
    {
        if (null != bodyContainer)
        {
            // do save the last view
            lastView = currentView;
            // Deselects the outgoing panel; wb_main has no panel, so nothing is repainted for it.
            if (currentView.equals("wb_explorer"))
            {
                fileExplorerPanel.setSelected(false);
                fileExplorerIcon.setImageResource(R.drawable.wb_panel_file_explorer_uns);
            } else if (currentView.equals("wb_backup"))
            {
                photosBackupPanel.setSelected(false);
                photosBackupIcon.setImageResource(R.drawable.wb_panel_photo_backup_uns);
            } else if (currentView.equals("wb_capture"))
            {
                capturePanel.setSelected(false);
                captureIcon.setImageResource(R.drawable.wb_panel_photo_capture_uns);
            } else if (currentView.equals("wb_uploadlist"))
            {
                transportListPanel.setSelected(false);
                transportListIcon.setImageResource(R.drawable.wb_panel_uploadlist_uns);
            } else if (currentView.equals("wb_settings"))
            {
                settingPanel.setSelected(false);
                settingIcon.setImageResource(R.drawable.wb_panel_setting_uns);
            }

            // Selects the incoming panel and swaps its icon to the selected drawable.
            if (key.equals("wb_explorer"))
            {
                fileExplorerPanel.setSelected(true);
                fileExplorerIcon.setImageResource(R.drawable.wb_panel_file_explorer_s);
            } else if (key.equals("wb_backup"))
            {
                photosBackupPanel.setSelected(true);
                photosBackupIcon.setImageResource(R.drawable.wb_panel_photo_backup_s);
            } else if (key.equals("wb_capture"))
            {
                capturePanel.setSelected(true);
                captureIcon.setImageResource(R.drawable.wb_panel_photo_capture_s);
            } else if (key.equals("wb_uploadlist"))
            {
                transportListPanel.setSelected(true);
                transportListIcon.setImageResource(R.drawable.wb_panel_uploadlist_s);
            } else if (key.equals("wb_settings"))
            {
                settingPanel.setSelected(true);
                settingIcon.setImageResource(R.drawable.wb_panel_setting_s);
            }
            currentView = key;
            // Clears the body so only the new child's view is shown.
            bodyContainer.removeAllViews();
            // With the same key as id and FLAG_ACTIVITY_SINGLE_TOP, the LocalActivityManager
            // reuses a child already started under that id and delivers the intent to it instead
            // of creating a second one.
            if (null != intent)
            {
                bodyContainer.addView(
                    getLocalActivityManager().startActivity(key, intent.setClass(this, classType).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    .getDecorView()
                );
            } else
            {
                bodyContainer.addView(
                    getLocalActivityManager().startActivity(key, new Intent(this, classType).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    .getDecorView()
                );
            }

            // Moves focus into the body so input goes to the newly shown child.
            bodyContainer.requestFocus();
            
            // Main hides the popup; every other key shows it except capture, which leaves it in
            // whatever state it had.
            if(key.equals("wb_main"))
            {
            	if(popupPanel.isShowing())
            			popupPanel.hide();
            }
            else
            {
            	if(!popupPanel.isShowing())
            	{
            		if(!key.equals("wb_capture"))
            			popupPanel.show();
            	}
            }
        }
    }

    /**
     * Sets both enabled and clickable, so disabled panels send no clicks to onClick and the
     * current view cannot change through them.
     */
    public final void setPanelsEnabled(boolean enabled)
    {
        fileExplorerPanel.setEnabled(enabled);
        photosBackupPanel.setEnabled(enabled);
        capturePanel.setEnabled(enabled);
        transportListPanel.setEnabled(enabled);
        settingPanel.setEnabled(enabled);

    	fileExplorerPanel.setClickable(enabled);
    	photosBackupPanel.setClickable(enabled);
    	capturePanel.setClickable(enabled);
    	transportListPanel.setClickable(enabled);
    	settingPanel.setClickable(enabled);
    }

    /**
     * Turns lastView back into a panel id and goes through switchPanelById; lastView of wb_main or
     * any unknown key gives the main id. After explorer then backup, lastView is wb_explorer, so a
     * call shows explorer and sets lastView to wb_backup, and repeated calls alternate between the
     * two.
     */
    public final void restoreLastPanel()
    {
        int panelId = 11223344;

        if (!lastView.equals("wb_main")) {
			if (lastView.equals("wb_backup")) {
				panelId = R.id.panel_photos_backup_view;
			} else if (lastView.equals("wb_capture")) {
				panelId = R.id.panel_capture_view;
			} else if (lastView.equals("wb_explorer")) {
				panelId = R.id.panel_file_explorer_view;
			} else if (lastView.equals("wb_settings")) {
				panelId = R.id.panel_setting_view;
			} else if (lastView.equals("wb_uploadlist")) {
				panelId = R.id.panel_transport_list_view;
			}
		}
        switchPanelById(panelId);
  
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is always consumed here after forwarding it to the current child, so the child
		// alone decides what back does and the default back handling never runs for the host.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			getCurrentActivity().dispatchKeyEvent(event);
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU){
			// Menu goes to the child first and falls back to default handling only if the child
			// does not consume it.
			if (getCurrentActivity().dispatchKeyEvent(event)) {
				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

    @Override
    public void onClick(View view)
    {
    	// Click listeners are set only on the five panels, so the id always matches one of their
    	// cases.
    	int viewId = view.getId();
    	switchPanelById(viewId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.walkbox_view);

        // Published before any switchView call, so children started below can already reach this
        // host through getInstance.
        instance = this;
        
        bodyContainer = (FrameLayout)findViewById(R.id.body);

        popupPanel = (XLPopupView)findViewById(R.id.wb_panel);

        fileExplorerPanel = findViewById(R.id.panel_file_explorer_view);
        photosBackupPanel = findViewById(R.id.panel_photos_backup_view);
        capturePanel = findViewById(R.id.panel_capture_view);
        transportListPanel = findViewById(R.id.panel_transport_list_view);
        settingPanel = findViewById(R.id.panel_setting_view);

        fileExplorerIcon = (ImageView)findViewById(R.id.panel_file_explorer_img);
        photosBackupIcon = (ImageView)findViewById(R.id.panel_photos_backup_img);
        captureIcon = (ImageView)findViewById(R.id.panel_capture_img);
        transportListIcon = (ImageView)findViewById(R.id.panel_transport_list_img);
        settingIcon = (ImageView)findViewById(R.id.panel_setting_img);

        fileExplorerPanel.setOnClickListener(this);
        photosBackupPanel.setOnClickListener(this);
        capturePanel.setOnClickListener(this);
        transportListPanel.setOnClickListener(this);
        settingPanel.setOnClickListener(this);

        // All icons start unselected; the first switchView below selects the matching one.
        fileExplorerIcon.setImageResource(R.drawable.wb_panel_file_explorer_uns);
        photosBackupIcon.setImageResource(R.drawable.wb_panel_photo_backup_uns);
        captureIcon.setImageResource(R.drawable.wb_panel_photo_capture_uns);
        transportListIcon.setImageResource(R.drawable.wb_panel_uploadlist_uns);
        settingIcon.setImageResource(R.drawable.wb_panel_setting_uns);

        // Key to show when there is no saved state.
        String strCurrentView = "wb_main";
        if (null != savedInstanceState)
        {
        	// Restored key of the view to show again.
        	strCurrentView=savedInstanceState.getString("cur_view");
        	// switchView moves currentView into lastView, restoring the saved last view
        	currentView = savedInstanceState.getString("last_view");
        }
        else
        {
        	// On a fresh start the first switchView records wb_main as lastView.
        	currentView = "wb_main";
        }
        
        // A missing saved last_view leaves currentView null, so the main view is shown instead of
        // the restored key.
        if(currentView == null || currentView.length()==0)
        {
        	switchView("wb_main", WBMainActivity.class, null);
        }
        else
        {
	        // Each restored key is restarted with its class and no extras; any other value falls
	        // back to main.
	        if (strCurrentView.equals("wb_main"))
	            switchView("wb_main", WBMainActivity.class, null);
	        else if (strCurrentView.equals("wb_backup"))
	            switchView("wb_backup", WBPhotosBackupActivity.class, null);
	        else if (strCurrentView.equals("wb_capture"))
	            switchView("wb_capture", WBCaptureActivity.class, null);
	        else if (strCurrentView.equals("wb_explorer"))
	            switchView("wb_explorer", WBFileBrowserActivity.class, null);
	        else if (strCurrentView.equals("wb_settings"))
	            switchView("wb_settings", SettingActivity.class, null);
	        else if (strCurrentView.equals("wb_uploadlist"))
	            switchView("wb_uploadlist", WBUploadListActivity.class, null);
	        else
	        	switchView("wb_main", WBMainActivity.class, null);
	        
        }
            
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	// Replaces the stored intent so onResume reads the extras of the newest one.
    	setIntent(intent);
    	
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
    	Intent intent = getIntent();
    	
    	// fromnotification is checked first, so it wins when both flags are true.
    	if(null != intent && null!= intent.getExtras())
    	{
    		if(intent.getExtras().getBoolean("fromnotification"))
    		{
    			switchView("wb_backup", WBPhotosBackupActivity.class, null);
    		}
    		else if(intent.getExtras().getBoolean("fromnowifinotification"))
    		{
    			switchView("wb_uploadlist", WBUploadListActivity.class, null);
    		}
    		
            // Logs both flags whether or not a switch happened.
            String strlog = "++waklboxactivity, is from notif:" +
                intent.getExtras().getBoolean("fromnotification") +
                 "is from no wifi" +
                 intent.getExtras().getBoolean("fromnowifinotification");
            
            DebugLog.log(strlog);
    	}
    	
    	// Clears the intent after reading it so later resumes do not repeat the switch; the null
    	// check above handles the cleared value.
    	setIntent(null);
    	
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where last_view is restored as currentView so that the first
        // switchView moves it into lastView.
        outState.putString("cur_view", currentView);
        outState.putString("last_view", lastView);
    }

}
