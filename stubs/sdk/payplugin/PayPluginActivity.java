// Stand-in for the outside card-free payment plug-in: it takes no payment and answers "cancel" unless a test sets the answer.
package payplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPluginActivity extends Activity {

    public static final int REQUEST_PAY = 10;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", payResult));
        finish();
    }
}
