/*
 * Registers a user without a terminal and logs in to the merchant-opening form. It fills the
 * personal data with three photos, a reader whose serial the back end checks, the bank account
 * with a card photo, and the shop data, then commits. A reader already bound to another merchant
 * is refused and keeps the form where it is; an unbound one fills the serial field. Logging in
 * again offers the new terminal with its device type chosen by hand, and afterwards the app's
 * static fields hold the new merchant and reader.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.android.hst.activity.LoginActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.RegistrationSuccessfulActivity;
import com.android.hst.activity.SettingManagementActivity;
import com.android.yishua.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class OpenMerchantJobTest extends AppTest {
    /**
     * This is the serial of the new reader, from which reader() derives its Bluetooth address and
     * name.
     */
    private static final String SN = "IMIX000000000909";

    /** Taps a photo slot and takes a picture (the camera writes it where the app asked) or picks one from the gallery. */
    private static void photo(SettingManagementActivity form, int slot, boolean camera) throws IOException {
        form.findViewById(slot).performClick();
        // Item 1 chooses the camera and item 0 the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 1 : 0);
        Intent asked = shadowOf(form).getNextStartedActivity(), picked = null;
        // For the camera, the app passes the output file in the intent; for the gallery, the path
        // is looked up below instead.
        Uri where = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (!camera) { // a picture in the gallery
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.jpg");
            // Inserts a media store row so the gallery result carries a content URI that the app
            // can resolve.
            picked = new Intent().setData(form.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
            Cursor c = form.getContentResolver().query(picked.getData(), null, null, null, null);
            c.moveToFirst();
            where = Uri.fromFile(new File(c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))));
            c.close();
        }
        // Creates the folder first, since nothing ensures that the picture's directory exists.
        new File(where.getPath()).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(where.getPath())) {
            // A blank 320x200 bitmap saved as JPEG gives the app a real picture to decode.
            Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // picked is null for the camera, whose result carries no data, and holds the media store
        // row for a gallery pick.
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, picked);
    }

    /** Touches the serial-number field and picks imixpay-BL, then the reader that the Bluetooth search finds. */
    private static void reader(SettingManagementActivity form, String sn, String check) {
        // The serial is passed through the reader.sn system property, which is cleared in finally
        // so it cannot reach later searches.
        System.setProperty("reader.sn", sn);
        BluetoothAdapter.getDefaultAdapter().enable();
        ShadowBluetoothDevice.reset(); // Robolectric gives every device the same socket, closed with the last reader
        try {
            form.findViewById(R.id.terminal_serial_number_edit)
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
            // Item 6 is the imixpay-BL type, the same index that is chosen at the later login.
            shadowOf(types).clickOnItem(6);
            types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The address and name come from the serial. For IMIX00000007, the address ends in 07
            // and the name is imixpay-IMIX00000007.
            pickReader("00:11:22:33:44:" + sn.substring(sn.length() - 2), "imixpay-" + sn);
            // The back end's check is reported in a toast, which each call compares with its
            // expected text.
            waitUntil("the reader checked", () -> check.equals(toast()));
        } finally {
            System.clearProperty("reader.sn");
        }
    }

    @Test
    public void aUserWithoutTerminalOpensAMerchantAndThenLogsInOnItsReader() throws IOException {
        register("shop9", "13900000902", "abc123");
        SettingManagementActivity form = waitForNext(typeLogin("shop9", "13900000902", "abc123"),
                SettingManagementActivity.class);
        type(form, R.id.name_edit, "李四");
        type(form, R.id.id_edit, "11010119900101123X");
        type(form, R.id.email_id, "lisi@example.com");
        photo(form, R.id.select_front_photo_layout, true);
        photo(form, R.id.select_back_photo_layout, false);
        photo(form, R.id.personal_photo_layout, true);
        reader(form, "IMIX00000007", "此终端设备已绑定，请更换设备"); // the seeded merchant's
        form.findViewById(R.id.next_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refused reader keeps the form on its first page, so the name field is still there.
        assertNotNull(form.findViewById(R.id.name_edit));
        reader(form, SN, "此终端设备未绑定，可以使用");
        assertEquals(SN, textOf(form, R.id.terminal_serial_number_edit));
        form.findViewById(R.id.next_id).performClick();

        type(form, R.id.account_bank_id, "中国银行北京分行");
        type(form, R.id.bank_account_number, "6216600000000009");
        type(form, R.id.account_name_edit, "李四");
        photo(form, R.id.bank_card_layout, true);
        form.findViewById(R.id.next_id).performClick();
        // Counts the provinces before going back and forward; the count must match, so coming back
        // does not add them again.
        int provinces = ((Spinner) form.findViewById(R.id.provinces_id)).getCount();
        form.findViewById(R.id.last_id).performClick(); // back to the bank account and on again
        form.findViewById(R.id.next_id).performClick();
        assertEquals(provinces, ((Spinner) form.findViewById(R.id.provinces_id)).getCount());

        type(form, R.id.merchant_name_id, "李四小店");
        type(form, R.id.business_address_id, "北京市朝阳区测试路9号");
        type(form, R.id.maxTransAmount_id, "5000");
        form.findViewById(R.id.commit_id).performClick();
        RegistrationSuccessfulActivity done = waitForNext(form, RegistrationSuccessfulActivity.class);
        assertNotNull(done.findViewById(R.id.back_btn_id));

        // the new terminal comes without a device type: it is chosen by hand
        ShadowAlertDialog.reset();
        LoginActivity login = typeLogin("shop9", "13900000902", "abc123");
        waitUntil("the terminal list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog terminals = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(terminals).clickOnItem(0);
        // Waits for a dialog other than the terminal list, which is the device type chooser.
        waitUntil("the device types", () -> ShadowAlertDialog.getLatestAlertDialog() != terminals);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        waitForNext(login, MainMenuActivity.class);
        assertEquals("李四小店", LoginActivity.merchantName);
        assertEquals(SN, LoginActivity.serNo);
        assertEquals("imixpay-BL", PosApplication.deviceType);
        // Choosing imixpay-BL leaves connection means 0.
        assertEquals(0, PosApplication.meansOfConnectingDevices);
    }
}
