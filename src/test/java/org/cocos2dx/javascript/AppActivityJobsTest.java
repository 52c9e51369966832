/*
 * Drives AppActivity's purchase, sound, network and back-key jobs through a launched activity and
 * checks what each one shows and what script it sends. Each test first starts the game with
 * StartGameTest.launch and then calls an AppActivity entry point. It runs the main looper with
 * idle so that queued dialogs and callbacks happen, then reads back the dialog, the latest toast,
 * or the scripts logged under the bridge's tag. ShadowBilling replaces doBilling where a test
 * needs a paid or cancelled answer; otherwise doBilling answers 2, unpaid.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;

import cn.cmgame.billing.api.GameInterface;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AppActivityJobsTest {

    /** Answers doBilling with the result that a test sets, and keeps the pay codes it is given. */
    @Implements(GameInterface.class)
    public static class ShadowBilling {
        /**
         * The result code passed to the pay callback; the tests set 1 for paid and 3 for cancelled
         * before buying.
         */
        static int answer;
        /**
         * This list is never cleared, so reading it by index type - 1 holds only while a single
         * test buys through this shadow.
         */
        static final List<String> payCodes = new ArrayList<>();

        @Implementation
        protected static void doBilling(Context context, boolean useSdkUi, boolean repeated,
                String billingIndex, String cpParam, GameInterface.IPayCallback callback) {
            payCodes.add(billingIndex);
            callback.onResult(answer, billingIndex, null);
        }
    }

    /**
     * The confirmation message expected for purchase types 1 to 5, at index type - 1.
     */
    private static final String[] PRICE_LINES = {
            "你确定要花0.1元购买1条命吗？", "你确定要花2元购买22条命吗？", "你确定要花4元购买45条命吗？",
            "你确定要花6元购买70条命吗？", "你确定要花8元购买100条命吗？"};
    /**
     * The lives each type adds once paid, in the same order as PRICE_LINES.
     */
    private static final int[] LIVES = {1, 22, 45, 70, 100};

    /**
     * Runs the tasks queued on the main looper, so dialogs and callbacks posted there have
     * happened before a test looks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the scripts sent through Cocos2dxJavascriptJavaBridge.evalString, which writes each
     * one to the log under this tag, in the order they were sent.
     */
    private static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** payAction(type), then the confirmation dialog's button. */
    private static AlertDialog answerPurchase(int type, int button) {
        AppActivity.payAction(type);
        idle();
        // The latest dialog is the confirmation that this payAction opened, because idle has run
        // it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void unpaidPurchaseShowsFailureAndAddsNoLife() throws Exception {
        StartGameTest.launch();

        // Type 3 with the default doBilling answer of 2, so the purchase fails and no life is
        // added.
        AlertDialog dialog = answerPurchase(3, DialogInterface.BUTTON_POSITIVE);

        assertEquals("购买生命", shadowOf(dialog).getTitle().toString());
        assertEquals("购买道具失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(scripts().isEmpty());
    }

    @Test
    @Config(shadows = ShadowBilling.class, instrumentedPackages = "cn.cmgame.billing.api")
    public void paidPurchaseAddsThatTypesLivesAndCancelledOneSaysSo() throws Exception {
        StartGameTest.launch();
        ShadowBilling.answer = 1;
        // Each paid type adds one script, so after type n the list holds n scripts and the new one
        // is at n - 1; for type 3 the pay code is "003" and the script adds 45 lives.
        for (int type = 1; type <= 5; type++) {
            AlertDialog dialog = answerPurchase(type, DialogInterface.BUTTON_POSITIVE);

            assertEquals(PRICE_LINES[type - 1], shadowOf(dialog).getMessage().toString());
            assertEquals("00" + type, ShadowBilling.payCodes.get(type - 1));
            assertEquals("menuViewLayer.addLife(" + LIVES[type - 1] + ")", scripts().get(type - 1));
        }

        // Code 3 cancels the purchase: a toast says so and no script is added, so the count stays
        // at 5.
        ShadowBilling.answer = 3;
        answerPurchase(2, DialogInterface.BUTTON_POSITIVE);

        assertEquals("购买道具取消！", ShadowToast.getTextOfLatestToast());
        assertEquals(5, scripts().size());
    }

    @Test
    public void decliningResumesTheProgressBarForTypeOneAlone() throws Exception {
        StartGameTest.launch();

        // Declining type 1 resumes the progress bar, while declining type 2 adds nothing, which
        // leaves one script in all and no toast.
        AlertDialog dialog = answerPurchase(1, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        answerPurchase(2, DialogInterface.BUTTON_NEGATIVE);

        List<String> scripts = scripts();
        assertEquals(1, scripts.size());
        assertEquals("m_helloworldLayer.progress.resume();", scripts.get(0));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameSoundFollowsTheSdksMusicSetting() throws Exception {
        StartGameTest.launch();

        // gameSound(7) gives 1 while the SDK's isMusicEnabled answers true.
        assertEquals(1, AppActivity.gameSound(7));
    }

    @Test
    public void localIpAddressIsTheWifiAddressCachedAtStart() throws Exception {
        // The connection info must be set before launch, because the address is taken when the
        // activity starts.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.1.2.3"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);

        StartGameTest.launch();

        assertEquals("127.1.2.3", AppActivity.getLocalIpAddress());
    }

    @Test
    public void backAsksToLeaveOnceAndOtherKeysPassOn() throws Exception {
        Activity activity = StartGameTest.launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back press is consumed and opens the exit dialog; cancelling that dialog
        // leaves the activity running.
        assertTrue(activity.dispatchKeyEvent(back));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // A repeat of the held back key, with repeat count 1, opens no second dialog, so only one
        // has been shown.
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, back.getEventTime(), 1));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Keys other than back are not consumed, so dispatchKeyEvent returns false.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
