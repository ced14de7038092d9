/*
 * Checks what MainActivity puts in its bottom ad area. It can be an in-house image banner that
 * opens the advertised app's store page, or an AdMob banner that is added only when its listener
 * reports a loaded ad. Once ProMode reports paid mode, the area holds nothing. The activity's
 * private adView field is read by reflection.
 */
package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class BannerTest extends AppTestBase {
    private static final String ADVERTISED = "com.example.highrocket.android";

    private static ViewGroup bottom(MainActivity activity) {
        return (ViewGroup) activity.findViewById(R.id.relativeBottomAds);
    }

    private static AdView adView(MainActivity activity) throws Exception {
        // The field is private, so it is read by reflection. getDeclaredField throws
        // NoSuchFieldException if the field is renamed or removed.
        Field adView = MainActivity.class.getDeclaredField("adView");
        adView.setAccessible(true);
        return (AdView) adView.get(activity);
    }

    @Test
    public void inHouseBannerOpensTheStorePageOfItsApp() {
        // picked at random on about two launches in five; the AdMob banner adds nothing until loaded
        MainActivity activity = launch();
        // Allows up to 50 more launches and stops at the first one whose bottom area has a child.
        // At about two in five per launch, the chance that all 51 launches miss is tiny.
        for (int i = 0; i < 50 && bottom(activity).getChildCount() == 0; i++) {
            activity = launch();
        }
        View banner = bottom(activity).getChildAt(0);
        assertTrue(banner instanceof ImageView);
        banner.performClick();
        assertEquals("market://details?id=" + ADVERTISED, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void admobBannerShowsOnceItsAdIsLoaded() throws Exception {
        // with the advertised app installed the banner is always AdMob's
        install(ADVERTISED);
        MainActivity activity = launch();
        AdView ad = adView(activity);
        assertEquals(AdSize.BANNER, ad.getAdSize());
        // Right after launch the area must still be empty.
        assertEquals(0, bottom(activity).getChildCount());

        // as the ad network does when an ad arrives; none reaches this host
        ad.getAdListener().onAdLoaded();
        assertSame(ad, bottom(activity).getChildAt(0));
    }

    @Test
    public void paidModeShowsNoBanner() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(ProMode.isInPaidMode(app));

        // Once the app and the prokey package share one signature, isInPaidMode must turn true, as
        // the assert below requires.
        Signature key = new Signature("5e1f");
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        self.signatures = new Signature[] {key};
        shadowOf(app.getPackageManager()).installPackage(self);
        install("com.example.searcheverything.prokey", key);
        assertTrue(ProMode.isInPaidMode(app));

        MainActivity activity = launch();
        assertEquals(0, bottom(activity).getChildCount());
        // In paid mode the adView field stays null, so no AdView is built at all.
        assertNull(adView(activity));
    }
}
