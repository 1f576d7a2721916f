package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hst.activity.JARActivity;
import com.android.hst.activity.LoginActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.RegisterActivity;
import com.android.hst.activity.RegistrationSuccessfulActivity;
import com.android.hst.activity.TradeOrderActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.fragment.TradeMenuFragment;
import com.android.yishua.R;

import backend.stub.Backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import reader.stub.Card;

/** What every job test shares: the back-end replacement, waiting for the app's threads, and logging in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The seeded merchant of stubs/backend/seed.json. */
    public static final String USER = "test", PHONE = "13800138000", PASSWORD = "123456";

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /** Back to the card of stubs/card.properties (a test may present another). */
    @After
    public void presentTheUsualCard() {
        Card.use(null);
    }

    /** Runs the main looper (and lets the app's worker threads go on) until cond holds. */
    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts, for real, the activity that from started last. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        if (!cls.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + cls.getName());
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until from starts an activity of cls, then starts it for real. */
    public static <T extends Activity> T waitForNext(Activity from, Class<T> cls) {
        Intent[] seen = new Intent[1];
        waitUntil(cls.getSimpleName(), () -> (seen[0] = shadowOf(from).peekNextStartedActivity()) != null);
        return next(from, cls);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of view id in row position of the list, as its adapter binds it ("" while the list is shorter). */
    public static String rowText(ListView list, int position, int id) {
        if (list.getAdapter() == null || list.getAdapter().getCount() - list.getFooterViewsCount() <= position) return "";
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Types the login and taps the login button; the reply's dialogs and toasts follow on the main looper. */
    public static LoginActivity typeLogin(String user, String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_name, user);
        type(login, R.id.user_accounts, phone);
        type(login, R.id.user_pw, password);
        login.findViewById(R.id.login_id).performClick();
        return login;
    }

    /** Logs in as the seeded merchant and picks the terminal at the given place of the login's list. */
    public static MainMenuActivity login(int terminal) {
        return login(USER, PHONE, PASSWORD, terminal);
    }

    /**
     * Logs in with the given account (a dialog of an earlier login is forgotten) and picks the terminal. The main
     * menu shows the seed's notice and, a second after it opens, loads the reasons for response codes (A0 last):
     * both are waited for, so that neither comes in the middle of a job.
     */
    public static MainMenuActivity login(String user, String phone, String password, int terminal) {
        ShadowAlertDialog.reset();
        Map<Object, Object> reasons = MainMenuActivity.dictionaryData;
        LoginActivity login = typeLogin(user, phone, password);
        shadowOf(waitForDialog("请选择设备")).clickOnItem(terminal);
        MainMenuActivity menu = waitForNext(login, MainMenuActivity.class);
        waitUntil("the notice and the reasons for codes", () -> showing("系统公告") != null
                && MainMenuActivity.dictionaryData != reasons && MainMenuActivity.dictionaryData.containsKey("A0"));
        return menu;
    }

    /** Turns the main menu to the settings page, taps the row and starts the screen it opens. */
    public static <T extends Activity> T settings(MainMenuActivity menu, int row, Class<T> cls) {
        menu.findViewById(R.id.setting_management_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(row).performClick();
        return next(menu, cls);
    }

    /** Registers a new user from the login screen's register link; returns the success screen (tag 1). */
    public static RegistrationSuccessfulActivity register(String user, String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_text).performClick();
        RegisterActivity form = next(login, RegisterActivity.class);
        type(form, R.id.user_name_edit_id, user);
        type(form, R.id.phone_number_edit, phone);
        type(form, R.id.user_pw, password);
        type(form, R.id.confirm_pw_edit, password);
        ((CheckBox) form.findViewById(R.id.agreement_btn)).setChecked(true);
        form.findViewById(R.id.register_id).performClick();
        return waitForNext(form, RegistrationSuccessfulActivity.class);
    }

    /** The dialog with the title that shows now (the latest such), or null. */
    public static AlertDialog showing(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    /** Waits until a dialog with the title shows (one closed before doesn't count). */
    public static AlertDialog waitForDialog(String title) {
        AlertDialog[] dialog = new AlertDialog[1];
        waitUntil(title, () -> (dialog[0] = showing(title)) != null);
        return dialog[0];
    }

    /** The items of the latest dialog's list, while it shows. */
    public static List<String> items() {
        List<String> items = new ArrayList<String>();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter a = d == null || !d.isShowing() || d.getListView() == null ? null : d.getListView().getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            items.add(String.valueOf(a.getItem(i)));
        }
        return items;
    }

    /** Presents the card of stubs/card.properties with the given keys changed (key, value, ...). */
    public static void present(String... kv) {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/card.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        Card.use(p);
    }

    /** The main menu's page that the fragment shows. */
    public static View page(MainMenuActivity menu, Class<? extends Fragment> cls) {
        for (int i = 0; i < 3; i++) {
            Fragment f = menu.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager_id + ":" + i);
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /** 收款 on the page, then the amount typed on the keypad (digits and '.') and 刷卡支付. */
    public static JARActivity enterAmount(MainMenuActivity menu, View page, String amount) {
        page.findViewById(R.id.gathering_menu_id).performClick();
        JARActivity jar = next(menu, JARActivity.class);
        int[] keys = {R.id.zero_id, R.id.one_id, R.id.two_id, R.id.three_id, R.id.four_id, R.id.five_id,
                R.id.six_id, R.id.seven_id, R.id.eight_id, R.id.nine_id};
        for (char c : amount.toCharArray()) {
            jar.findViewById(c == '.' ? R.id.decimal_point_id : keys[c - '0']).performClick();
        }
        jar.findViewById(R.id.swiping_card_pay_id).performClick();
        return jar;
    }

    /** Main menu, page 0: 收款, the amount and 刷卡支付. */
    public static JARActivity enterAmount(MainMenuActivity menu, String amount) {
        return enterAmount(menu, page(menu, TradeMenuFragment.class), amount);
    }

    /** The Bluetooth search finds the reader, and it is picked from the app's list 请选取设备连接: */
    public static void findReader(String address, String name) {
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance(address);
        shadowOf(reader).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        shadowOf(waitForDialog("请选取设备连接:")).clickOnItem(0);
    }

    /** When the screen searches (Itron, zc), the reader turns up and is picked (a later screen reconnects it). */
    public static void pickReader(String address, String name) {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return;
        }
        ShadowAlertDialog.reset();
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance(address);
        shadowOf(reader).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitUntil("the reader list", () -> !items().isEmpty());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Types the PIN into the phone's PIN dialog (audio readers) and confirms it. */
    public static void typePin(String pin) {
        AlertDialog dialog = waitForDialog("请输入密码");
        int[] boxes = {R.id.mEdt_parking_one, R.id.mEdt_parking_two, R.id.mEdt_parking_three,
                R.id.mEdt_parking_four, R.id.mEdt_parking_five, R.id.mEdt_parking_six};
        for (int i = 0; i < pin.length(); i++) {
            ((TextView) dialog.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Picks the trade with reference ref from the list of the card's trades that can be voided. */
    public static void pickTrade(String ref) {
        AlertDialog dialog = waitForDialog("请选择要撤销的交易");
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(ref)) shadowOf(dialog).clickOnItem(i);
        }
        if (dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Signs on the slip's pad and taps 完成: the signature is uploaded and the trade's details show its reference. */
    public static TransactionDetailsActivity sign(TradeOrderActivity slip, String ref) {
        View pad = slip.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        slip.findViewById(R.id.finish).performClick();
        TransactionDetailsActivity details = waitForNext(slip, TransactionDetailsActivity.class);
        assertEquals("签名上传上传成功", toast());
        waitUntil("the trade's details", () -> ref.equals(textOf(details, R.id.reference_number_id)));
        return details;
    }
}
