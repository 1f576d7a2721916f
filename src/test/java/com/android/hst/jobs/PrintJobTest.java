/*
 * Drives the print job against Robolectric's Bluetooth shadows. A bonded fake printer is set up,
 * and the test walks from login through the trade query and details to the print screen. It then
 * picks the printer and reads the bytes written to the printer's RFCOMM socket sink. Those bytes
 * are checked for a fixed prefix, the trade's amount and two slip copies, and the chosen address
 * is checked in PrintSettingActivity's static field.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PrintSettingActivity;
import com.android.hst.activity.TradeQueryActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Print a receipt: a trade's details → print → the chosen Bluetooth printer gets two copies of the slip. */
public class PrintJobTest extends AppTest {
    @Test
    public void theChosenPrinterGetsTwoCopiesOfTheTradesSlip() throws Exception {
        // Both runtime Bluetooth permissions are granted up front so the print screen's scan and
        // connect are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("BT-Printer");
        // The one bonded device is all the shadow adapter reports; there are no discovery results.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        MainMenuActivity menu = login(0);
        menu.findViewById(R.id.transaction_query_menu_id).performClick();
        TradeQueryActivity query = next(menu, TradeQueryActivity.class);
        ListView trades = ((PullDownView) query.findViewById(R.id.pull_down_listview)).getListView();
        // the list's footer counts as a row of the adapter: the trades are there once the details can read them
        waitUntil("the trade list", () -> TransactionDetailsActivity.tradeInfoList != null
                && trades.getAdapter().getCount() > trades.getFooterViewsCount());
        trades.performItemClick(null, 0, 0);
        TransactionDetailsActivity details = next(query, TransactionDetailsActivity.class);
        // The amount is read from the details screen's static field before printing, so the slip
        // can be matched against it.
        String amount = TransactionDetailsActivity.tradeAmount;
        details.findViewById(R.id.print_id).performClick();
        PrintSettingActivity print = next(details, PrintSettingActivity.class);

        // The scan ends on its own; the bonded printer is then listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // Row 0 is the bonded printer.
        print.getListView().performItemClick(null, 0, 0);
        // The test reads the printer's incoming bytes through this socket's output sink.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        TextView status = (TextView) print.findViewById(R.id.connect_status_id);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The sink is drained on each poll while waiting for the status text. The try turns the
        // checked IOException into an AssertionError inside the condition.
        waitUntil("the slip printed", () -> {
            try {
                while (sink.available() > 0) printed.write(sink.read());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return "打印成功".contentEquals(status.getText());
        });
        while (sink.available() > 0) printed.write(sink.read());

        // The drain just above catches bytes written after the last poll.
        byte[] bytes = printed.toByteArray();
        assertArrayEquals(new byte[] { 0x1B, 0x40 }, Arrays.copyOf(bytes, 2));
        // Everything after the two prefix bytes is decoded as GBK so the Chinese labels compare as
        // text.
        String slip = new String(bytes, 2, bytes.length - 2, "GBK");
        // (?s) lets .* span the slip's CRLF lines. The amount is quoted so its dot matches only
        // itself, e.g. "1.50" and not "1x50". One or more spaces may follow the label.
        assertTrue(slip, slip.matches("(?s).*金额: +" + Pattern.quote(amount) + "\r\n.*"));
        // With limit -1, a marker at the very end still yields a trailing piece: two markers give
        // three pieces, hence length minus one.
        assertEquals(2, slip.split("ELECTRO-SLIP", -1).length - 1);
        assertEquals("00:11:22:33:44:55", PrintSettingActivity.printerAddress);
    }
}
