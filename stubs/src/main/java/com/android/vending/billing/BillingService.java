// Stand-in for the app store's billing service: nothing is owned and a purchase ends unpaid. Only
// a test's own call may make purchases go through, mark an item bought or make billing unavailable.
package com.android.vending.billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingService {

	private static final Set<String> owned = new HashSet<String>();
	private static boolean available = true;
	private static boolean purchasesGoThrough = false;

	public static boolean isBillingSupported(Context context) {
		return available;
	}

	public static boolean isPurchased(Context context, String itemId) {
		return owned.contains(itemId);
	}

	/** True when the item was bought. */
	public static boolean purchase(Context context, String itemId) {
		if (purchasesGoThrough) {
			owned.add(itemId);
		}
		return purchasesGoThrough;
	}

	/** For tests only, as the rest below. */
	public static void reset() {
		owned.clear();
		available = true;
		purchasesGoThrough = false;
	}

	public static void markBought(String itemId) {
		owned.add(itemId);
	}

	public static void setAvailable(boolean isAvailable) {
		available = isAvailable;
	}

	public static void setPurchasesGoThrough(boolean goThrough) {
		purchasesGoThrough = goThrough;
	}
}
