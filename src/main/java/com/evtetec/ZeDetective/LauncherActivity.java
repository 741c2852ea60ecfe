/*
 * Sets the static publisher id, ad zone ids and upsell link that the inherited ad code reads. The
 * static block runs once when the class loads, so the values are in place before any instance is
 * built.
 */
package com.evtetec.ZeDetective;

import com.evtetec.common.WMWActivityFree;

/**
 * The launcher: the free game screen with this app's ad configuration.
 */
public class LauncherActivity extends WMWActivityFree
{
	static {
		kBurstlyPublisherID = "zedetective-publisher";

		kBurstlyZone_BootInterstitial = "zone-boot-interstitial";
		kBurstlyZone_PregameInterstitial = "zone-pregame-interstitial";
		kBurstlyZone_MenuOverlay = "zone-menu-overlay";
		kBurstlyZone_MainMenu = "zone-main-menu";
		kBurstlyZone_WorldSelect = "zone-world-select";
		kBurstlyZone_LevelSelect = "zone-level-select";
		kBurstlyZone_Results = "zone-results";
		kBurstlyZone_Collectibles = "zone-collectibles";
		kBurstlyZone_Achievements = "zone-achievements";
		kBurstlyZone_MainMenuInGamePromo = "zone-main-menu-promo";
		kBurstlyZone_PauseMenuCrossPromo = "zone-pause-menu-promo";

		kZoneMainMenu = "zone-main-menu-tile";
		// Indexed by level number: AdsTest shows cacheInterstitialPostGame(1) using
		// kBurstlyLevelZones[1].
		kBurstlyLevelZones = new String[] { "zone-level-1", "zone-level-2", "zone-level-3" };

		UPSELL_LINK = "market://details?id=com.evtetec.ZeDetective.full";
	}
}
