/*
 * Full-screen camera zoom screen. Holding plus or minus starts a Timer that every 100 ms calls
 * zoomView.zoomIn or zoomOut and shows the returned value as a percent; releasing the button
 * cancels it. Capture calls zoomView.takePicture and shows an ad on every third capture. Save
 * calls savePicture and always shows an ad. Back releases the camera and returns to
 * LaunchActivity. The static resetCaptureButton restores the capture icon through the static view
 * fields.
 */
package us.minefen.extrazoom;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Timer;
import java.util.TimerTask;

public class ZoomActivity extends Activity implements View.OnClickListener {
	
	private ZoomView zoomView;
	/**
	 * These are static so resetCaptureButton can reach them without an instance; they hold the
	 * views of the most recently created ZoomActivity.
	 */
	private static ImageView plusButton;
	private static ImageView minusButton;
	private static ImageView backButton;
	private static ImageView saveButton;
	private static ImageView captureButton;
	private SharedPreferences prefs;
	
	private TextView zoomLabel;
	/**
	 * Only one timer runs at a time; each new press cancels the previous one first.
	 */
	private Timer zoomTimer;
	private TimerTask zoomTask;
	/**
	 * Written on the UI thread and read by the timer thread on each tick.
	 */
	private boolean zooming = false;
	private boolean zoomingIn = true;
	/**
	 * Written on the timer thread and read by the label update posted to the UI thread.
	 */
	private int zoomPercent = 0;
	
	Interstitial interstitialAd;
	
	@Override
	public void onPause() {
	    super.onPause();
	    try{
	    	// Stops any zoom in progress; the exception from a null timer, before any button was
	    	// pressed, is ignored.
	    	zoomTimer.cancel();
	    }catch (Exception e) {}
	}
	
	@Override
	public void onBackPressed(){
		// Releases the camera before the activity goes away.
		if(zoomView != null){
			zoomView.releaseCamera();
		}
		super.onBackPressed();
	}
	
	
	private StartAppAd startAppAd = new StartAppAd(this);
	
	
	int captureCount = 0;
	/**
	 * Same ad choice as LaunchActivity.showAd: a loaded interstitial on API 14 and up, otherwise a
	 * StartApp ad with reloads.
	 */
	private void showAdAfterCapture(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(interstitialAd.isAdLoaded()){
				interstitialAd.showAd();
				interstitialAd.loadAd();
			}else{
				startAppAd.showAd();
				startAppAd.loadAd();
				interstitialAd.loadAd();
			}
		}else{
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window changes are made before setContentView below, as the window requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		StartAppSDK.init(this, LaunchActivity.startAppId, true);	
		setContentView(R.layout.activity_zoom);
		prefs = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			interstitialAd = new Interstitial(this, LaunchActivity.interstitialPlacementId);
			interstitialAd.loadAd();
			// A failed interstitial load shows a StartApp ad instead.
			interstitialAd.setOnAdErrorCallback(new OnAdError() {
				
				@Override
				public void adError(String error) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
			});
			
			
		}
		
		zoomView = (ZoomView) findViewById(R.id.zoom);
		plusButton = (ImageView) findViewById(R.id.imageView2);
		minusButton = (ImageView) findViewById(R.id.imageView1);
		
		backButton = (ImageView) findViewById(R.id.imageView3);
		saveButton = (ImageView) findViewById(R.id.imageView5);
		captureButton = (ImageView) findViewById(R.id.imageView4);
		
		zoomLabel = (TextView) findViewById(R.id.textView1);
		
		plusButton.setOnClickListener(this);
		minusButton.setOnClickListener(this);
		captureButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		
		
		// While held, zoom in repeatedly and show the current zoom level
		plusButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// A press switches to the pressed icon and starts repeated zooming in.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					plusButton.setImageResource(R.drawable.plusgreen2);	
					zooming = true;
					zoomingIn = true;
					try{
					
					// Stops the other button's timer, if it is still held.
					if(zoomTimer != null) zoomTimer.cancel();
					// A cancelled Timer cannot schedule again, so every press needs a new one.
					zoomTimer = new Timer();
					zoomTask = new TimerTask() {
						@Override
						public void run() {
							// A tick that starts after release sees zooming false and does
							// nothing.
							if(zooming && zoomView != null){
								if (zoomingIn){
									zoomPercent = zoomView.zoomIn();
								}else{
									zoomPercent = zoomView.zoomOut();
								}								
								// The TimerTask runs on the timer thread, so the label update is
								// posted to the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										zoomLabel.setText(zoomPercent + "%");
									}
								});
							}
						}
					};
					// The first call runs at once and then every 100 ms; holding for one second
					// gives about 11 zoom steps.
					zoomTimer.schedule(zoomTask, 0, 100);
					}catch (IllegalStateException e2) {}
					
				} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
					plusButton.setImageResource(R.drawable.plusgreen);	
					zooming = false;
					try{
						zoomTimer.cancel();
					}catch (Exception e2) {}
				}
				// All touches are consumed, so the view's own click handling never runs and
				// onClick is not reached for this button.
				return true;
			}

		});

		// While held, zoom out repeatedly and show the current zoom level
		minusButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Mirrors the plus button, with zoomingIn set to false so each tick zooms out.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					minusButton.setImageResource(R.drawable.minusred2);		
					zooming = true;
					zoomingIn = false;
					
					try{
					if(zoomTimer != null) zoomTimer.cancel();
					zoomTimer = new Timer();
					zoomTask = new TimerTask() {
						@Override
						public void run() {
							if(zooming && zoomView != null){
								if (zoomingIn){
									zoomPercent = zoomView.zoomIn();
								}else{
									zoomPercent = zoomView.zoomOut();
								}								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										zoomLabel.setText(zoomPercent + "%");
									}
								});
							}
						}
					};
					zoomTimer.schedule(zoomTask, 0, 100);
					}catch (IllegalStateException e2) {}
					
				} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
					minusButton.setImageResource(R.drawable.minusred);		
					zooming = false;
					try{
						zoomTimer.cancel();
					}catch (Exception e2) {}
				}
				// Consumes the touch just like the plus button does.
				return true;
			}
		});

	}
	
	
	
	@Override
	public void onClick(View v) {
		// Buttons are told apart by view ID; plus and minus never get here because their touch
		// listeners consume all events.
		if (v.getId() == captureButton.getId()) {
			zoomView.takePicture();
			// The pressed icon stays until resetCaptureButton restores it.
			captureButton.setImageResource(R.drawable.takephoto2);
			captureCount++;
			// Example: captures 3, 6 and 9 show an ad, and the others do not.
			if(captureCount % 3 == 0)
				showAdAfterCapture();

		}
		else if (v.getId() == backButton.getId()) {
			if(zoomView != null){
				zoomView.releaseCamera();
			}
			// Starts a fresh LaunchActivity and finishes this one, so this screen is not left on
			// the back stack.
			Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
	        startActivity(intent);
	        finish();
		} else if (v.getId() == saveButton.getId()) {
			zoomView.savePicture();
			showAdAfterCapture();
		}
		
	}
	
	/**
	 * Uses the captureButton set by the most recent onCreate; it is null before any ZoomActivity
	 * has been created.
	 */
	public static void resetCaptureButton(){
		captureButton.setImageResource(R.drawable.takephoto);
	}
	
}
