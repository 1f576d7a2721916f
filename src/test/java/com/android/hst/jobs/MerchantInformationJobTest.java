/*
 * Checks the merchant information pages against the test back end after logging in as a seeded
 * merchant. Basic data comes from the login. The e-mail, address, name, province and city are each
 * edited on their own screen and must still show after a new login. The photo page downloads seven
 * pictures and ignores taps for an open merchant; for the merchant waiting for audit, a picture is
 * replaced from the camera and uploaded. Terminal and Bluetooth names are renamed from the
 * terminal list and then reloaded.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.hst.activity.MerchantInformationActivity;
import com.android.hst.activity.ModifyAddressActivity;
import com.android.hst.activity.ModifyBluetoothNameActivity;
import com.android.hst.activity.ModifyEmailActivity;
import com.android.hst.activity.ModifyMerchantNameActivity;
import com.android.hst.activity.ModifyProvinceActivity;
import com.android.hst.activity.ModifyTerminalNameActivity;
import com.android.yishua.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MerchantInformationJobTest extends AppTest {
    /** The second seeded merchant: waiting for audit (enabled 2), its id card photo on the back end. */
    private static final String SHOP = "shop2", SHOP_PHONE = "13900139000";
    /**
     * Base64 image data, decoded and written as the camera's output file in the photo test.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOQWitJEmIY1TCqYfhqAAAYKeABPVeXyAAAAABJRU5ErkJggg==";

    private static MerchantInformationActivity open(String user, String phone, int part) {
        // Logs in on the first terminal, opens the merchant page from settings and taps the
        // section to show. Each call is a fresh login, which is how the tests check that edits
        // were kept.
        MerchantInformationActivity info = settings(login(user, phone, PASSWORD, 0), R.id.merchant_information_layout,
                MerchantInformationActivity.class);
        info.findViewById(part).performClick();
        return info;
    }

    /** Taps the row, types the value into the screen it opens and taps 完成. */
    private static <T extends Activity> void edit(View row, Activity from, Class<T> cls, int field, String value) {
        row.performClick();
        T screen = next(from, cls);
        type(screen, field, value);
        // Tapping 完成 sends the edit, and callers then wait for the merchant page to show the new
        // value.
        screen.findViewById(R.id.finish_id).performClick();
    }

    @Test
    public void basicDataComesFromTheLoginAndEachEditIsSavedOnTheBackEnd() {
        MerchantInformationActivity info = open(SHOP, SHOP_PHONE, R.id.basic_imformation_layout);
        assertEquals("易刷二号店", textOf(info, R.id.merchant_name_id));
        assertEquals("待审核", textOf(info, R.id.merchant_status));
        assertEquals(SHOP_PHONE, textOf(info, R.id.mobile_phone_number_id));
        assertEquals("shop2@example.com", textOf(info, R.id.email_id));

        edit(info.findViewById(R.id.email_layout), info, ModifyEmailActivity.class, R.id.email_edit_id, "front@example.com");
        waitUntil("the new e-mail", () -> textOf(info, R.id.email_id).equals("front@example.com"));
        edit(info.findViewById(R.id.address_layout), info, ModifyAddressActivity.class, R.id.address_edit, "上海市黄浦区新路8号");
        waitUntil("the new address", () -> textOf(info, R.id.address_id).equals("上海市黄浦区新路8号"));
        edit(info.findViewById(R.id.merchant_name_layout), info, ModifyMerchantNameActivity.class, R.id.merchantName_edit,
                "易刷二号新店");
        waitUntil("the new name", () -> textOf(info, R.id.merchant_name_id).equals("易刷二号新店"));
        info.findViewById(R.id.provinces_layout).performClick();
        ModifyProvinceActivity place = next(info, ModifyProvinceActivity.class);
        ((Spinner) place.findViewById(R.id.provinces_id)).setSelection(2);
        Spinner city = (Spinner) place.findViewById(R.id.city_id);
        waitUntil("the cities of the province", () -> "深圳".equals(city.getAdapter().getItem(1)));
        city.setSelection(1);
        place.findViewById(R.id.finish_id).performClick();
        waitUntil("the new province", () -> textOf(info, R.id.provinces_id).equals("广东省"));
        assertEquals("深圳", textOf(info, R.id.city_id));
        // Goes back and into the basic section again, where the saved address must still show.
        info.findViewById(R.id.back_btn_id).performClick();
        info.findViewById(R.id.basic_imformation_layout).performClick();
        assertEquals("上海市黄浦区新路8号", textOf(info, R.id.address_id));

        // A new login and page load must show every edit, which proves each one was stored on the
        // back end and not only on screen.
        MerchantInformationActivity again = open(SHOP, SHOP_PHONE, R.id.basic_imformation_layout);
        assertEquals("易刷二号新店", textOf(again, R.id.merchant_name_id));
        assertEquals("front@example.com", textOf(again, R.id.email_id));
        assertEquals("上海市黄浦区新路8号", textOf(again, R.id.address_id));
        assertEquals("广东省", textOf(again, R.id.provinces_id));
        assertEquals("深圳", textOf(again, R.id.city_id));
        again.findViewById(R.id.provinces_layout).performClick();
        ModifyProvinceActivity reopened = next(again, ModifyProvinceActivity.class);
        // The province screen restores the saved city as its spinner selection.
        assertEquals("深圳", ((Spinner) reopened.findViewById(R.id.city_id)).getSelectedItem());
    }

    /** Opens the photo page and waits until its seven downloads have each told their outcome. */
    private static MerchantInformationActivity photos(String user, String phone) {
        // Counting toasts from this point lets the wait ignore toasts from earlier steps.
        int before = ShadowToast.shownToastCount();
        MerchantInformationActivity info = open(user, phone, R.id.identification_photo_layout);
        // Each download ends in one toast, so seven more toasts mean all of them have finished.
        waitUntil("the seven downloads", () -> ShadowToast.shownToastCount() >= before + 7);
        return info;
    }

    @Test
    public void photosAreDownloadedLockedOnceTheMerchantIsOpenAndOtherwiseReplacedFromTheCamera() throws Exception {
        MerchantInformationActivity opened = photos(USER, PHONE);
        // Merchant USER is open, so tapping a photo must not raise a dialog; the latest dialog
        // stays the same object.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        opened.findViewById(R.id.id_front_picture).performClick();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

        MerchantInformationActivity info = photos(SHOP, SHOP_PHONE);
        // The id card photo of the merchant under audit was downloaded and set as the slot's
        // background.
        assertTrue(info.findViewById(R.id.id_front_picture).getBackground() instanceof BitmapDrawable);
        info.findViewById(R.id.bank_card_picture_id).performClick();
        // Item 1 chooses the camera, and its intent names the file where the app expects the
        // picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the image to the path the app gave, as a camera would, before it returns
        // RESULT_OK.
        Files.write(Paths.get(photo.getPath()), Base64.getDecoder().decode(PNG));
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(info.findViewById(R.id.bank_card_picture_id).getBackground() instanceof BitmapDrawable);
        // Confirming the dialog uploads the new picture, and a toast reports the outcome.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the upload", () -> "照片上传成功！".equals(toast()));
    }

    @Test
    public void terminalAndBluetoothNamesAreRenamedOnTheBackEnd() {
        MerchantInformationActivity info = open(SHOP, SHOP_PHONE, R.id.terminal_information_layout_id);
        ListView list = (ListView) info.findViewById(R.id.terminal_list_view_id);
        // This is the seeded merchant's first terminal.
        assertEquals("10000000", rowText(list, 0, R.id.terminal_number_id));
        // The row is built through the adapter's getView, and its name layout is tapped to open
        // the rename screen.
        edit(list.getAdapter().getView(0, null, list).findViewById(R.id.terminal_name_layout), info,
                ModifyTerminalNameActivity.class, R.id.terminal_name_edit_id, "前台收银");
        waitUntil("the new terminal name", () -> rowText(list, 0, R.id.terminal_name_id).equals("前台收银"));
        edit(list.getAdapter().getView(0, null, list).findViewById(R.id.bluetooth_name_layout), info,
                ModifyBluetoothNameActivity.class, R.id.bluetooth_name_edit_id, "ME30-front");
        waitUntil("the new Bluetooth name", () -> rowText(list, 0, R.id.bluetooth_name_id).equals("ME30-front"));

        // Opening the page again after a new login reloads the list from the back end.
        MerchantInformationActivity again = open(SHOP, SHOP_PHONE, R.id.terminal_information_layout_id);
        ListView fresh = (ListView) again.findViewById(R.id.terminal_list_view_id);
        assertEquals("前台收银", rowText(fresh, 0, R.id.terminal_name_id));
        assertEquals("ME30-front", rowText(fresh, 0, R.id.bluetooth_name_id));
    }
}
