/*
 * Robolectric tests for the agreement screen. The first sets a company name on the ConfigVigame
 * singleton, then checks three things: the screen loads the bundled agreement page with JavaScript
 * enabled, it exposes that name through a JavaScript interface registered as "protocol", and the
 * page really calls that interface. The second checks that the title bar's back button finishes
 * the activity.
 */
package com.brilavan.huawei.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brilavan.core.kinetic.config.ConfigVigame;
import com.huawei.openalliance.ad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HuaweiOtherProtocolActivityTest {

    @Test
    public void showsTheAgreementWithTheCompanyName() throws Exception {
        // The bridge must later return exactly this value, so the config is set before the screen
        // is built.
        ConfigVigame.getInstance().setCompany("Brilavan Games");
        HuaweiOtherProtocolActivity screen = Robolectric.buildActivity(HuaweiOtherProtocolActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.tv_msg);
        assertEquals("file:///android_asset/agreement.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        Object bridge = shadowOf(web).getJavascriptInterface("protocol");
        assertEquals("Brilavan Games", ((HuaweiOtherProtocolActivity.CompanyNameBridge) bridge).getCompanyName());
        // The shadow WebView runs no JavaScript, so the asset is read directly to confirm that the
        // page asks the bridge for the name.
        try (InputStream page = screen.getAssets().open("agreement.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("window.protocol.getCompanyName()"));
        }
    }

    @Test
    public void backButtonClosesIt() {
        HuaweiOtherProtocolActivity screen = Robolectric.buildActivity(HuaweiOtherProtocolActivity.class).setup().get();
        screen.findViewById(R.id.btn_title_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
