/*
 * Base for screens that sell items: the subclass supplies the layouts, the texts and the
 * remove-ads view, and hears each purchase result through onItemPurchased. makePurchase checks
 * store support, buys synchronously through BillingService, reports the result and then toasts the
 * subclass's message. Purchase state is read back from BillingService, with "pack_all" standing
 * for the full version.
 */
package com.zentenia.billing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.BillingService;

/**
 * An activity that sells items through the store. onCreate sets the layout for the orientation,
 * so a subclass finds its views after super.onCreate. The remove-ads button starts hidden and a
 * click on it buys getRemoveAdsPurchaseId().
 */
public abstract class BillingActivity extends Activity {

	public static final String FULL_VERSION_ID = "pack_all";

	protected abstract int getRootLayout();

	protected abstract int getPortraitLayout();

	protected abstract int getLandscapeLayout();

	protected abstract String getFlurryKey();

	protected abstract void onItemPurchased(String itemId, boolean result);

	/** Toasted after a purchase answer, unless empty. */
	protected abstract String getItemPurchasedNotification(String itemId, boolean result);

	protected abstract String getBillingUnavailableNotification();

	protected abstract String getBString();

	/** May be null: no remove-ads button. */
	protected abstract View getRemoveAdsButton();

	protected abstract String getRemoveAdsPurchaseId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait and landscape get their own layouts; any other orientation value, such as
		// undefined, falls back to the root layout.
		int orientation = getResources().getConfiguration().orientation;
		setContentView(orientation == Configuration.ORIENTATION_PORTRAIT ? getPortraitLayout()
				: orientation == Configuration.ORIENTATION_LANDSCAPE ? getLandscapeLayout()
						: getRootLayout());
		// getRemoveAdsButton is asked again on every use rather than kept, so it must return the
		// same view after setContentView; null means no button, and the show and hide calls then
		// do nothing.
		View removeAdsButton = getRemoveAdsButton();
		if (removeAdsButton != null) {
			removeAdsButton.setVisibility(View.GONE);
			removeAdsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					makePurchase(getRemoveAdsPurchaseId(), false);
				}
			});
		}
	}

	public void showRemoveAdsButton() {
		setRemoveAdsButtonVisibility(View.VISIBLE);
	}

	public void hideRemoveAdsButton() {
		setRemoveAdsButtonVisibility(View.GONE);
	}

	private void setRemoveAdsButtonVisibility(int visibility) {
		View removeAdsButton = getRemoveAdsButton();
		if (removeAdsButton != null) {
			removeAdsButton.setVisibility(visibility);
		}
	}

	/** Buys the item; the store sells subscriptions and single items alike. */
	public void makePurchase(String itemId, boolean subscription) {
		// When billing is unsupported, only the unavailable message shows and onItemPurchased is
		// not called.
		if (!BillingService.isBillingSupported(this)) {
			toast(getBillingUnavailableNotification());
			return;
		}
		boolean result = BillingService.purchase(this, itemId);
		// The subclass hears the result before the toast, so it can update its ads or views first;
		// a null or empty notification shows nothing.
		onItemPurchased(itemId, result);
		toast(getItemPurchasedNotification(itemId, result));
	}

	public boolean isItemPurchased(Context context, String itemId) {
		return BillingService.isPurchased(context, itemId);
	}

	public boolean isFullVersion() {
		return isItemPurchased(this, FULL_VERSION_ID);
	}

	private void toast(String text) {
		if (text != null && text.length() > 0) {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
}
