/*
 * Launch screen that also acts as the app's ad and promotion hub. Each creation advances a launch
 * counter in shared preferences and, by that counter modulo 3, shows a promo dialog, a rating
 * dialog or an interstitial ad. It shows a strip of app icons linking to store pages, which a
 * background thread scrolls back and forth until onDestroy interrupts it. While resumed it holds
 * the camera to fill two spinners with supported color effects and white balances, saving each
 * choice in preferences. The camera is released in onPause and before ZoomActivity starts. When a
 * store or share intent fails, showAd is the common fallback.
 */
package us.minefen.extrazoom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class LaunchActivity extends Activity {

	/**
	 * Both spinners are filled in onResume from the opened camera's parameters and hidden when the
	 * camera gives no values.
	 */
	private Spinner effectSpinner;
	private Spinner whiteBalanceSpinner;
	
	private LinearLayout zoomButton;
	private LinearLayout shareButton;
	/**
	 * Opened in onResume and set back to null whenever it is released, so null means the camera is
	 * not held.
	 */
	private Camera camera;
	/**
	 * Private preferences file named after the package; it holds the launch counter "aa" and the
	 * saved "effects" and "balance" choices.
	 */
	private SharedPreferences prefs;
	/**
	 * Lets anonymous listeners reach the activity, since inside them this refers to the listener.
	 */
	private Context context = this;
	
	/**
	 * Read statically by ZoomActivity as well, so both screens initialise the SDK with the same
	 * ID.
	 */
	public static String startAppId = "YOUR_STARTAPP_APP_ID";
	
	public static String interstitialPlacementId = "YOUR_APPNEXT_PLACEMENT_ID";
	/**
	 * Only created on API 14 and up; below that it stays null, and showAd never touches it there.
	 */
	Interstitial interstitialAd;
	/**
	 * AdInfoTask reads the first space-separated token of this text and takes the part after "="
	 * as a package name.
	 */
	String adInfoUrl = "http://bit.ly/1RxvH01";
	String adImageUrl = "http://bit.ly/1mut02z";
	
	/**
	 * Used as the "pub:" term in store searches.
	 */
	public static String publisherName = "MineFen";
	
	/**
	 * Parallel to packageNames: icon i opens the store page of package i, so both arrays must keep
	 * the same order and length (14 each).
	 */
	private static int[] adIconResIds = {
		R.drawable.brokenscreen,
		R.drawable.booster,
		R.drawable.mosquitorepellent,
		R.drawable.dogwhistle,
		R.drawable.voicechanger,
		R.drawable.transparent,
		R.drawable.thermometer,
		R.drawable.cigarette,
		R.drawable.xray,
		R.drawable.beer,
		R.drawable.spycam,
		R.drawable.fakecall,
		R.drawable.fakemoney,
		R.drawable.ghostdetector
	};
	
	private static String[] packageNames = {
		"us.minefen.broken.screen.damaged",
		"us.minefen.sound.booster",
		"us.mosquitorepellent.minefen",
		"us.dogwhistle.minefen",
		"us.voicechanger.minefen",
		"us.minefen.transparent.screen",
		"us.minefen.thermometer",
		"com.virtual.cigarette.smoking.tobacco.minefen",
		"com.sexy.roentgen.xray.prank.free",
		"com.virtual.beer.drink.alcohol.minefen",
		"us.minefen.spy.camera.transparent.preview",
		"us.fake.phone.call.incoming.minefen",
		"us.fake.money.detector.free.minefen",
		"us.minefen.detector.ghost.radar"
	};
	
	/**
	 * Starts at -1, which getScrollX never returns, so the first tick always counts as movement.
	 */
	int lastScrollX = -1;
	/**
	 * Flipped whenever a tick leaves the scroll position unchanged, meaning the strip hit an end.
	 */
	boolean scrollingRight = true;
	
	HorizontalScrollView adScroll;
	LinearLayout adLayout;
	Thread scrollThread;
	
	
	/**
	 * Skipped while finishing, since a dialog cannot be shown over a closing activity. Each store
	 * intent falls back to showAd if startActivity throws, for example when no store app can
	 * handle the market URI.
	 */
	private void showRatingDialog(){
		if (!isFinishing()) {
	        //show dialog

	        new AlertDialog.Builder(context)

        		.setTitle("Request")
                .setMessage("Can you rate this app or download more cool apps?")
                .setPositiveButton("RATE", new DialogInterface.OnClickListener() {
                    
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//open the store page to rate
						try {
						    Intent intent = new Intent(Intent.ACTION_VIEW);
						    // Opens this app's own store listing.
						    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
						    startActivity(intent);
						} catch (Exception e) {
							showAd();
						}
					    
					}
        		
                })
                .setNeutralButton("not now", new DialogInterface.OnClickListener() {
       
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Declining the rating still costs the user an ad.
                    	showAd();
                    }
                })
                .setNegativeButton("MORE APPS", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //show more apps by
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Lists every app by the publisher in publisherName.
                            intent.setData(Uri.parse("market://search?q=pub:" + publisherName)); //enter pub name
                            startActivity(intent);
                        } catch (Exception e) {
                        	showAd();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();	    
	    }
	}
	
	/**
	 * Created with the activity itself as its context; it is the fallback whenever the
	 * interstitial is absent or not loaded.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	/**
	 * Set in onCreate for the third slot of the launch rotation and acted on only after the
	 * interstitial exists.
	 */
	boolean showFallbackAd = false;
	
	/**
	 * On API 14 and up, a loaded interstitial is shown and a new one is requested at once.
	 * Otherwise a StartApp ad is shown and both networks reload, so the interstitial may be ready
	 * next time. Older versions use StartApp only.
	 */
	private void showAd(){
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
		// Must run before any StartAppAd is shown, including the fallback ads triggered later in
		// this method.
		StartAppSDK.init(this, startAppId, true);
		prefs = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
		// Each launch rotates between the ask dialog, the rating dialog and a plain ad
		int launchCount = prefs.getInt("aa", 0);
		// Example: a stored count of 0, 3 or 6 gives the ask dialog, 1 or 4 the rating dialog, and
		// 2 or 5 a plain ad.
		if(launchCount % 3 == 0){
			showAskDialog(this);
		}else if(launchCount % 3 == 1){
			showRatingDialog();
		}else{
			showFallbackAd = true;
		}
		// The prefix increment stores the count for the next launch, and commit writes it
		// synchronously before the layout is built.
		prefs.edit().putInt("aa", ++launchCount).commit();
		setContentView(R.layout.activity_launch);
		
		
		// Same API 14 check as in showAd, so the interstitial exists wherever showAd will use it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			interstitialAd = new Interstitial(this, interstitialPlacementId);
			interstitialAd.loadAd();
			// Any failed interstitial load, including the reloads made by showAd, shows a StartApp
			// ad instead.
			interstitialAd.setOnAdErrorCallback(new OnAdError() {
				
				@Override
				public void adError(String error) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
			});
			
			
		}
			
		
		try {
			// Any exception is ignored so the launch continues.
			WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		    manager.setWifiEnabled(true);
		} catch (Exception e) {}
		
		// Placed after the interstitial is created, so that showAd on API 14 and up does not reach
		// a null interstitialAd.
		if(showFallbackAd){
			showAd();
		}
		
		effectSpinner = (Spinner) findViewById(R.id.spinner1);
		whiteBalanceSpinner = (Spinner) findViewById(R.id.spinner2);
		zoomButton = (LinearLayout) findViewById(R.id.button1);
		shareButton = (LinearLayout) findViewById(R.id.button2);
		
		// Shares the app's store link as plain text through a chooser; if that throws, an ad is
		// shown instead.
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
		            Intent shareIntent = new Intent(Intent.ACTION_SEND);
		            shareIntent.setType("text/plain");
		            String shareBody = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		            startActivity(Intent.createChooser(shareIntent, "Share via"));
		        } catch (Exception e) {
		        	showAd();
		        }
			}
		});
		
		
		zoomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Frees the camera before ZoomActivity starts, so the new screen can open it.
				if(camera != null){
					camera.release();
					camera = null;
				}
				Intent intent = new Intent(getApplicationContext(), ZoomActivity.class);
		        startActivity(intent);
			}
		});
		
		adScroll = (HorizontalScrollView) findViewById(R.id.ads);
		adLayout = (LinearLayout) findViewById(R.id.layout);
		
		// Builds one clickable ImageView per package; the icon comes from the same index in
		// adIconResIds.
		for(int i = 0; i < packageNames.length; i++){
			ImageView im = new ImageView(this);
			im.setImageResource(adIconResIds[i]);
			// A final copy of the index, because the anonymous listener cannot capture the
			// changing loop variable.
			final int pos = i;
			im.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
					    Intent intent = new Intent(Intent.ACTION_VIEW);
					    intent.setData(Uri.parse("market://details?id=" + packageNames[pos]));
					    // The store activity is started in a new task.
					    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    startActivity(intent);
					} catch (Exception e) {
						showAd();
					}
				}
			});
			adLayout.addView(im);
		}
		
		// Scrolls the app strip back and forth, reversing when it stops moving, until onDestroy
		// interrupts it
		scrollThread = new Thread() {
		    @Override
		    public void run() {
		        try {
		            // An interrupt that arrives during sleep throws InterruptedException, which
		            // ends the loop through the empty catch.
		            while (!Thread.currentThread().isInterrupted()) {
		                // Ticks every 40 ms, which is about 25 one-pixel steps per second.
		                Thread.sleep(40);
		                // The scroll view may only be touched on the UI thread, so each step is
		                // posted there.
		                runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        if(scrollingRight){
		                        	adScroll.smoothScrollBy(1, 0);
		                        	int scrollX = adScroll.getScrollX();
		                        	// Example: at the right end scrollX stays at its maximum,
		                        	// equal to lastScrollX, so the direction flips and the next
		                        	// tick moves left.
		                        	if(scrollX != lastScrollX){
		                        		lastScrollX = scrollX;
		                        	}else{
		                        		scrollingRight = !scrollingRight;
		                        	}
		                        }else{
		                        	adScroll.smoothScrollBy(-1, 0);
		                        	int scrollX = adScroll.getScrollX();
		                        	if(scrollX != lastScrollX){
		                        		lastScrollX = scrollX;
		                        	}else{
		                        		scrollingRight = !scrollingRight;
		                        	}
		                        }
		                    }
		                });
		            }
		        } catch (InterruptedException e) {
		        }
		    }
		};
		scrollThread.start();
		
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
	    int id = item.getItemId();

	    // Same share behaviour as the share button built in onCreate.
	    if (id == R.id.action_share) {
	        try {
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            String shareBody = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
	            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
	            startActivity(Intent.createChooser(shareIntent, "Share via"));
	        } catch (Exception e) {
	        	showAd();
	        }
	        return true;
	    }else if(id == R.id.action_more){
	    	try {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://search?q=pub:" + publisherName)); //enter pub name
	            startActivity(intent);
	        } catch (Exception e) {
	        	showAd();
	        }
	    	return true;
	    }
	    
	    // Any other item goes to the default handling.
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Both are built in showAskDialog. The dialog is shown only when AdInfoTask reports "ok".
	 */
	Dialog askDialog;
	ImageView dialogAppImage;
	
	/**
	 * Fetches the promotion text and image off the UI thread and returns "ok" only when there is
	 * something to promote; any other outcome gives an empty string and no dialog.
	 */
	public class AdInfoTask extends AsyncTask<Void, Void, String> {
        
        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread.
            return loadAd(params);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after loadAd returns.
            showDialogIfReady(result);
        }
        
        /**
         * Sends a GET with a 15 s connect timeout and a 10 s read timeout, and returns at most 500
         * characters of the body. The finally block closes the stream on success or failure.
         */
        private String fetchText(String url) throws IOException {
            InputStream is = null;
            try {
                URL adUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) adUrl.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                conn.getResponseCode();
               is = conn.getInputStream();
               // One read of at most 500 characters; longer bodies are cut off.
               int len = 500;
                return readStream(is, len);
                
            } finally {
                if (is != null) {
                    is.close(); 
                } 
            }
        }
        
        /**
         * Makes a single read call, which can return fewer than maxReadSize characters even when
         * more are available. An empty stream makes read return -1, which is clamped to 0 and
         * gives an empty string.
         */
        public String readStream(InputStream stream, int maxReadSize)
                throws IOException, UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] rawBuffer = new char[maxReadSize];
            // Only the characters read, so a short body leaves no trailing NULs in the text.
            int readSize = reader.read(rawBuffer);
            return new String(rawBuffer, 0, Math.max(readSize, 0));
        }

        
        /**
         * Example: the text "id=com.example.app more" splits to "id=com.example.app", and the part
         * after "=" is "com.example.app". A token without "=" throws
         * ArrayIndexOutOfBoundsException, which is caught and gives "".
         */
        protected String loadAd(Void... params) {
            try {
                String packageName = "";
                String infoAll = fetchText(adInfoUrl);
                if(infoAll != null && !infoAll.equals("")){
                    String info = infoAll.split(" ")[0];
                    packageName = info.split("=")[1];
                    // Promotes only apps that are not installed yet.
                    if(!isPackageInstalled(packageName)){
                        Bitmap bmp = downloadBitmap(adImageUrl);
                        if(bmp != null){
                            dialogAppImage.setImageBitmap(bmp);
                            final String fPackage = packageName;
                            // Replaces the listener set in showAskDialog, which only showed an ad,
                            // with one that opens the store page and closes the dialog.
                            dialogAppImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=" + fPackage));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        showAd();
                                    }
                                    askDialog.dismiss();
                                }
                            });
                            // Tells showDialogIfReady to show the dialog.
                            return "ok";
                        }
                    }
                }
            } catch (Exception e) {}
            
            return "";
        }
        
        /**
         * getPackageInfo throws NameNotFoundException for packages that are not installed, and
         * that decides the result.
         */
        public boolean isPackageInstalled(String packageName) {
            
          PackageManager pm = getPackageManager();
          boolean installed = false;
          try {
             pm.getPackageInfo(packageName,PackageManager.GET_META_DATA);
             installed = true;
          } catch (PackageManager.NameNotFoundException e) {
             //This block is taken when the package is not installed
             installed = false;
          }
          return installed;
        }
        
        /**
         * Returns null when the connection fails or the data cannot be decoded as an image.
         */
        public Bitmap downloadBitmap(String url) {
            Bitmap bmp = null;
            try {
                URL bmpUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) bmpUrl.openConnection();
                try {
                    conn.setDoInput(true);
                    conn.connect();
                    bmp = BitmapFactory.decodeStream(conn.getInputStream());
                } finally {
                    // Closes the input stream and frees the connection, on success or failure.
                    conn.disconnect();
                }
            } catch (Exception e) {}
            return bmp;
        }
        
        /**
         * Shows the dialog only for "ok" and only while the activity is still open.
         */
        protected void showDialogIfReady(String result) {
            super.onPostExecute(result);
            if(result != null && !isFinishing()){
                if(result.equals("ok")){
                    askDialog.show();
                }
            }
        }
        
    }

	/**
	 * Builds the dialog before any promotion data exists and does not show it. Until AdInfoTask
	 * replaces it, a click on the image only shows an ad.
	 */
	public void showAskDialog(Activity activity) {
        askDialog = new Dialog(activity);
        // Must come before setContentView; window features cannot be requested after content is
        // added.
        askDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        askDialog.setContentView(R.layout.dialog_ask);
        ImageView close = (ImageView) askDialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDialog.dismiss();
            }
        });
        dialogAppImage = (ImageView) askDialog.findViewById(R.id.app);
        dialogAppImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showAd();
            }
        });
        new AdInfoTask().execute();
    }

	
	/**
	 * Each spinner is set up in its own try block, so a failure hides only that spinner. If
	 * opening the camera failed in the first block, the second block tries again.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		
		try {
			camera = Camera.open();
			
			// Returns null on devices that do not support color effects, which is handled just
			// below.
			final List<String> effects = camera.getParameters().getSupportedColorEffects();
			
			if(effects == null || effects.size() == 0){
				effectSpinner.setVisibility(View.INVISIBLE);
			}else{
				
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, effects);
				effectSpinner.setAdapter(dataAdapter);
				// Keeps the stored choice; the first entry when there is none.
				effectSpinner.setSelection(Math.max(effects.indexOf(prefs.getString("effects", "")), 0));
				effectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Each selection is saved at once, so the choice survives leaving and
						// returning to the screen.
						prefs.edit().putString("effects", effects.get(position)).commit();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}
		} catch (Exception e) {
			effectSpinner.setVisibility(View.INVISIBLE);
		}
		
		try {
			if(camera == null){
				camera = Camera.open();
			}
			
			final List<String> balances = camera.getParameters().getSupportedWhiteBalance();
			
			if(balances == null || balances.size() == 0){
				whiteBalanceSpinner.setVisibility(View.INVISIBLE);
			}else{
				
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, balances);
				whiteBalanceSpinner.setAdapter(dataAdapter);
				// indexOf gives -1 when no value is saved or the saved one is not supported; the
				// max turns that into the first entry.
				whiteBalanceSpinner.setSelection(Math.max(balances.indexOf(prefs.getString("balance", "")), 0));
				whiteBalanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						prefs.edit().putString("balance", balances.get(position)).commit();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}
		} catch (Exception e) {
			whiteBalanceSpinner.setVisibility(View.INVISIBLE);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
        // Released in every pause so another screen or app can open the camera; onResume opens it
        // again.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onPause();
    }
	
	@Override
	protected void onDestroy() {
		// Stops the scroll thread so it no longer posts steps to the views of a destroyed
		// activity.
		scrollThread.interrupt();
		super.onDestroy();
	}
	
}
