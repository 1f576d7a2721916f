package com.android.hst.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.TextView;

import com.android.hst.activity.MerchantInformationActivity;
import com.android.hst.activity.PrintSettingActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.yishua.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PrintSlipTest {

    @Test
    public void theChosenPrinterGetsTheSlipAsGbkAfterEscAt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("BT-Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        MerchantInformationActivity.merchantName = "测试商户";
        TransactionDetailsActivity.tradeType = "sales";
        TransactionDetailsActivity.tradeAmount = "12.34";

        PrintSettingActivity activity = Robolectric.buildActivity(PrintSettingActivity.class)
                .setup().get();
        // The scan ends on its own; the bonded printer is then listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        activity.getListView().performItemClick(null, 0, 0);

        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        TextView status = (TextView) activity.findViewById(R.id.connect_status_id);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        while (!"打印成功".contentEquals(status.getText()) && System.currentTimeMillis() < end) {
            while (sink.available() > 0) {
                printed.write(sink.read());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        while (sink.available() > 0) {
            printed.write(sink.read());
        }

        assertEquals("打印成功", status.getText().toString());
        byte[] bytes = printed.toByteArray();
        assertArrayEquals(new byte[] { 0x1B, 0x40 }, Arrays.copyOf(bytes, 2));
        String slip = new String(bytes, 2, bytes.length - 2, "GBK");
        assertTrue(slip, slip.startsWith(
                "             签购单\r\n       SALES ELECTRO-SLIP\r\n商户名称:     测试商户\r\n"));
        assertTrue(slip, slip.contains("\r\n金额:       12.34\r\nAMOUNT:        "));
        assertEquals(2, slip.split("SALES ELECTRO-SLIP", -1).length - 1);
        assertEquals("00:11:22:33:44:55", PrintSettingActivity.printerAddress);
    }
}
