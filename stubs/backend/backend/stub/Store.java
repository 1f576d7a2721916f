// Stand-in for the back end: its whole state in memory (merchants, users, terminals, cards, trades, withdrawals,
// notices, pictures, work keys), seeded from stubs/backend/seed.json, and the rules both the HTTPS API and the
// payment host read it by. Settlement rule: every approved trade is settled on the day after it was made (T+1),
// in its terminal's batch of that day (batch no. = trade day yyyyMMdd), unless a T+0 withdrawal already paid it.
package backend.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final List<String> SALES = Arrays.asList("sales", "noCardSales", "wxSales", "dccSales");
    static final String[][] TYPES = {
            {"sales", "消费", "mpos"}, {"void", "撤销", "mpos"}, {"noCardSales", "无卡消费", "nocardpay"},
            {"noCardVoid", "无卡撤销", "nocardpay"}, {"wxSales", "微信消费", "wx"}, {"wxRefund", "微信退款", "wx"},
            {"dccSales", "外卡消费", "forpay"}, {"dccVoid", "外卡撤销", "forpay"}};

    final Path dir;
    final JSONObject seed;
    final List<JSONObject> merchants, users, terminals, cards, trades, notices;
    final List<JSONObject> withdrawals = new ArrayList<>();
    final Map<String, String> respInfo = new LinkedHashMap<>();
    final Map<String, String> pictures = new HashMap<>();
    /** Card-free orders (trade no. -> trade) that the payment plug-in has not reported paid yet. */
    final Map<String, JSONObject> orders = new HashMap<>();
    /** terNo -> {PIN key, MAC key} in the clear, as the last sign-in issued them. */
    final Map<String, byte[][]> workKeys = new HashMap<>();
    final Random random = new Random();
    int isoPort;
    private int sequence;

    Store(String file) throws IOException, JSONException {
        dir = Paths.get(file).toAbsolutePath().getParent();
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        merchants = list(seed.getJSONArray("merchants"));
        users = list(seed.getJSONArray("users"));
        terminals = list(seed.getJSONArray("terminals"));
        cards = list(seed.getJSONArray("cards"));
        trades = list(seed.getJSONArray("trades"));
        notices = list(seed.getJSONArray("notices"));
        for (JSONObject t : trades) {
            t.put("amount", fen(t.getString("transAmount"))).put("time", time(t.getString("transDate")));
            t.remove("transAmount");
            t.remove("transDate");
            t.put("state", "normal");
        }
        JSONObject pics = seed.getJSONObject("pictures");
        for (Iterator<String> it = pics.keys(); it.hasNext(); ) {
            String k = it.next();
            pictures.put(k, pics.getString(k));
        }
        JSONObject info = seed.getJSONObject("respInfo");
        for (Iterator<String> it = info.keys(); it.hasNext(); ) {
            String k = it.next();
            respInfo.put(k, info.getString(k));
        }
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    // ---- look-ups ----

    static JSONObject find(List<JSONObject> l, String key, String value) {
        for (JSONObject o : l) {
            if (value != null && value.equals(o.optString(key, null))) return o;
        }
        return null;
    }

    /** The user whose userName, phoneNo and passWord all match; null otherwise. */
    JSONObject user(Map<String, String> p) {
        JSONObject u = find(users, "userName", p.get("userName"));
        if (u == null || !u.optString("phoneNo").equals(p.get("phoneNo"))
                || !u.optString("passWord").equals(p.get("passWord"))) return null;
        return u;
    }

    static boolean has(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(value)) return true;
        return false;
    }

    JSONObject merchant(JSONObject user) {
        return find(merchants, "merNo", user.optString("merNo", null));
    }

    /** A sub-user sees the terminals assigned to it, the merchant's own user all of the merchant's. */
    List<JSONObject> terminalsOf(JSONObject user) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray own = user.optJSONArray("terNos");
        for (JSONObject t : terminals) {
            if (t.optString("merNo").equals(user.optString("merNo", null))
                    && (own == null || has(own, t.optString("terNo")))) l.add(t);
        }
        return l;
    }

    List<JSONObject> tradesOf(JSONObject user) {
        List<JSONObject> l = new ArrayList<>();
        List<JSONObject> ts = terminalsOf(user);
        for (int i = trades.size() - 1; i >= 0; i--) {
            JSONObject t = trades.get(i);
            if (find(ts, "terNo", t.optString("terNo")) != null) l.add(t);
        }
        l.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return l;
    }

    JSONObject terminal(String terNo, String merNo) {
        JSONObject t = find(terminals, "terNo", terNo);
        return t != null && t.optString("merNo").equals(merNo) ? t : null;
    }

    JSONObject card(String pan) {
        return find(cards, "pan", pan);
    }

    // ---- trade rules ----

    static String[] type(JSONObject t) {
        for (String[] x : TYPES) if (x[0].equals(t.optString("transType"))) return x;
        return new String[] {t.optString("transType"), t.optString("transType"), "mpos"};
    }

    static boolean approved(JSONObject t) {
        return "00".equals(t.optString("respCode"));
    }

    static boolean normal(JSONObject t) {
        return "normal".equals(t.optString("state"));
    }

    /** Settled: approved, made before today, and not paid out early by a withdrawal. */
    static boolean settled(JSONObject t) {
        return approved(t) && !t.optBoolean("withdrawn") && day(t.optLong("time")).compareTo(day(now())) < 0;
    }

    /** What isSettle shows and filters by: settled, or paid out early by a withdrawal. */
    static boolean paid(JSONObject t) {
        return settled(t) || t.optBoolean("withdrawn");
    }

    static boolean canVoid(JSONObject t) {
        if (!approved(t) || !normal(t)) return false;
        String type = t.optString("transType");
        return "wxSales".equals(type) || (SALES.contains(type) && !paid(t));
    }

    /** The amount in fen, negative for a void or refund. */
    static long signed(JSONObject t) {
        return SALES.contains(t.optString("transType")) ? t.optLong("amount") : -t.optLong("amount");
    }

    /** The merchant's fee on a trade (seed feeRate of the amount, rounded to the fen), negative for a void or refund. */
    long fee(JSONObject t) {
        BigDecimal rate = new BigDecimal(seed.optString("feeRate", "0"));
        return rate.multiply(BigDecimal.valueOf(signed(t))).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    static boolean credit(JSONObject t) {
        return "贷记卡".equals(t.optString("cardType"));
    }

    /** Approved, not voided card sales of a terminal with credit (or debit) cards in this day or month (pattern). */
    long used(String terNo, boolean credit, String pattern) {
        long sum = 0;
        for (JSONObject t : trades) {
            if (t.optString("terNo").equals(terNo) && approved(t) && normal(t) && credit(t) == credit
                    && t.optString("cardNo").length() > 0 && SALES.contains(t.optString("transType"))
                    && format(pattern, t.optLong("time")).equals(format(pattern, now()))) sum += t.optLong("amount");
        }
        return sum;
    }

    String newTradeNo() {
        String no;
        do {
            no = format("yyMMdd", now()) + String.format("%06d", ++sequence % 1000000);
        } while (find(trades, "tradeNo", no) != null || orders.containsKey(no));
        return no;
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** The row every trade list shows (queryTransList, getSettleTransList). */
    JSONObject row(JSONObject t) throws JSONException {
        JSONObject ter = find(terminals, "terNo", t.optString("terNo"));
        JSONObject m = find(merchants, "merNo", t.optString("merNo"));
        String[] type = type(t);
        JSONObject r = new JSONObject();
        for (String k : new String[] {"tradeNo", "relNo", "merNo", "terNo", "cardNo", "cardType", "cardName",
                "bankName", "batchNo", "posNo", "autoCode", "respCode"}) {
            r.put(k, t.optString(k));
        }
        r.put("merchantNo", t.optString("merNo")).put("terName", ter == null ? "" : ter.optString("terName"));
        r.put("merchantName", m == null ? "" : m.optString("merchantName"));
        r.put("transType", type[0]).put("transTypeName", type[1]).put("channelType", type[2]);
        r.put("transAmount", yuan(t.optLong("amount"))).put("transDate", stamp(t.optLong("time")));
        r.put("isCanVoid", canVoid(t) ? "1" : "0").put("isNormal", t.optString("state"));
        r.put("isSettle", paid(t) ? "settle" : "unsettle");
        r.put("settleDate", settled(t) ? stamp(time(day(t.optLong("time"))) + 86400000L) : "");
        r.put("bankTerNo", t.optString("terNo")).put("bankRefNo", t.optString("tradeNo"));
        r.put("bankPosNo", t.optString("posNo")).put("bankBatchNo", t.optString("batchNo"));
        return r;
    }

    /** Settlement batches of the given trades, one per terminal and trade day, newest first. */
    List<JSONObject> batches(List<JSONObject> ts) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (JSONObject t : ts) {
            if (!settled(t)) continue;
            String day = day(t.optLong("time"));
            JSONObject b = map.get(t.optString("terNo") + day);
            if (b == null) {
                JSONObject m = find(merchants, "merNo", t.optString("merNo"));
                b = new JSONObject().put("merNo", t.optString("merNo")).put("terNo", t.optString("terNo"))
                        .put("batchNo", day).put("time", time(day) + 86400000L).put("amount", 0L).put("fee", 0L)
                        .put("transType", "settle").put("transTypeName", "T+1结算").put("trades", new JSONArray());
                for (String k : new String[] {"accountName", "accountAddress", "accountNo"}) {
                    b.put(k, m == null ? "" : m.optString(k));
                }
                map.put(t.optString("terNo") + day, b);
            }
            b.put("amount", b.getLong("amount") + signed(t)).put("fee", b.getLong("fee") + fee(t));
            b.getJSONArray("trades").put(t);
        }
        List<JSONObject> l = new ArrayList<>(map.values());
        l.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return l;
    }

    static void money(JSONObject r, JSONObject b) throws JSONException {
        long amount = b.optLong("amount"), fee = b.optLong("fee");
        r.put("transAmount", yuan(amount)).put("forAmount", yuan(fee)).put("settleAmount", yuan(amount - fee));
    }

    // ---- amounts and times ----

    static long fen(String yuan) {
        return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    static String yuan(long fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }

    /**
     * The back end's clock: this machine's, moved on by the days in system property backend.dayOffset (read on
     * every use, so a test or a person can let the back end reach the next day and settle the trades made today).
     */
    static long now() {
        return System.currentTimeMillis() + Long.getLong("backend.dayOffset", 0L) * 86400000L;
    }

    static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    static String day(long time) {
        return format("yyyyMMdd", time);
    }

    /** The java.sql.Timestamp text form the app expects (it drops the last two characters). */
    static String stamp(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time) + ".0";
    }

    static long time(String text) {
        return bound(text, false);
    }

    /**
     * The first (or, with end, the last) millisecond of the period a date text names: only its digits count,
     * so "2025-01-10", "2025-01-10  ", "20250110", "2025-01" and "2025-01-10 12:30:00" all work. No digits: no bound.
     */
    static long bound(String text, boolean end) {
        String d = text == null ? "" : text.replaceAll("\\D", "");
        if (d.length() < 4) return end ? Long.MAX_VALUE : Long.MIN_VALUE;
        d = d.substring(0, Math.min(d.length(), 14));
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse((d + "00000101000000".substring(d.length())).substring(0, 14)));
        } catch (ParseException e) {
            return end ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        if (!end) return c.getTimeInMillis();
        c.add(fields[Math.min((d.length() - 3) / 2, 5)], 1);
        return c.getTimeInMillis() - 1;
    }
}
