/*
 * Checks SkuMetaConfig built from the launcher's manifest and through its string and int
 * constructors, and checks the Free suffix on titles for free SKU ids. forms joins the market type
 * id, SKU id and paid string, so one assertion covers all three.
 */
package com.evtetec.GameApp.Activities.SKUz;

import com.evtetec.GameApp.App.GlobalInfo.GlobalAppConfigInfo_Mickey;
import com.evtetec.ZeDetective.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class SkuMetaConfigTest {
    private static String forms(SkuMetaConfig config) {
        return config.GetSkuMarketTypeId() + " " + config.GetSkuIdAsString() + " " + config.GetSkuIsPaidAppAsString();
    }

    @Test
    public void manifestGivesTheGoogleFreeSku() {
        // setup() runs onCreate, so the activity already holds a config read from the same
        // manifest, which must agree with the one populated here.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("google", activity.SkuQuery_GetPackageInfo().GetSkuIdAsString());

        SkuMetaConfig config = new SkuMetaConfig();
        config.PopulateFromAndroidManifest(activity);
        assertEquals("12 google free", forms(config));
        assertEquals("market://details?id=com.evtetec.ZeDetective", config.GetUrlRateApp());
        assertEquals("market://details?id=com.evtetec.ZeDetective", config.GetUrlVisitApp());
        assertEquals("com.evtetec.ZeDetective", config.GetBundleInfoTag());
    }

    @Test
    public void marketsAndTypesMapBothWays() {
        // The string constructor matches market and type ignoring case: Google with premium gives
        // 10, and amazon with FREE gives 13.
        assertEquals("10 google premium", forms(new SkuMetaConfig("Google", "premium", "rate", "visit", "bundle")));
        assertEquals("13 amazon free", forms(new SkuMetaConfig("amazon", "FREE", "rate", "visit", "bundle")));
        // The int constructor takes the id directly, then rate, visit, upsell and bundle; a null
        // rate URL comes back as "".
        assertEquals("11 amazon premium", forms(new SkuMetaConfig(11, null, "visit", "upsell", "bundle")));
        // An unknown market name, or null market and type, falls back to id 0 and Generic; an id
        // with no known type keeps its number but reports Unknown.
        assertEquals("0 Generic Generic", forms(new SkuMetaConfig("market", "free", "rate", "visit", "bundle")));
        assertEquals("7 Unknown Unknown", forms(new SkuMetaConfig(7, "rate", "visit", "upsell", "bundle")));
        assertEquals("0 Generic Generic", forms(new SkuMetaConfig(null, null, "rate", "visit", "bundle")));
        assertEquals("", new SkuMetaConfig(11, null, "visit", "upsell", "bundle").GetUrlRateApp());
    }

    @Test
    public void freeSkusGetTheFreeTitle() {
        // Ids 12 and 13 are free and 10 and 11 are paid, so each free full title is the paid title
        // plus " Free".
        String title = GlobalAppConfigInfo_Mickey.GetAppTitle_Internal_Full(10);
        assertEquals(title + " Free", GlobalAppConfigInfo_Mickey.GetAppTitle_Internal_Full(12));
        assertEquals(title + " Free", GlobalAppConfigInfo_Mickey.GetAppTitle_Internal_Full(13));
        assertEquals(title, GlobalAppConfigInfo_Mickey.GetAppTitle_Internal_Full(11));
        assertNotEquals(title, GlobalAppConfigInfo_Mickey.GetAppTitle_Internal_Short(12));
    }
}
