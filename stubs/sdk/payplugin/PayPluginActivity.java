// Stand-in for the outside card-free payment plug-in: it takes no payment and answers "cancel" unless a test sets the answer.
package payplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class PayPluginActivity extends Activity {

    public static final int REQUEST_PAY = 10;

    /** Where the payment network tells the back end that an order is paid. */
    private static final String NOTIFY_URL = "https://pay.example/mpos/api/transmgr/payNotify";

    private static String payResult = "cancel";

    /** Only tests call this, e.g. with "success"; the answer stays until it is set again. */
    public static void setPayResult(String result) {
        payResult = result;
    }

    /**
     * Starts the plug-in for order tn in mode for a result to activity, answered with the String
     * extra "pay_result". Returns 0 when started, -1 when the plug-in is not installed.
     */
    public static int startPay(Activity activity, String tn, String mode) {
        Intent intent = new Intent(activity, PayPluginActivity.class);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return -1;
        }
        activity.startActivityForResult(intent, REQUEST_PAY);
        return 0;
    }

    /** A "success" is first reported to the back end as paid (off the main thread); if that fails the answer is "fail". */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String tn = getIntent().getStringExtra("tn");
        new Thread(new Runnable() {
            public void run() {
                final String answer = !"success".equals(payResult) || paid(tn) ? payResult : "fail";
                runOnUiThread(new Runnable() {
                    public void run() {
                        setResult(RESULT_OK, new Intent().putExtra("pay_result", answer));
                        finish();
                    }
                });
            }
        }).start();
    }

    private static boolean paid(String tn) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(NOTIFY_URL).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("tn=" + URLEncoder.encode(tn, "UTF-8")).getBytes("UTF-8"));
            String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            return "0000".equals(new JSONObject(body).optString("respCode"));
        } catch (Exception e) {
            return false;
        }
    }
}
