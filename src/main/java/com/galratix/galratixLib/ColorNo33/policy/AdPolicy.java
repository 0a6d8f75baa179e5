package com.galratix.galratixLib.ColorNo33.policy;

/**
 * The fixed policy of this build: a normal store build with ads, where the no-ads purchase removes
 * them, and with the developer tools (debug hints, auto conversion) switched off.
 */
public class AdPolicy {
	/** An ad-free edition (no ads, no analytics) — not this build. */
	public static boolean isAdFree() {
		return false;
	}

	/** Ads shown even after the no-ads purchase — not in this build. */
	public static boolean isAdsForced() {
		return false;
	}

	/** Ads switched off without a purchase — not in this build. */
	public static boolean isAdsDisabled() {
		return false;
	}

	/** Debug helpers (auto-filling hints on long press) — off. */
	public static boolean isDebugMode() {
		return false;
	}

	/** The auto-hint on a long press of the SVG tool button (a developer aid) — off. */
	public static boolean isHintEnabled() {
		return false;
	}

	/** Developer tools of the photo converter (auto conversion lists, 24-colour button) — off. */
	public static boolean isDevToolsEnabled() {
		return false;
	}

	/** The mask mode of the photo-to-puzzle screen — shown. */
	public static boolean isMaskModeEnabled() {
		return true;
	}
}
