/*
 * Robolectric tests that drive BackgroundManualEraserActivity through EraserScreen: launching with
 * a picture, switching background effects, erasing by drag, saving, back navigation, ads and the
 * store. Pictures and intermediate files are read back from the photo folder by name, so the tests
 * check what the screen wrote as well as what it shows. BillingService is reset before each test
 * so purchases never carry over.
 */
package com.zentenia.app_photoeditor;

import static com.zentenia.app_photoeditor.EraserScreen.DARK;
import static com.zentenia.app_photoeditor.EraserScreen.LIGHT;
import static com.zentenia.app_photoeditor.EraserScreen.assertColor;
import static com.zentenia.app_photoeditor.EraserScreen.launch;
import static com.zentenia.app_photoeditor.EraserScreen.photoFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.photoeditorapps.sketchcamera.R;
import com.zentenia.views.EraseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {

	/**
	 * Suffixes of the ivFilter buttons and cartoonpack drawables the tests step through.
	 */
	private static final int[] EFFECTS = { 0, 2, 3, 5, 6, 8, 10, 11, 12, 13, 15, 16, 18 };
	/**
	 * Expected colours where the effect-2 background shows through on the dark and on the light
	 * half of the picture.
	 */
	private static final int PATTERN_DARK = Color.rgb(35, 35, 35);
	private static final int PATTERN_LIGHT = Color.rgb(203, 203, 203);

	private File picture;

	@Before
	public void setUp() throws Exception {
		BillingService.reset();
		// A fresh 1200x900 picture for each test; the screen reduces it to 800x600, the size the
		// pixel coordinates below refer to.
		picture = EraserScreen.picture(1200, 900);
	}

	@Test
	public void opensThePictureReducedWithEffectTwoBehind() throws Exception {
		BackgroundManualEraserActivity activity = launch(picture, false);
		// 1200x900 scales by 2/3 to 800x600.
		Bitmap reduced = decode(".reduce_size.jpg");
		assertEquals(800, reduced.getWidth());
		assertEquals(600, reduced.getHeight());
		assertColor(DARK, foreground(activity).getPixel(100, 300), 4);
		assertColor(LIGHT, foreground(activity).getPixel(700, 300), 4);
		assertColor(PATTERN_DARK, decode(".temp.jpg").getPixel(100, 300), 4);
		assertColor(PATTERN_LIGHT, decode(".temp.jpg").getPixel(700, 300), 4);
		assertUnlocked(activity);

		// With the background file gone and no picture given, a launch still shows the earlier
		// foreground and writes .temp.jpg again.
		photoFile(".temp.jpg").delete();
		activity = launch(null, false);
		assertColor(LIGHT, foreground(activity).getPixel(700, 300), 4);
		assertTrue(photoFile(".temp.jpg").exists());

		// A 400x300 picture is already small enough and stays 400 wide.
		launch(EraserScreen.picture(400, 300), false);
		assertEquals(400, decode(".reduce_size.jpg").getWidth());
	}

	@Test
	public void aFileThatIsNoPictureEndsUnlocked() throws Exception {
		BackgroundManualEraserActivity activity = launch(picture, false);
		// Replacing the reduced file with text makes the next effect build fail; the lock overlay
		// still has to end hidden.
		FileWriter writer = new FileWriter(photoFile(".reduce_size.jpg"));
		writer.write("no picture");
		writer.close();
		activity.findViewById(R.id.ivFilter8).performClick();
		EraserScreen.idle();
		assertUnlocked(activity);

		// Opening a file that is not a picture leaves no foreground bitmap but still unlocks the
		// screen.
		activity = launch(photoFile(".reduce_size.jpg"), false);
		assertNull(foreground(activity));
		assertUnlocked(activity);

		// a media URI whose row is gone
		Uri uri = Uri.parse("content://media/external/images/media/7");
		RoboCursor noRows = new RoboCursor();
		noRows.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
		noRows.setResults(new Object[0][]);
		shadowOf(activity.getContentResolver()).setCursor(uri, noRows);
		Intent intent = new Intent(activity, BackgroundManualEraserActivity.class)
				.putExtra("uris", new Parcelable[] { uri });
		activity = Robolectric.buildActivity(BackgroundManualEraserActivity.class, intent).setup().get();
		EraserScreen.idle();
		assertNull(foreground(activity));
		assertUnlocked(activity);
	}

	@Test
	public void eachFilterButtonRebuildsTheBackgroundWithItsEffect() {
		BackgroundManualEraserActivity activity = launch(picture, false);
		// Erases a spot before the first tap, which the end of the test checks.
		drag(activity, 100, 300, 120, 300);
		for (int effect : EFFECTS) {
			button(activity, effect).performClick();
			EraserScreen.idle();
			for (int other : EFFECTS) {
				// Only the tapped effect's button shows its "on" drawable; every other one shows
				// "off".
				assertEquals(drawable(activity, other, other == effect),
						shadowOf(button(activity, other).getBackground()).getCreatedFromResId());
			}
			assertUnlocked(activity);
			Bitmap background = decode(".temp.jpg");
			int dark = background.getPixel(100, 300);
			int light = background.getPixel(700, 300);
			// Effect 0 keeps the picture's colours, effect 8 turns them to black and white, and
			// every other effect moves at least one sample by more than 8 in summed channel
			// difference.
			if (effect == 0) {
				assertColor(DARK, dark, 4);
				assertColor(LIGHT, light, 4);
			} else if (effect == 8) {
				assertColor(Color.BLACK, dark, 4);
				assertColor(Color.WHITE, light, 4);
			} else {
				assertTrue(distance(DARK, dark) > 8 || distance(LIGHT, light) > 8);
			}
		}
		// the first tap flattened the erased spot over the effect-2 background into .part.png
		assertColor(PATTERN_DARK, decode(".part.png").getPixel(110, 300), 4);
		assertColor(PATTERN_DARK, foreground(activity).getPixel(110, 300), 4);
	}

	@Test
	public void aDragErasesTheForegroundUnderTheFinger() {
		BackgroundManualEraserActivity activity = launch(picture, false);
		drag(activity, 380, 300, 480, 300);
		Bitmap foreground = foreground(activity);
		// The stroke from x 380 to 480 along row 300 clears alpha at 400 and 460; pixels 200 rows
		// below and far to the left keep full alpha.
		assertEquals(0, Color.alpha(foreground.getPixel(400, 300)));
		assertEquals(0, Color.alpha(foreground.getPixel(460, 300)));
		assertEquals(255, Color.alpha(foreground.getPixel(400, 500)));
		assertEquals(255, Color.alpha(foreground.getPixel(100, 100)));
		// The view's saved bitmap shows the light pattern of the background where the foreground
		// was cleared.
		assertColor(PATTERN_LIGHT, eraseView(activity).getSavedBitmap().getPixel(460, 300), 4);
	}

	@Test
	public void theSliderSetsTheBrushWidth() {
		BackgroundManualEraserActivity activity = launch(picture, false);
		SeekBar slider = activity.findViewById(R.id.sbStrokeWidth);
		// At progress 0 the brush does not reach 60 pixels below the stroke; at 85 it does.
		slider.setProgress(0);
		drag(activity, 200, 300, 220, 300);
		assertEquals(255, Color.alpha(foreground(activity).getPixel(210, 360)));
		slider.setProgress(85);
		drag(activity, 600, 300, 620, 300);
		assertEquals(0, Color.alpha(foreground(activity).getPixel(610, 360)));
	}

	@Test
	public void saveWritesTheComposedPictureAndOpensChooseProcessing() {
		BackgroundManualEraserActivity activity = launch(picture, false);
		drag(activity, 100, 300, 120, 300);
		activity.findViewById(R.id.imgSaveHdr).performClick();
		File saved = photoFile("erase_manual.jpg");
		Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
		// The saved file is the composed 800x600 picture: the erased spot shows the dark pattern,
		// and the untouched light half stays LIGHT.
		assertEquals(800, bitmap.getWidth());
		assertEquals(600, bitmap.getHeight());
		assertColor(PATTERN_DARK, bitmap.getPixel(110, 300), 6);
		assertColor(LIGHT, bitmap.getPixel(700, 300), 6);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChooseProcessingActivity.class.getName(), next.getComponent().getClassName());
		// The next screen gets the saved path as a one-element uris array and start_from_camera
		// true, even for a screen launched with false.
		assertArrayEquals(new Parcelable[] { Uri.parse(saved.getPath()) }, next.getParcelableArrayExtra("uris"));
		assertTrue(next.getBooleanExtra("start_from_camera", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOpensTheCameraOrTheHomeScreen() {
		for (boolean fromCamera : new boolean[] { true, false }) {
			BackgroundManualEraserActivity activity = launch(picture, fromCamera);
			activity.findViewById(R.id.btnBack).performClick();
			// Coming from the camera, back returns to CameraPreviewActivity, otherwise to whatever
			// SplashActivity names as home; the screen finishes either way.
			Class<?> expected = fromCamera ? CameraPreviewActivity.class : SplashActivity.getHomeScreenClass(activity);
			assertEquals(expected.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void theBannerLoadsAndThenTheRemoveAdsButtonShows() {
		BackgroundManualEraserActivity activity = launch(picture, false);
		TextView adView = activity.findViewById(R.id.adView);
		// The banner shows the text "Ad" once loaded, and the remove-ads button then shows as
		// well.
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals("Ad", adView.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_ads).getVisibility());
	}

	@Test
	public void theFirstStartShowsTheInterstitialAndTheSecondThePromo() {
		launch(picture, false);
		// Starts are counted across launches: the first shows the interstitial, the second a
		// dialog whose title ends in "Promo".
		assertEquals("Interstitial ad", dialogTitle());
		launch(picture, false);
		assertTrue(dialogTitle().endsWith("Promo"));
	}

	@Test
	public void theRateDialogShowsFromTheTenthStartAndAdsStayHidden() {
		// Seeds one stored product id, remove_ads, so the banner and the remove-ads button stay
		// hidden from the first start.
		RuntimeEnvironment.getApplication().getSharedPreferences("productIds", Activity.MODE_PRIVATE).edit()
				.putInt("ProductIdsCount", 1).putString("productId0", "remove_ads").commit();
		ActivityController<BackgroundManualEraserActivity> controller = EraserScreen.launchController(picture, false);
		Activity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.remove_ads).getVisibility());
		// The launch was start 1 and this loop makes starts 2 to 9, with no dialog yet; the next
		// restart is start 10.
		for (int start = 2; start <= 9; start++) {
			controller.stop().start();
		}
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		controller.stop().start();
		assertEquals(activity.getString(R.string.rateTitle), dialogTitle());
	}

	@Test
	public void removeAdsBuysThroughTheStore() {
		BackgroundManualEraserActivity activity = launch(picture, false);
		View removeAds = activity.findViewById(R.id.remove_ads);
		// With billing available but purchases failing, the error message is toasted; with billing
		// off, a second toast appears and the banner stays.
		removeAds.performClick();
		assertEquals(activity.getString(R.string.remove_ads_purchased_error), ShadowToast.getTextOfLatestToast());
		BillingService.setAvailable(false);
		removeAds.performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

		BillingService.setAvailable(true);
		BillingService.setPurchasesGoThrough(true);
		// A purchase that goes through toasts success, hides banner and button, records
		// remove_ads, and makes a new launch start with ads hidden.
		removeAds.performClick();
		assertEquals(activity.getString(R.string.remove_ads_purchased_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, removeAds.getVisibility());
		assertEquals(Collections.singletonList("remove_ads"), activity.getProductIds());
		assertTrue(launch(picture, false).IsAdsHidden());
	}

	@Test
	public void theBuyDialogHandsThePickedIdToThePurchase() {
		BackgroundManualEraserActivity activity = launch(picture, false);
		activity.showBuyDialog(new ArrayList<String>(Arrays.asList("pack_all", "remove_ads")));
		// The dialog was started for a result; an OK with no data already hides the banner without
		// recording a product.
		Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, null);
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

		FacebookActivity dialog = Robolectric.buildActivity(FacebookActivity.class, buy).setup().get();
		ListView list = (ListView) shadowOf(dialog).getContentView();
		assertEquals("remove_ads", list.getAdapter().getItem(1));
		// Picking row 0 returns pack_all; once purchases go through, handing that result back
		// records pack_all as the only product id.
		shadowOf(list).performItemClick(0);
		BillingService.setPurchasesGoThrough(true);
		shadowOf(activity).receiveResult(buy, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals(Collections.singletonList("pack_all"), activity.getProductIds());
	}

	@Test
	public void anyOfTheRulesHidesTheAds() {
		BackgroundManualEraserActivity activity = launch(picture, false);
		assertFalse(activity.IsAdsHidden());
		// Each rule is checked alone, with a reset in between: a bought pack_all, a bought
		// remove_ads, the promo_app_installed preference, and a stored product id.
		BillingService.markBought("pack_all");
		assertTrue(activity.IsAdsHidden());
		BillingService.reset();
		BillingService.markBought("remove_ads");
		assertTrue(activity.IsAdsHidden());
		BillingService.reset();
		activity.getSharedPreferences("promo_app", Activity.MODE_PRIVATE).edit()
				.putBoolean("promo_app_installed", true).commit();
		assertTrue(activity.IsAdsHidden());
		activity.getSharedPreferences("promo_app", Activity.MODE_PRIVATE).edit().clear().commit();
		assertFalse(activity.IsAdsHidden());
		activity.addProductId("pack_all");
		assertTrue(activity.IsAdsHidden());
	}

	private static void assertUnlocked(Activity activity) {
		// Both the lock image and its progress bar have to be INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgLockScreen).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbLockScreen).getVisibility());
	}

	private static Bitmap decode(String name) {
		return BitmapFactory.decodeFile(photoFile(name).getPath());
	}

	private static EraseView eraseView(Activity activity) {
		return activity.findViewById(R.id.eraser_image);
	}

	private static Bitmap foreground(Activity activity) {
		return eraseView(activity).getImageBitmap();
	}

	private static View button(Activity activity, int effect) {
		// Resolves ivFilter<n> by name, so the EFFECTS numbers have to match ids in the layout.
		return activity.findViewById(activity.getResources().getIdentifier("ivFilter" + effect, "id",
				activity.getPackageName()));
	}

	private static int drawable(Activity activity, int effect, boolean on) {
		// E.g. effect 2 turned on gives cartoonpack_2on.
		return activity.getResources().getIdentifier("cartoonpack_" + effect + (on ? "on" : "off"),
				"drawable", activity.getPackageName());
	}

	private static int distance(int a, int b) {
		// Summed channel difference: (10, 20, 30) and (12, 18, 30) give 4.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}

	private static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails unless the latest alert dialog is still showing.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getTitle().toString();
	}

	/** Drags from bitmap pixel (x1, y1) to (x2, y2) on the shown picture, once the view has drawn. */
	private static void drag(Activity activity, int x1, int y1, int x2, int y2) {
		EraseView view = eraseView(activity);
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// The 800x600 picture is fitted into the view, centred and never enlarged, so a bitmap
		// point maps to offset + point * scale; e.g. a 400x600 view gives scale 0.5, offsetX 0 and
		// offsetY 150.
		float scale = Math.min(1f, Math.min(view.getWidth() / 800f, view.getHeight() / 600f));
		int offsetX = (int) ((view.getWidth() - 800 * scale) / 2);
		int offsetY = (int) ((view.getHeight() - 600 * scale) / 2);
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Down at the start, a move to the end, then up at the end, making one stroke.
		int[][] points = { { x1, y1 }, { x2, y2 }, { x2, y2 } };
		for (int i = 0; i < 3; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], offsetX + points[i][0] * scale,
					offsetY + points[i][1] * scale, 0));
		}
	}
}
