/*
 * Robolectric tests for the agreement dialog. Agreeing and declining each store two things in
 * SettingsUtil, whether the user agreed and that the agreement was read, and each finishes the
 * dialog. Declining also finishes the game activity registered with SDKManager. The message must
 * show the app name whether the manifest gives its label as a resource or as plain text. The link
 * span opens the full agreement screen, and a back press leaves the dialog open.
 */
package com.brilavan.huawei.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brilavan.ad.common.SDKManager;
import com.brilavan.huawei.util.SettingsUtil;
import com.huawei.openalliance.ad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HuaweiProtocolDialogActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views and click
     * listeners exist; each test gets a fresh dialog.
     */
    private static HuaweiProtocolDialogActivity open() {
        return Robolectric.buildActivity(HuaweiProtocolDialogActivity.class).setup().get();
    }

    @Test
    public void agreeStoresTheAcceptanceAndCloses() {
        HuaweiProtocolDialogActivity dialog = open();
        dialog.findViewById(R.id.btn_positive).performClick();
        SettingsUtil settings = SettingsUtil.getInstance(dialog);
        assertTrue(settings.isAgreeProtocol());
        assertTrue(settings.isReadProtocol());
        assertTrue(dialog.isFinishing());
    }

    /** The game activity's finish() throws, so the test stops on the decline path before System.exit. */
    @Test
    public void declineStoresTheRefusalAndClosesTheGame() {
        // A local exception type, so that only this throw, and no other RuntimeException, counts
        // as the game being closed.
        class GameClosed extends RuntimeException {
        }
        // Registered as the current activity so that the decline path reaches this finish()
        // instead of a real game screen.
        SDKManager.getInstance().setCurrentActivity(new Activity() {
            @Override
            public void finish() {
                throw new GameClosed();
            }
        });
        HuaweiProtocolDialogActivity dialog = open();
        try {
            dialog.findViewById(R.id.btn_negative).performClick();
            fail("the game activity was not closed");
        } catch (GameClosed expected) {
        } finally {
            // Cleared in finally so that the throwing activity does not stay in the SDKManager
            // singleton and affect later tests.
            SDKManager.getInstance().setCurrentActivity(null);
        }
        // These asserts run after the throw cut the click short, so they only pass if the dialog
        // stores the refusal and finishes itself before it finishes the game activity.
        SettingsUtil settings = SettingsUtil.getInstance(dialog);
        assertFalse(settings.isAgreeProtocol());
        assertTrue(settings.isReadProtocol());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void showsTheAppNameAndItsLinkOpensTheAgreement() {
        HuaweiProtocolDialogActivity dialog = open();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString().contains("Brilavan SDKs"));
        TextView bottom = dialog.findViewById(R.id.tv_msg2);
        Spanned text = (Spanned) bottom.getText();
        // Takes the first clickable span in the lower message; the test expects it to cover
        // exactly the word "here".
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("here", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(bottom);
        // Robolectric records started intents instead of launching them, so the next recorded
        // intent shows which activity the link asked for.
        Intent started = shadowOf(dialog).getNextStartedActivity();
        assertEquals(HuaweiOtherProtocolActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void showsAnAppNameGivenAsPlainTextInTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        // This must happen before open(): with labelRes cleared and nonLocalizedLabel set, the
        // package manager reports the label as plain text, which is the second way the dialog has
        // to read the app name.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.labelRes = 0;
        info.nonLocalizedLabel = "Plain Label Game";
        HuaweiProtocolDialogActivity dialog = open();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString().contains("Plain Label Game"));
    }

    @Test
    public void backDoesNotCloseIt() {
        HuaweiProtocolDialogActivity dialog = open();
        // Both the down and the up event are sent, so the dialog must ignore back on either one to
        // stay open.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isFinishing());
    }
}
