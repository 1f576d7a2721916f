// Stand-in for the Mofang reader SDK: the connect string.
package com.mf.mpos.pub;

import java.util.HashMap;
import java.util.Map;

/**
 * "name=value" pairs split by ',' (a bare Bluetooth address stands for "mac=<address>"), and the audio link
 * parameters it can carry.
 */
public class ModelConnectInfo {
    static final String[] names = {"setBpsBase", "sendleading", "sendleading2", "sendleading3", "dflag0", "audiosave",
            "nMaxVolume", "dflag1", "nrecvpacksize", "nsendpacksize", "param10", "param11", "param12"};
    public static int paramscount = names.length;
    public static int[] defaultv = {0, 200, 200, 200, 1, 0, 100, 0, 0, 0, 0, 0, 0};

    public static Map<String, String> connectparse(String address) {
        Map<String, String> c = new HashMap<String, String>();
        for (String pair : address.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                c.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            } else if (pair.trim().length() > 0) {
                c.put("mac", pair.trim());
            }
        }
        return c;
    }

    public static String ValueToAddress(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paramscount; i++) {
            sb.append(i == 0 ? "" : ",").append(names[i]).append('=').append(values[i]);
        }
        return sb.toString();
    }

    public static String ValueToString(int[] values) {
        return ValueToAddress(values);
    }
}
