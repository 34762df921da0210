/*
 * Runs a manual background-eraser screen. It turns the incoming image URIs, or a path remembered
 * in preferences, into a file path. It shrinks the first one through ImageProcessing with an empty
 * preset into .reduce_size.jpg, shows that file as the EraseView foreground, and sets a filtered
 * copy written to .temp.jpg as its background. Tapping a filter button stores its index in effect,
 * saves the view's current bitmap as .part.png on a background thread, reloads it as the
 * foreground and rebuilds the background with the chain createBlurJSONPreset builds for that
 * index. The save button writes the result as erase_manual.jpg and hands it to
 * ChooseProcessingActivity. The remaining methods handle ads, purchases, rating and promo state,
 * much of it kept in SharedPreferences.
 */
package com.zentenia.app_photoeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.photoeditorapps.sketchcamera.R;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.zentenia.ad.Banner;
import com.zentenia.billing.BillingActivity;
import com.zentenia.core.Filter;
import com.zentenia.core.Image2;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.Presets;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.BlendFilter;
import com.zentenia.core.filters.ColorizeHsvFilter;
import com.zentenia.core.filters.ComicFilter;
import com.zentenia.core.filters.CurveFilter;
import com.zentenia.core.filters.EdgeFilter;
import com.zentenia.core.filters.GrayFilter;
import com.zentenia.core.filters.ThresholdFilter;
import com.zentenia.promo.PromoLoader;
import com.zentenia.views.EraseView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BackgroundManualEraserActivity extends BillingActivity{

	/**
	 * Request code for the buy screen; onActivityResult acts only on results that carry this code.
	 */
	public static final int BUY_DIALOG_CODE = 1;

	/**
	 * Holds dialog ids that are passed to showDialog and matched again in onCreateDialog.
	 */
	private final class Dialogs {
		private static final int RATE = 1;
	}

	/**
	 * Purchases of this product id are reported by onItemPurchased with the higher tracked price.
	 */
	private static final String PACK_ALL_ID = "pack_all";
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	/**
	 * Static, so it outlives a single activity instance. Each onCreate replaces it, and rate and
	 * onCreateDialog skip their work while it is null.
	 */
	private static MarketingHelper marketingHelper;

	/**
	 * Of these modes, only MODE_BLUR and MODE_BRUSH are tested, both inside the stroke-width
	 * slider's listener.
	 */
	private static final int MODE_BLUR = 0;
	private static final int MODE_UNDO = 1;
	private static final int MODE_BRUSH = 2;

	public static final String INTENT_PARAM_URIS = "uris";
	private SeekBar sbStrokeWidth;
	private EraseView imageView;
	private ImageView ivBrushMini;
	private ImageView ivBrushMaxi;
	private LinearLayout shareMenu;
	private ImageView btnMenuSelect;
	private View eraserTopBar;
	private View imgLockScreen;
	private View pbLockScreen;
	private ImageView btnBack;
	public ImageView btnModeManual;
	public ImageView btnModeAuto;
	public ImageView btnModeCutPath;
	public Bitmap mBitmap;
	private ProgressDialog progressBar;
	private String reduceSizeFileName;

	/**
	 * Parallel with originalFileTypes. Entry i is a path gathered in onCreate, and the matching
	 * type entry is true when that path was taken straight from the URI rather than from
	 * MediaStore.
	 */
	public List<String> originalFileNames;
	private List<Boolean> originalFileTypes;
	/**
	 * Starts in brush mode, so moving the slider changes the stroke width.
	 */
	private int mode = MODE_BRUSH;
	private int blurSize = 25;
	/**
	 * The default of 40 matches slider progress 25 plus the offset of 15 added in
	 * onProgressChanged.
	 */
	private int brushSize = 40;

	private Banner banner;
	/**
	 * Set once any ad has loaded, so that onStart can show the remove-ads button again on later
	 * starts of this instance.
	 */
	private boolean firstAdRecieved = false;
	/**
	 * showPromo acts only while this is true and clears it at the end of its first call, so the
	 * promo or interstitial logic runs once per activity instance.
	 */
	private boolean isFirstTime = true;

	/**
	 * Read from the start_from_camera extra; onBackPressed uses it to choose the screen to return
	 * to.
	 */
	private boolean returnToCameraActivity = false;

	/**
	 * These four lists run in parallel and are indexed by filter number. Index i is both a
	 * button's slot and the effect value that createBlurJSONPreset switches on.
	 */
	private List<View> btnFilters = new ArrayList<View>();
	private List<Integer> filterIds = new ArrayList<Integer>();
	private List<Integer> filterOn = new ArrayList<Integer>();
	private List<Integer> filterOff = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		marketingHelper = new MarketingHelper(this);

		// These lookups depend on the layout already being set when super.onCreate returns, since
		// this class never sets a content view itself.
		imgLockScreen = findViewById(R.id.imgLockScreen);
		pbLockScreen = findViewById(R.id.pbLockScreen);
		shareMenu = findViewById(R.id.shareMenu);
		btnMenuSelect = findViewById(R.id.btnMenuSelect);
		btnBack = findViewById(R.id.btnBack);
		sbStrokeWidth = findViewById(R.id.sbStrokeWidth);
		imageView = findViewById(R.id.eraser_image);

		sbStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// In blur mode the background pass runs again only when the finger lifts, so
				// dragging does not start one processing job per step.
				if (mode == MODE_BLUR) {
					blurSize = seekBar.getProgress();
					blurImage(
							getApplicationContext(),
							imageView,
							reduceSizeFileName,
							Utils.getFolderPath(getApplicationContext()
									.getString(R.string.photoFolder))
									+ "/.temp.jpg");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (mode == MODE_BRUSH) {
					// Brush width is progress plus 15, so progress 0 gives 15 and progress 25
					// gives the default 40. It updates live while the user drags.
					brushSize = progress + 15;
					imageView.setStrokeWidth(brushSize);
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		ImageView imgSaveHdr = findViewById(R.id.imgSaveHdr);
		imgSaveHdr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is fixed, so each save overwrites the previous erase_manual.jpg.
				String path = getProcessedFileName();
				try {
					OutputStream os = new FileOutputStream(path);
					// JPEG output has no alpha channel, so any transparent pixels in the saved
					// bitmap do not survive this file.
					imageView
							.getSavedBitmap()
							.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
					os.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				// Only a written file is handed on to the next screen.
				Log.d("steps", "BackgroundEraserActivity step: " + path);
				// The path travels as a one-element Uri array under the same uris key this
				// activity reads, and start_from_camera is always true here.
				Intent intent = new Intent(BackgroundManualEraserActivity.this,
						ChooseProcessingActivity.class);
				List<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse(path));
				intent.putExtra(INTENT_PARAM_URIS,
						uris.toArray(new Uri[1]));
				intent.putExtra("start_from_camera",
						true);
				startActivity(intent);
				finish();
			}
		});

		Intent intent = getIntent();
		Parcelable[] imgUris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);
		returnToCameraActivity = intent.getBooleanExtra("start_from_camera", false);
		originalFileNames = new ArrayList<String>();
		originalFileTypes = new ArrayList<Boolean>();
		// Without URIs, the path saved in preferences is used. reduceSize stores the reduced file
		// there, so a launch without URIs reopens the last reduced image. If nothing was stored,
		// both lists stay empty.
		if (imgUris != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			for (Parcelable uri : imgUris) {
				// A null or empty cursor means the URI could not be resolved through MediaStore, so
				// its raw path is used, and the type list records true for that case.
				Cursor cursor = managedQuery((Uri) uri, proj, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					originalFileNames.add(cursor.getString(column_index));
					originalFileTypes.add(false);
				} else {
					originalFileNames.add(((Uri) uri).getPath());
					originalFileTypes.add(true);
				}
			}
		} else {
			String path = getOriginalFilePath();
			if (path != null) {
				originalFileNames.add(path);
				originalFileTypes.add(false);
			}
		}

		// The leading dot makes this a hidden file inside the photo folder; it is the reduced
		// working copy that every later background pass reads.
		reduceSizeFileName = Utils.getFolderPath(getApplicationContext()
				.getString(R.string.photoFolder)) + "/.reduce_size.jpg";

		// Only the first gathered path is processed. If none was gathered, get(0) throws
		// IndexOutOfBoundsException. The preview appears only after the asynchronous reduction
		// succeeds.
		reduceSize(this, originalFileNames.get(0), reduceSizeFileName);
		Log.d("steps", "BackgroundManualEraserActivity show: "
				+ originalFileNames.get(0));
		
		// a 0 entry marks a filter slot without a button
		filterIds.add(R.id.ivFilter0);
		filterIds.add(0);
		filterIds.add(R.id.ivFilter2);
		filterIds.add(R.id.ivFilter3);
		filterIds.add(0);
		filterIds.add(R.id.ivFilter5);
		filterIds.add(R.id.ivFilter6);
		filterIds.add(0);
		filterIds.add(R.id.ivFilter8);
		filterIds.add(0);
		filterIds.add(R.id.ivFilter10);
		filterIds.add(R.id.ivFilter11);
		filterIds.add(R.id.ivFilter12);
		filterIds.add(R.id.ivFilter13);
		filterIds.add(0);
		filterIds.add(R.id.ivFilter15);
		filterIds.add(R.id.ivFilter16);
		filterIds.add(0);
		filterIds.add(R.id.ivFilter18);
		
		// filterOn and filterOff follow the same slot order, with 0 in the same places, because
		// setCurrentFilterImage reads all three lists with one index.
		filterOn.add(R.drawable.cartoonpack_0on);
		filterOn.add(0);
		filterOn.add(R.drawable.cartoonpack_2on);
		filterOn.add(R.drawable.cartoonpack_3on);
		filterOn.add(0);
		filterOn.add(R.drawable.cartoonpack_5on);
		filterOn.add(R.drawable.cartoonpack_6on);
		filterOn.add(0);
		filterOn.add(R.drawable.cartoonpack_8on);
		filterOn.add(0);
		filterOn.add(R.drawable.cartoonpack_10on);
		filterOn.add(R.drawable.cartoonpack_11on);
		filterOn.add(R.drawable.cartoonpack_12on);
		filterOn.add(R.drawable.cartoonpack_13on);
		filterOn.add(0);
		filterOn.add(R.drawable.cartoonpack_15on);
		filterOn.add(R.drawable.cartoonpack_16on);
		filterOn.add(0);
		filterOn.add(R.drawable.cartoonpack_18on);
		
		filterOff.add(R.drawable.cartoonpack_0off);
		filterOff.add(0);
		filterOff.add(R.drawable.cartoonpack_2off);
		filterOff.add(R.drawable.cartoonpack_3off);
		filterOff.add(0);
		filterOff.add(R.drawable.cartoonpack_5off);
		filterOff.add(R.drawable.cartoonpack_6off);
		filterOff.add(0);
		filterOff.add(R.drawable.cartoonpack_8off);
		filterOff.add(0);
		filterOff.add(R.drawable.cartoonpack_10off);
		filterOff.add(R.drawable.cartoonpack_11off);
		filterOff.add(R.drawable.cartoonpack_12off);
		filterOff.add(R.drawable.cartoonpack_13off);
		filterOff.add(0);
		filterOff.add(R.drawable.cartoonpack_15off);
		filterOff.add(R.drawable.cartoonpack_16off);
		filterOff.add(0);
		filterOff.add(R.drawable.cartoonpack_18off);
		
		// Empty slots get null, so btnFilters keeps the same indexing as the id and drawable
		// lists.
		for (int i = 0; i < filterIds.size(); i++) {
			int id = filterIds.get(i);
			if (id != 0) {
				btnFilters.add(findViewById(id));
			} else {
				btnFilters.add(null);
			}
		}
		
		// The field initializer of effect runs before onCreate, so slot 2 is highlighted first and
		// the first background pass uses case 2.
		setCurrentFilterImage(effect);
		
		// .part.png receives the foreground saved on each filter tap. The background input is
		// always the reduced original, so each filter starts from the unfiltered image instead of
		// stacking on the previous result.
		final String fileNameFG = Utils.getFolderPath(getApplicationContext().getString(R.string.photoFolder))
				+ "/.part.png";
		final String fileNameBG = reduceSizeFileName;
		
		for (int i = 0; i < btnFilters.size(); i++) {
			// filterNumber copies i because the anonymous listener needs a final value; each
			// button then passes its own slot index.
			final int filterNumber = i;
			if (btnFilters.get(i) != null) {
				btnFilters.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						setFGImage(filterNumber, fileNameFG, fileNameBG);
					}
				});
			}
		}
		
		// Ads are requested only when no hiding condition holds. The remove-ads button appears on
		// the first successful load, not on later refreshes.
		if (!IsAdsHidden()) {
			AdView adView = getAdView();
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (!firstAdRecieved) {
						showRemoveAdsButton();
					}
					firstAdRecieved = true;
				}
			});
			adView.loadAd(adRequest);
		}
		
	}

	private void createAndConfigurePreview(String path) {
		try {
			// The previous preview bitmap is recycled before a new decode replaces it, which keeps
			// two full bitmaps from being held at once.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			int realWidth = imageView.getWidth();
			int realHeight = imageView.getHeight();
			int imageViewWidth = realWidth > 0 ? realWidth : getProcImageViewWidth();
			int imageViewHeight = realHeight > 0 ? realHeight : getProcImageViewHeight();
			// decodeFile returns null for a missing or unreadable file. In that case the view
			// keeps whatever image it already had.
			mBitmap = BitmapFactory.decodeFile(path);
			if (mBitmap != null) {
				imageView.setImageBitmap(mBitmap);
				imageView.invalidate();
			}

			// The background comes from the same file as the foreground, run through the chain for
			// the current effect and written to .temp.jpg.
			blurImage(
					this,
					imageView,
					path,
					Utils.getFolderPath(getApplicationContext()
							.getString(R.string.photoFolder))
							+ "/.temp.jpg");

		} catch (Exception e) {
			// Errors are printed, logged as a Flurry event and passed to ExceptionHandler, so a
			// bad preview does not end the activity.
			e.printStackTrace();
			FlurryAgent.logEvent("CreateAndConfigurePreviewError");
			new ExceptionHandler(e, "CreateAndConfigurePreviewError");
		}
	}

	public int getProcImageViewHeight() {
		AdView adView = getAdView();
		// The ad height is subtracted only while the ad is visible. For example, a 1920-pixel
		// window with a visible 150-pixel ad gives 1770; with the ad gone it gives 1920.
		int adHeight = (adView != null && adView.getVisibility() == View.VISIBLE) ? adView.getHeight()
				: 0;
		int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
		return  windowHeight - adHeight;
	}
	
	public int getProcImageViewWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Hidden ads take precedence. Otherwise, the remove-ads button returns only if an ad has
		// already loaded in this instance.
		if (IsAdsHidden()) {
			hideAds();
		} else if (firstAdRecieved) {
			showRemoveAdsButton();
		}
		FlurryAgent.onStartSession(getApplicationContext(), getString(R.string.flurryApiKey));
		rate();
		showPromo();
	}

	private void showPromo() {
		int displays = MarketingHelper.getPromoDisplaysNumber(this, isFirstTime);
		// The promo is tried only on the first start of this instance and only when the stored
		// counter equals 2. If the promo shows no content, the counter is written back one lower
		// (2 becomes 1), and the interstitial is shown instead when the banner resource allows it
		// and ads aren't hidden.
		if (isFirstTime && displays == 2) {
			PromoLoader promoLoader = new PromoLoader(this, "InstaEffects Camera Promo");
			if (!promoLoader.showContent()) {
				MarketingHelper.setPromoDisplaysNumber(getApplicationContext(), --displays);
				if (isFirstTime 
						&& getResources().getBoolean(R.bool.use_admob_banner)
						&& !IsAdsHidden()) {
					Banner.show(this);
					Banner.loadBanner(this, 1, getString(R.string.adUnitIdInterstitial),false);
				}
			}
		} else if (isFirstTime 
				&& getResources().getBoolean(R.bool.use_admob_banner)
				&& !IsAdsHidden()) {
			Banner.show(this);
			Banner.loadBanner(this, 1, getString(R.string.adUnitIdInterstitial),false);
		}
		isFirstTime = false;
	}

	private void rate() {
		// Any Throwable from the rating helper is reported and swallowed, so onStart still goes on
		// to showPromo.
		try {
			if (marketingHelper != null) {
				marketingHelper.updateRateCondition();
				if (marketingHelper.showRate(10)) {
					showDialog(Dialogs.RATE);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			new ExceptionHandler(t, "ShowRate");
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
    	// Returns null for unknown ids, or for RATE when the helper is missing.
    	AlertDialog dialog = null;
        switch(id) {
        case Dialogs.RATE:
			if (marketingHelper != null) {
				dialog = marketingHelper.createRateDialog(getString(R.string.rateTitle),
						getPackageName());
			}
        	break;
        default:
        	break;
        }
        return dialog;
    }

	@Override
	public void onBackPressed() {
		// Back always finishes this activity after starting either the camera screen or the
		// configured home screen, depending on how this screen was opened.
		if (returnToCameraActivity) {
				Intent intent = new Intent(BackgroundManualEraserActivity.this, CameraPreviewActivity.class);
				startActivity(intent);
				finish();
		} else {
			Intent intent = new Intent(BackgroundManualEraserActivity.this, SplashActivity.getHomeScreenClass(getApplicationContext()));
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected int getRootLayout() {
		return R.layout.activity_background_manual_eraser;
	}
	
	@Override
	protected int getPortraitLayout() {
		return R.layout.activity_background_manual_eraser;
	}

	@Override
	protected int getLandscapeLayout() {
		return R.layout.activity_background_manual_eraser;
	}

	@Override
	protected String getFlurryKey() {
		return getString(R.string.flurryApiKey);
	}

	@Override
	protected void onItemPurchased(String itemId, boolean result) {
		if (result) {
    		try {
	    		// The tracked value is 2.99 for pack_all and 0.99 for any other product. A
	    		// tracking failure is only printed and does not stop the ads from being hidden.
	    		AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), 
	    				getString(R.string.appsFlyerKey), "Purchase", 
	    				PACK_ALL_ID.equals(itemId) ? "2.99" : "0.99");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		// Storing the id makes IsAdsHidden return true from now on, because any stored product
    		// id counts as hiding ads.
    		addProductId(itemId);
    		hideAds();
		}
	}

	private void hideAds() {
		FlurryAgent.logEvent("Hide Ads");
		AdView adView = getAdView();
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
		hideRemoveAdsButton();
	}

	private AdView getAdView() {
		return findViewById(R.id.adView);
	}

	@Override
	protected String getItemPurchasedNotification(String itemId, boolean result) {
		// Only remove-ads purchases get a message, chosen by result; every other id yields an
		// empty string.
		return REMOVE_ADS_PUCHASE_ID.equals(itemId)
				? result
						? getString(R.string.remove_ads_purchased_ok)
						: getString(R.string.remove_ads_purchased_error)
				: "";
	}

	@Override
	protected String getBillingUnavailableNotification() {
		return getString(R.string.remove_ads_purchased_error);
	}
	@Override
	protected String getBString() {
		return null;
	}
	
	@Override
	protected View getRemoveAdsButton() {
		// No remove-ads button is offered in the Samsung store build.
		return isSamsungStoreVersion() ? null : findViewById(R.id.remove_ads);
	}

	public boolean isSamsungStoreVersion() {
		// getIdentifier returns 0 when the build defines no samsung_store bool, which counts as
		// false.
		int id = getResources().getIdentifier("samsung_store", "bool", getPackageName());
		return id == 0 ? false : getResources().getBoolean(id);
	}

	@Override
	protected String getRemoveAdsPurchaseId() {
		return REMOVE_ADS_PUCHASE_ID;
	}
	
	public void saveOriginalFilePath(String path) {
		// commit writes synchronously. reduceSize's success callback stores the reduced file's
		// path here.
		SharedPreferences sPref = getSharedPreferences("originalfilepath", MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString("originalfilepath", path);
		ed.commit();
	}
	
	public String getOriginalFilePath() {
		SharedPreferences sPref = getSharedPreferences("originalfilepath", MODE_PRIVATE);
		return sPref.getString("originalfilepath", null);
	}

	public void setProductIds(List<String> productIds) {
		// The list is stored as a count plus numbered keys. For example, [a, b] is stored as
		// ProductIdsCount=2, productId0=a and productId1=b. Keys beyond the count are left in
		// place but are never read.
		SharedPreferences sPref = getSharedPreferences("productIds", MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putInt("ProductIdsCount", productIds.size());
		for (int i = 0; i < productIds.size(); i++ ) {
			String productIdKey = "productId" + i;
			ed.putString(productIdKey, productIds.get(i));
		}
		ed.commit();
	}

	public void addProductId(String productId) {
		// This reads, appends and writes the whole list back. Nothing checks for duplicates, so
		// buying the same id twice stores it twice.
		List<String> productIds = getProductIds();
		productIds.add(productId);
		setProductIds(productIds);
	}

	public List<String> getProductIds() {
		SharedPreferences sPref = getSharedPreferences("productIds", MODE_PRIVATE);
		List<String> productIds = new ArrayList<String>();
		int count = sPref.getInt("ProductIdsCount", 0);
		for (int i = 0; i < count; i++ ) {
			String productIdKey = "productId" + i;
			// A key that is missing below the stored count comes back as an empty string.
			String productId = sPref.getString(productIdKey, "");
			productIds.add(productId);
		}
		return productIds;
	}

	public void showBuyDialog(List<String> productIds) {
		Intent mainActivityIntent = new Intent(this, FacebookActivity.class);
		// The list is cast, so callers must pass an ArrayList or the cast throws
		// ClassCastException.
		mainActivityIntent.putStringArrayListExtra("productIds", (ArrayList<String>)productIds);
		startActivityForResult(mainActivityIntent, BUY_DIALOG_CODE);
	}
	
	public boolean IsAdsHidden() {
		// The checks run in order and stop at the first true one. isPromoAppInstalled can write
		// preferences, and getProductIds rereads them on every call.
		return !getResources().getBoolean(R.bool.show_ads)
			   || isFullVersion()
			   || isItemPurchased(this, getRemoveAdsPurchaseId())
			   || MarketingHelper.isTrialPeriod(this)
			   || isPromoAppInstalled()
			   || getProductIds().size() > 0;
	}
	
	public boolean isPromoAppInstalled() {
		boolean isAppInstalled;
		// Once the promo app has been seen as installed, the preference keeps this true without
		// checking again, even if the app is removed later.
		if (isPromoAppAlreadyChecked()) {
			isAppInstalled = true;
		} else {
			int promoAppId = getResources().getIdentifier("promo_app_packagename", "string", getPackageName());
			if (promoAppId == 0) {
				isAppInstalled = false;
			} else {
				String promoAppPackageName = getResources().getString(promoAppId);
				if (promoAppPackageName == null || promoAppPackageName.equals("")) {
					isAppInstalled = false;
				} else {
					// A launch intent exists only when a package with that name is installed, so a
					// non-null intent counts as installed.
					Intent intent = getPackageManager().getLaunchIntentForPackage(promoAppPackageName);
					isAppInstalled = intent != null;
					if (isAppInstalled) {
						SharedPreferences sPref = getSharedPreferences("promo_app", MODE_PRIVATE);
						SharedPreferences.Editor ed = sPref.edit();
						ed.putBoolean("promo_app_installed", true);
						ed.commit();
					}
				}
			}
		}
		return isAppInstalled;
	}

	public boolean isPromoAppAlreadyChecked() {
		SharedPreferences sPref = getSharedPreferences("promo_app", MODE_PRIVATE);
		return sPref.getBoolean("promo_app_installed", false);
	}
		
	public void lockScreen() {
		// The overlay and spinner are shown here. unlockScreen uses INVISIBLE rather than GONE, so
		// both views keep their layout space.
		imgLockScreen.setVisibility(View.VISIBLE);
		pbLockScreen.setVisibility(View.VISIBLE);
	}

	public void unlockScreen() {
		imgLockScreen.setVisibility(View.INVISIBLE);
		pbLockScreen.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Only results with the buy request code are handled; RESULT_OK hides the ads, and any
	    // error while doing so is reported rather than thrown.
	    if (requestCode == BUY_DIALOG_CODE) {
	        if (resultCode == RESULT_OK) {
	        	try {
	            	Log.d("ads", "hideAds on ActivityResult");
					this.hideAds();
				} catch (Exception e) {
					Utils.reportFlurryEvent("facebook session exception", e.toString());
					e.printStackTrace();
				}
	        }
	        // RESULT_FIRST_USER carries the product id to buy in the "productId" extra.
	        // Exceptions, including a null data intent, are only logged.
	        if (resultCode == RESULT_FIRST_USER) {
	        	try {
	        		String productId = data.getStringExtra("productId");
	        		makePurchase(productId, false);
	        		FlurryAgent.logEvent("unlock app by purchase");
				} catch (Exception e) {
					Utils.reportFlurryEvent("facebook session exception", e.toString());
					e.printStackTrace();
				}
	        }
	    }
	}

	public String getProcessedFileName() {
		// Produces <photo folder>/erase_manual.jpg; the name doesn't depend on the input file.
		String fileName = Utils
				.getFolderPath(getApplicationContext().getString(
						R.string.photoFolder)) + "/";
		fileName += "erase_manual";
		return fileName + ".jpg";
	}

	/**
	 * Reads the effect field instead of taking a parameter, so effect must be set before any
	 * background pass starts. Filters run in the order they are added, and the result is one
	 * preset serialized to JSON.
	 */
	private String createBlurJSONPreset() {

		ArrayList<Filter> FilterArray;
		Filter[] filterArr;
		ArrayList<Preset> PresetArray;
		Preset[] presetArr;
		
		FilterArray = new ArrayList<Filter>();

		PresetArray = new ArrayList<Preset>();

		switch (effect) {
		case 2:
			ComicFilter filterEffect4 = new ComicFilter();
			// Each addImage pairs a rising value with a pattern asset, ending at 256.
			filterEffect4.setPatternSize_(33);
			filterEffect4.addImage(70, "pat0.png");
			filterEffect4.addImage(120, "pat3.jpg");
			filterEffect4.addImage(150, "pat2.png");
			filterEffect4.addImage(256, "pat4.png");
			
			FilterArray.add(filterEffect4);

			break;

		case 3:
			ComicFilter filterPencil = new ComicFilter();
			filterPencil.setColorDodge(false);
			filterPencil.setSmallPattern(false);
			filterPencil.setPatternSize_(600);
			filterPencil.addImage(70, "pencil10.jpg");
			filterPencil.addImage(100, "pencil95.jpg");
			filterPencil.addImage(138, "pencil130.jpg");
			filterPencil.addImage(203, "pencil203.jpg");
			filterPencil.addImage(256, "pencil256.jpg");

			FilterArray.add(filterPencil);

			break;

		case 5:
			CurveFilter filterEffect3 = new CurveFilter();
			// Curve points are given as "x,y" pairs separated by semicolons. Red and green share
			// the same four points here, while blue has only two.
			filterEffect3.setRedSpline("0,0;71,71;163,188;255,255");
			filterEffect3.setGreenSpline("0,0;71,71;163,188;255,255");
			filterEffect3.setBlueSpline("0,36;255,209");

			FilterArray.add(filterEffect3);
			
			EdgeFilter filterEffect1 = new EdgeFilter();
			filterEffect1.setMultiplyWithOriginal(true);
			filterEffect1.setDoGrayScale(false);
			
			FilterArray.add(filterEffect1);
			
			BlendFilter filterEffect = new BlendFilter();
			filterEffect.setAlgorithm(BlendFilter.Algorithm.colorDodge);
			filterEffect.setBlendSrc("pencil_old.jpg");

			FilterArray.add(filterEffect);

			break;

		case 6:
			EdgeFilter filterEffect0 = new EdgeFilter();
			filterEffect0.setMultiplyWithOriginal(false);
			filterEffect0.setDoGrayScale(false);
			
			FilterArray.add(filterEffect0);
			
			GrayFilter gray = new GrayFilter();
			gray.setUse3channels(true);
			
			FilterArray.add(gray);

			break;

		case 8:
			ThresholdFilter filterEffect2 = new ThresholdFilter();
			// Lower and upper thresholds of 71 and 187 are paired with black and white output
			// colors. Case 10 uses a narrower range of 100 to 110 and then applies a multiply
			// blend.
			filterEffect2.setLowerThreshold(71);
			filterEffect2.setUpperThreshold(187);
			filterEffect2.setBlack(Color.BLACK);
			filterEffect2.setWhite(Color.WHITE);

			FilterArray.add(filterEffect2);

			break;

		case 10:
			ThresholdFilter filterEffect5 = new ThresholdFilter();
			filterEffect5.setLowerThreshold(100);
			filterEffect5.setUpperThreshold(110);
			filterEffect5.setBlack(Color.BLACK);
			filterEffect5.setWhite(Color.WHITE);

			FilterArray.add(filterEffect5);
			
			BlendFilter filterEffect7 = new BlendFilter();
			filterEffect7.setAlgorithm(BlendFilter.Algorithm.multiply);
			filterEffect7.setBlendSrc("brick.jpg");

			FilterArray.add(filterEffect7);
			
			break;

		case 11:
			CurveFilter filterEffect11 = new CurveFilter();
			filterEffect11.setRedSpline("0,0;64,41;130,130;176,191;255,255");
			filterEffect11.setGreenSpline("0,0;46,64;97,130;191,207;255,209");
			filterEffect11.setBlueSpline("0,0;59,25;181,227;255,255");

			FilterArray.add(filterEffect11);
			
			BlendFilter filterEffect10 = new BlendFilter();
			filterEffect10.setAlgorithm(BlendFilter.Algorithm.colorDodge);
			filterEffect10.setBlendSrc("02proc_vangogh.jpg");

			FilterArray.add(filterEffect10);
			
			break;

		case 12:
			ComicFilter filterEffect6 = new ComicFilter();
			// This case matches case 3 except that setColorDodge is true; case 13 repeats case 3
			// exactly.
			filterEffect6.setColorDodge(true);
			filterEffect6.setSmallPattern(false);
			filterEffect6.setPatternSize_(600);
			filterEffect6.addImage(70, "pencil10.jpg");
			filterEffect6.addImage(100, "pencil95.jpg");
			filterEffect6.addImage(138, "pencil130.jpg");
			filterEffect6.addImage(203, "pencil203.jpg");
			filterEffect6.addImage(256, "pencil256.jpg");

			FilterArray.add(filterEffect6);

			break;

		case 13:
			ComicFilter filterEffect9 = new ComicFilter();
			filterEffect9.setColorDodge(false);
			filterEffect9.setSmallPattern(false);
			filterEffect9.setPatternSize_(600);
			filterEffect9.addImage(70, "pencil10.jpg");
			filterEffect9.addImage(100, "pencil95.jpg");
			filterEffect9.addImage(138, "pencil130.jpg");
			filterEffect9.addImage(203, "pencil203.jpg");
			filterEffect9.addImage(256, "pencil256.jpg");

			FilterArray.add(filterEffect9);
			
			break;

		case 15:
			BlendFilter filterEffect13 = new BlendFilter();
			filterEffect13.setAlgorithm(BlendFilter.Algorithm.colorDodge);
			filterEffect13.setBlendSrc("01proc_davinci.jpg");

			FilterArray.add(filterEffect13);
			
			ColorizeHsvFilter filterEffect12 = new ColorizeHsvFilter();
			filterEffect12.setHue(23);
			filterEffect12.setSaturation(13);
			filterEffect12.setValue(20);

			FilterArray.add(filterEffect12);

			break;

		case 16:
			CurveFilter filterEffect15 = new CurveFilter();
			filterEffect15.setRedSpline("0,0;255,255");
			filterEffect15.setGreenSpline("0,70;139,119;255,255");
			filterEffect15.setBlueSpline("0,0;255,255");

			FilterArray.add(filterEffect15);
			
			BlendFilter filterEffect14 = new BlendFilter();
			filterEffect14.setAlgorithm(BlendFilter.Algorithm.colorDodge);
			filterEffect14.setBlendSrc("03proc_degas.jpg");

			FilterArray.add(filterEffect14);
			
			break;
			
		case 18:
			ColorizeHsvFilter filterColorize = new ColorizeHsvFilter();
			filterColorize.setHue(0);
			filterColorize.setSaturation(-100);
			filterColorize.setValue(20);

			FilterArray.add(filterColorize);
			
			BlendFilter filterDavinci = new BlendFilter();
			filterDavinci.setAlgorithm(BlendFilter.Algorithm.colorDodge);
			filterDavinci.setBlendSrc("01proc_davinci.jpg");

			FilterArray.add(filterDavinci);
			
			BlendFilter filterCanvas = new BlendFilter();
			filterCanvas.setAlgorithm(BlendFilter.Algorithm.multiply);
			filterCanvas.setBlendSrc("07canvas_student.jpg");

			FilterArray.add(filterCanvas);
			
			break;
			
		// Slot 0 has a button but no case here, so it and any other unlisted index give a preset
		// with no filters.
		default:
			break;
		}

		// The array is sized to the list, so toArray fills it in place; an empty list gives a
		// zero-length filter array.
		filterArr = new Filter[FilterArray.size()];

		FilterArray.toArray(filterArr);

		Preset presetBlur = new Preset();

		presetBlur.setFilters(filterArr);

		PresetArray.add(presetBlur);

		presetArr = new Preset[PresetArray.size()];

		PresetArray.toArray(presetArr);

		Presets effectsPreset = new Presets(null, presetArr, null);

		String presetsJson = effectsPreset.convertToJSON();

		Log.d("processing", presetsJson);

		return presetsJson;
	}

	/**
	 * Inside CombinePhotosTask, this refers to the task, so self gives blurImage the activity as
	 * its Context.
	 */
	private Context self() {
		return this;
	}

	private void setCurrentFilterImage(int effect) {
		// Null slots are skipped. Only the slot whose index equals the given effect gets its "on"
		// drawable; an effect outside 0 to 18 leaves every button off.
		for (int i = 0; i < btnFilters.size(); i++) {
			if (btnFilters.get(i) != null) {
				if (i != effect) {
					btnFilters.get(i)
							.setBackgroundResource(filterOff.get(i));
				} else {
					btnFilters.get(i).setBackgroundResource(
							filterOn.get(i));
				}
			}
		}
	}
	

	
	private void setFGImage(int effect, String fileNameFG, String fileNameBG) {
		// The field is set first because blurImage, which runs later from onPostExecute, builds
		// its preset from it. The screen locked here is unlocked by blurImage's callbacks. If
		// CombinePhotosTask throws before reaching blurImage, it stays locked.
		this.effect = effect;
		
		lockScreen();
		
		setCurrentFilterImage(effect);
		
		CombinePhotosTask c = new CombinePhotosTask(fileNameFG, fileNameBG);
		c.execute();
	}
	
	/**
	 * Saves the current erased view as the new foreground and then triggers a fresh background
	 * pass. Only the file write runs off the UI thread.
	 */
	class CombinePhotosTask extends AsyncTask<Object, Void, Void> {
		
		private Bitmap bmpSaved;
		private String fileNameFG;
		private String fileNameBG;
		private boolean written;

		public CombinePhotosTask(String fileNameFG, String fileNameBG) {
			super();
			
			this.fileNameBG = fileNameBG;
			this.fileNameFG = fileNameFG;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, so the view's bitmap is taken before any background work
			// starts.
			bmpSaved = imageView.getSavedBitmap();
		}

		@Override
		protected Void doInBackground(Object... param) {
			try {
				OutputStream os = new FileOutputStream(fileNameFG);
				// PNG keeps the alpha channel, which JPEG would drop, so erased areas stay
				// transparent in .part.png.
				bmpSaved.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
				// written becomes true only after the stream has been flushed and closed without
				// an exception.
				written = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The old foreground bitmap is recycled before the decode replaces it. If writing or
			// decoding fails, mBitmap holds null and the view keeps its own copy of its bitmap.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			mBitmap = written ? BitmapFactory.decodeFile(fileNameFG) : null;
			if (mBitmap != null) {
				imageView.setImageBitmap(mBitmap);
				imageView.invalidate();
			}
			
			// The background is always rebuilt from the reduced original, using the effect the tap
			// just stored.
			blurImage(
					self(),
					imageView,
					fileNameBG,
					Utils.getFolderPath(getApplicationContext()
							.getString(R.string.photoFolder))
							+ "/.temp.jpg");
			
		}
	}
	
	/**
	 * Builds a preset whose single entry has no filters, so processing applies only what
	 * ImageProcessing does with the size that reduceSize passes in.
	 */
	private String createReduceSizeJSONPreset() {

		ArrayList<Filter> FilterArray;
		Filter[] filterArr;
		ArrayList<Preset> PresetArray;
		Preset[] presetArr;
		
		FilterArray = new ArrayList<Filter>();

		PresetArray = new ArrayList<Preset>();

		filterArr = new Filter[FilterArray.size()];

		FilterArray.toArray(filterArr);

		Preset presetBlur = new Preset();

		presetBlur.setFilters(filterArr);

		PresetArray.add(presetBlur);

		presetArr = new Preset[PresetArray.size()];

		PresetArray.toArray(presetArr);

		Presets effectsPreset = new Presets(null, presetArr, null);

		String presetsJson = effectsPreset.convertToJSON();

		Log.d("processing", presetsJson);

		return presetsJson;
	}
	
	private void reduceSize(Context context, String inFile, String outFile) {
		// The 800 by 800 size goes to ImageProcessing together with the empty preset, and
		// processing runs asynchronously. Only onSuccess acts: on failure or cancellation, no
		// preview is built and the screen is not locked.
		ImageProcessing ip = new ImageProcessing(context,
				createReduceSizeJSONPreset(), 800, 800, new ProcessingCallback() {
					
					@Override
					public void onSuccess(String outFileName) {
						// The path is saved before the preview is built, so a later launch without
						// URIs opens the reduced copy.
						saveOriginalFilePath(reduceSizeFileName);
						createAndConfigurePreview(reduceSizeFileName);
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFail(Throwable t) {
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void onBitmapCreated(Image2 bitmap) {
					}

					@Override
					public void onBitmapCreatedOpenCV() {
					}

					@Override
					public void onBitmapCreated(Bitmap bitmap) {
					}
		});

		List<String> inFiles = new ArrayList<String>();
		inFiles.add(inFile);
		ip.processPictureAsync(inFiles, outFile);

	}

	private void blurImage(Context context, final EraseView eraseView,
			String inFile, String outFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the dimensions are read and no pixels are allocated.
		// If the file can't be decoded, the width and height come back as -1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(inFile, options);
		int width = options.outWidth;
		int height = options.outHeight;

		// Passing the input's own dimensions keeps the background the same size as the reduced
		// foreground.
		ImageProcessing ip = new ImageProcessing(context,
				createBlurJSONPreset(), width, height, new ProcessingCallback() {

					@Override
					public void onSuccess(String outFileName) {
						// If the output file can't be decoded, setBGImage receives null; the
						// overlay is unlocked in either case.
						eraseView.setBGImage(BitmapFactory.decodeFile(outFileName));
						unlockScreen();
					}

					@Override
					public void onStart() {
						// The lock here is paired with an unlock in onSuccess, onFail and
						// onCancelled.
						lockScreen();
					}

					@Override
					public void onFail(Throwable t) {
						unlockScreen();
					}

					@Override
					public void onCancelled() {
						unlockScreen();
					}

					@Override
					public void onBitmapCreated(Image2 bitmap) {
					}

					@Override
					public void onBitmapCreatedOpenCV() {
					}

					@Override
					public void onBitmapCreated(Bitmap bitmap) {
					}

				});

		List<String> inFiles = new ArrayList<String>();
		inFiles.add(inFile);
		ip.processPictureAsync(inFiles, outFile);

	}
	
	/**
	 * The index of the selected filter slot, starting at 2. setCurrentFilterImage reads it to
	 * highlight buttons and createBlurJSONPreset reads it to pick the chain; setFGImage is the
	 * only method that changes it.
	 */
	private int effect = 2; 
	
}
