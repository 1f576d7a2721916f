// Stand-in for the back end's HTTPS API (/mpos/api/<group>/<action> on every host name): each answer is computed
// from the Store and the form parameters; every call but forgetPass, register, getVersion, billPic and the download
// checks userName/phoneNo/passWord.
package backend.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api implements HttpHandler {
    private static final String[] CHANNELS = {"mpos", "nocardpay", "wx", "forpay"};
    private final Store store;

    /** An answer other than a JSON document with status 200. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    Api(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        Reply reply;
        try {
            Map<String, String> p = new HashMap<>();
            form(x.getRequestURI().getRawQuery(), p);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = x.getRequestBody()) {
                in.transferTo(body);
            }
            form(body.toString(StandardCharsets.ISO_8859_1), p);
            String path = x.getRequestURI().getPath();
            Object answer;
            synchronized (store) {
                answer = call(path.substring(path.lastIndexOf('/') + 1), p,
                        x.getRemoteAddress().getAddress().getHostAddress());
            }
            reply = answer instanceof Reply ? (Reply) answer
                    : new Reply(200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply.type != null) x.getResponseHeaders().set("Content-Type", reply.type);
        x.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
        try (OutputStream out = x.getResponseBody()) {
            if (reply.body != null) out.write(reply.body);
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static String v(Map<String, String> p, String k) {
        String s = p.get(k);
        return s == null ? "" : s.trim();
    }

    static JSONObject ok(String desc) throws JSONException {
        return err("0000", desc);
    }

    static JSONObject err(String code, String desc) throws JSONException {
        return new JSONObject().put("respCode", code).put("respDesc", desc);
    }

    /** Puts total, pageNum and one page of rows (pageSize/pageNum, 1-based; without pageSize: all rows). */
    static JSONObject page(JSONObject r, String key, List<JSONObject> rows, Map<String, String> p) throws JSONException {
        int size = number(v(p, "pageSize"), Integer.MAX_VALUE), num = Math.max(1, number(v(p, "pageNum"), 1));
        JSONArray a = new JSONArray();
        for (long i = (long) (num - 1) * size; i < rows.size() && i < (long) num * size; i++) a.put(rows.get((int) i));
        return r.put("total", rows.size()).put("pageNum", num).put(key, a);
    }

    static int number(String s, int otherwise) {
        try {
            int n = Integer.parseInt(s);
            return n > 0 ? n : otherwise;
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private Object call(String action, Map<String, String> p, String ip) throws IOException, JSONException {
        switch (action) {
            case "forgetPass": return forgetPass(p);
            case "register": return register(p);
            case "getVersion": return version();
            case "billPic": return billPic(v(p, "tradeNo"));
            case "payNotify": return payNotify(v(p, "tn"));
            default:
        }
        if (action.endsWith(".apk")) return download(action);
        JSONObject u = store.user(p);
        if (u == null) {
            JSONObject no = err("0001", "用户名、手机号或密码错误");
            switch (action) {
                case "getBaseData": return new JSONArray();
                case "getNoticeInfo": return new Reply(204, null, null);
                case "resetPass": return err("0001", "原密码错误");
                default: return no;
            }
        }
        switch (action) {
            case "login": return login(u, ip);
            case "resetPass": return resetPass(u, p);
            case "updateMerchantinfo": return updateMerchant(u, p);
            case "updateTerInfo": return updateTerminal(u, p);
            case "getUserList": return userList(u, p);
            case "addUserInfo": return addUser(u, p);
            case "updateUserInfo": return updateUser(u, p);
            case "getBaseData": return baseData(p);
            case "terVerificationInfo": return verifyTerminal(p);
            case "uploadPic": return uploadPic(u, p);
            case "downLoadPic": return downloadPic(u, p);
            case "getNoticeInfo": return notice();
            case "getNoticeInfoList": return noticeList(p);
            case "queryTransList": return page(ok("查询成功"), "transList", rows(trades(u, p)), p);
            case "querySettleList": return settleList(u, p);
            case "getSettleTransList": return settleTrades(u, p);
            case "totalSettleList": return settleTotals(u, p);
            case "totalTransInfoList": return tradeTotals(u, p);
            case "queryTerAmountLimitInfo": return limits(u, p);
            case "queryBanlanceInfo": return balances(u, p);
            case "queryCanAdjustAmount": return canAdjust(u, p);
            case "payByTradeNo": return withdraw(u, p);
            case "queryPayList": return payList(u, p);
            case "reUploadBill": return reUploadBill(u, p);
            case "queryPayInfo": return payInfo(u, p);
            case "transfunctionregister": return openMerchant(u, p);
            default: return new Reply(404, null, null);
        }
    }

    // ---- users and merchants ----

    private JSONObject login(JSONObject u, String ip) throws JSONException {
        JSONObject m = store.merchant(u);
        JSONObject r = ok("登录成功");
        if (u.has("lastLoginTime")) {
            r.put("loginHisInfo", new JSONObject().put("lastLoginTime", u.getString("lastLoginTime"))
                    .put("lastLoginIP", u.getString("lastLoginIP")));
            r.put("lastLoginAddress", u.getString("lastLoginIP"));
        }
        r.put("functionList", "").put("enabled", m == null ? "0" : m.optString("enabled"));
        r.put("agentNo", m == null ? "" : m.optString("agentNo")).put("realName", u.optString("realName"));
        r.put("merchantInfo", new JSONObject().put("address", m == null ? "" : m.optString("address"))
                .put("merchantName", m == null ? "" : m.optString("merchantName")));
        JSONObject bus = new JSONObject();
        for (String k : new String[] {"city", "industry", "province", "merchantType", "email"}) {
            bus.put(k, m == null ? "" : m.optString(k));
        }
        r.put("busInfo", bus).put("userName", u.optString("userName")).put("phoneNo", u.optString("phoneNo"));
        JSONArray list = new JSONArray();
        for (JSONObject t : store.terminalsOf(u)) {
            JSONObject item = terminal(t, m).put("host", store.seed.optString("terminalHost"))
                    .put("port", String.valueOf(store.isoPort));
            for (String k : new String[] {"type", "connetMode"}) if (t.has(k)) item.put(k, t.optString(k));
            list.put(item);
        }
        r.put("terInfoList", list.length() == 0 ? JSONObject.NULL : list);
        u.put("lastLoginTime", Store.format("yyyy-MM-dd HH:mm:ss", Store.now())).put("lastLoginIP", ip);
        return r;
    }

    private static JSONObject terminal(JSONObject t, JSONObject m) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : new String[] {"merNo", "terNo", "terName", "bluetoothName", "serNo"}) r.put(k, t.optString(k));
        for (String k : new String[] {"accountName", "accountNo", "accountAddress"}) {
            r.put(k, m == null ? "" : m.optString(k));
        }
        return r;
    }

    private JSONObject forgetPass(Map<String, String> p) throws JSONException {
        JSONObject u = Store.find(store.users, "userName", v(p, "userName"));
        if (u == null || !u.optString("phoneNo").equals(v(p, "phoneNo"))) return err("0002", "用户名与手机号不匹配");
        u.put("passWord", store.digits(6));
        // the text message the real back end would send
        System.out.println("[back end] SMS to " + u.optString("phoneNo") + ": your new password is " + u.optString("passWord"));
        return ok("新密码已通过短信发送到" + u.optString("phoneNo"));
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String name = v(p, "userName"), phone = v(p, "phoneNo"), pw = p.get("passWord");
        if (name.isEmpty() || phone.isEmpty() || pw == null || pw.isEmpty()) return err("0003", "用户名、手机号和密码不能为空");
        if (Store.find(store.users, "phoneNo", phone) != null) return err("0002", "该手机号码已注册");
        if (Store.find(store.users, "userName", name) != null) return err("0002", "该用户名已注册");
        store.users.add(new JSONObject().put("userName", name).put("phoneNo", phone).put("passWord", pw)
                .put("realName", "").put("email", ""));
        return ok("注册成功");
    }

    private JSONObject resetPass(JSONObject u, Map<String, String> p) throws JSONException {
        String pw = p.get("newPassWord");
        if (pw == null || pw.isEmpty()) return err("0002", "新密码不能为空");
        u.put("passWord", pw);
        return ok("密码修改成功");
    }

    private Object updateMerchant(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject m = store.merchant(u);
        if (m == null || !m.optString("merNo").equals(v(p, "merNo"))) return err("0003", "商户不存在");
        String[][] keys = {{"merchantName", "merchantName"}, {"email", "email"}, {"address", "address"},
                {"state", "province"}, {"province", "province"}, {"city", "city"}};
        for (String[] k : keys) if (p.containsKey(k[0])) m.put(k[1], v(p, k[0]));
        return ok("修改成功");
    }

    private Object updateTerminal(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject t = Store.find(store.terminalsOf(u), "terNo", v(p, "terNo"));
        if (t == null || !t.optString("merNo").equals(v(p, "merNo"))) return err("0003", "终端不存在");
        for (String k : new String[] {"terName", "bluetoothName"}) if (p.containsKey(k)) t.put(k, v(p, k));
        return ok("修改成功");
    }

    private JSONObject userList(JSONObject u, Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : store.users) {
            if (o != u && (!o.has("merNo") || !o.optString("merNo").equals(u.optString("merNo", null)))) continue;
            JSONObject r = new JSONObject();
            for (String k : new String[] {"realName", "userName", "phoneNo", "email"}) r.put(k, o.optString(k));
            JSONArray ts = new JSONArray();
            for (JSONObject t : store.terminalsOf(o)) ts.put(terminal(t, store.merchant(o)));
            rows.add(r.put("terInfoList", ts));
        }
        return page(ok("查询成功"), "userList", rows, p);
    }

    private JSONObject addUser(JSONObject u, Map<String, String> p) throws JSONException {
        String name = v(p, "newUserName"), pw = p.get("newPassWord");
        if (store.merchant(u) == null) return err("0003", "商户未开通");
        if (name.isEmpty() || pw == null || pw.isEmpty()) return err("0002", "用户名和密码不能为空");
        if (Store.find(store.users, "userName", name) != null) return err("0029", "用户名已存在");
        if (Store.find(store.terminalsOf(u), "terNo", v(p, "terNo")) == null) return err("0003", "终端不存在");
        store.users.add(new JSONObject().put("userName", name).put("passWord", pw)
                .put("phoneNo", u.optString("phoneNo")).put("realName", v(p, "realName")).put("email", v(p, "email"))
                .put("merNo", u.optString("merNo")).put("terNos", new JSONArray().put(v(p, "terNo"))));
        return ok("添加成功");
    }

    private Object updateUser(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject o = Store.find(store.users, "userName", v(p, "newUserName"));
        if (o == null || !o.optString("merNo").equals(u.optString("merNo", null))) return err("0002", "用户不存在");
        String terNo = v(p, "terNo");
        if (!terNo.isEmpty() && Store.find(store.terminalsOf(u), "terNo", terNo) == null) {
            return err("0003", "终端不存在");
        }
        for (String k : new String[] {"realName", "email"}) if (!v(p, k).isEmpty()) o.put(k, v(p, k));
        if (!terNo.isEmpty() && o.has("terNos")) o.put("terNos", new JSONArray().put(terNo));
        return ok("修改成功");
    }

    /** Merchant opening: creates (or completes) the user's merchant, waiting for audit, and binds the reader. */
    private JSONObject openMerchant(JSONObject u, Map<String, String> p) throws JSONException {
        String serNo = v(p, "serNo");
        if (serNo.isEmpty()) return err("0010", "请先连接刷卡器");
        if (bound(serNo)) return err("0010", "此终端设备已绑定");
        JSONObject m = store.merchant(u);
        if (m == null) {
            String merNo;
            do merNo = "8981100" + store.digits(8); while (Store.find(store.merchants, "merNo", merNo) != null);
            m = new JSONObject().put("merNo", merNo).put("enabled", "2").put("agentNo", "");
            store.merchants.add(m);
            u.put("merNo", merNo);
            for (String k : new ArrayList<>(store.pictures.keySet())) {
                if (k.startsWith("user:" + u.optString("userName") + ":")) {
                    store.pictures.put(merNo + k.substring(k.lastIndexOf(':')), store.pictures.remove(k));
                }
            }
        }
        String[][] keys = {{"comName", "merchantName"}, {"comAdress", "address"}, {"province", "province"},
                {"city", "city"}, {"email", "email"}, {"industry", "industry"}, {"merchantType", "merchantType"},
                {"accountName", "accountName"}, {"accountNo", "accountNo"}, {"accountAddress", "accountAddress"},
                {"accountType", "accountType"}, {"IDCardNo", "IDCardNo"}, {"busTimeStart", "busTimeStart"},
                {"busTimeEnd", "busTimeEnd"}, {"maxTransAmount", "maxTransAmount"}};
        for (String[] k : keys) if (p.containsKey(k[0])) m.put(k[1], v(p, k[0]));
        long last = 10000000;
        for (JSONObject t : store.terminals) last = Math.max(last, Long.parseLong(t.optString("terNo", "0")));
        store.terminals.add(new JSONObject().put("terNo", String.valueOf(last + 1)).put("merNo", m.getString("merNo"))
                .put("terName", m.optString("merchantName")).put("serNo", serNo)
                .put("bluetoothName", v(p, "bluetoothName")).put("type", "").put("connetMode", ""));
        return ok("提交成功，等待审核");
    }

    private boolean bound(String serNo) {
        for (JSONObject t : store.terminals) if (t.optString("serNo").trim().equalsIgnoreCase(serNo)) return true;
        return false;
    }

    private JSONObject verifyTerminal(Map<String, String> p) throws JSONException {
        String sn = v(p, "snNo");
        if (sn.isEmpty()) return err("0002", "未读到终端序列号");
        return bound(sn) ? err("0003", "此终端设备已绑定，请更换设备") : ok("此终端设备未绑定，可以使用");
    }

    // ---- base data, notices, pictures ----

    private JSONArray baseData(Map<String, String> p) throws JSONException {
        JSONArray a = new JSONArray();
        if (!"RESP_INFO".equals(v(p, "tableName"))) return a;
        for (Map.Entry<String, String> e : store.respInfo.entrySet()) {
            a.put(new JSONObject().put("columnKey", e.getKey()).put("columnvalue", e.getValue()));
        }
        return a;
    }

    /** The newest enabled domestic notice in force; none: 204, since the app opens the dialog on every 200. */
    private Object notice() throws JSONException {
        JSONObject best = null;
        long now = Store.now();
        for (JSONObject n : store.notices) {
            if (n.optInt("enabled") == 1 && !"forpay".equals(n.optString("channel"))
                    && Store.bound(n.optString("startTimeS"), false) <= now && now <= Store.bound(n.optString("endTimeS"), true)
                    && (best == null || Store.time(n.optString("createDateS")) >= Store.time(best.optString("createDateS")))) {
                best = n;
            }
        }
        if (best == null) return new Reply(204, null, null);
        return ok("查询成功").put("enabled", best.optInt("enabled")).put("title", best.optString("title"))
                .put("content", best.optString("content"));
    }

    private JSONObject noticeList(Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        boolean forpay = "forpay".equals(v(p, "channleType"));
        for (int i = store.notices.size() - 1; i >= 0; i--) {
            JSONObject n = store.notices.get(i);
            if (forpay != "forpay".equals(n.optString("channel"))) continue;
            JSONObject r = new JSONObject();
            for (String k : new String[] {"title", "content", "startTimeS", "endTimeS", "createDateS"}) r.put(k, n.optString(k));
            rows.add(r.put("enabled", String.valueOf(n.optInt("enabled"))));
        }
        return page(ok("查询成功"), "noticeList", rows, p);
    }

    private String pictureKey(JSONObject u, String picType, String tradeNo) {
        if (picType.startsWith("orderSign")) return "orderSign:" + (tradeNo.isEmpty() ? picType.substring(9) : tradeNo);
        return (u.has("merNo") ? u.optString("merNo") : "user:" + u.optString("userName")) + ":" + picType;
    }

    private JSONObject uploadPic(JSONObject u, Map<String, String> p) throws JSONException {
        String type = v(p, "picType"), pic = v(p, "picBuffer");
        if (type.isEmpty() || pic.isEmpty()) return err("0002", "图片不能为空");
        String key = pictureKey(u, type, v(p, "tradeNo"));
        if (key.startsWith("orderSign:") && Store.find(store.tradesOf(u), "tradeNo", key.substring(10)) == null) {
            return err("0002", "交易不存在");
        }
        store.pictures.put(key, pic);
        return ok("上传成功");
    }

    private JSONObject downloadPic(JSONObject u, Map<String, String> p) throws JSONException {
        String pic = store.pictures.get(pictureKey(u, v(p, "picType"), v(p, "tradeNo")));
        return pic == null ? err("0002", "没有图片") : ok("下载成功").put("picBuffer", pic);
    }

    private Object billPic(String tradeNo) {
        String pic = store.pictures.get("bill:" + tradeNo);
        if (pic == null) pic = store.pictures.get("orderSign:" + tradeNo);
        if (pic == null) return new Reply(404, null, null);
        return new Reply(200, "image/jpeg", Base64.getMimeDecoder().decode(pic));
    }

    // ---- trades ----

    /** The user's trades that pass every filter the request carries ("" or absent: any). */
    private List<JSONObject> trades(JSONObject u, Map<String, String> p) {
        List<JSONObject> l = new ArrayList<>();
        long from = Store.bound(p.get("transTimeStart"), false), to = Store.bound(p.get("transTimeEnd"), true);
        boolean forpay = "forpay".equals(v(p, "channleType"));
        for (JSONObject t : store.tradesOf(u)) {
            long time = t.optLong("time");
            if (!match(p, "merNo", t) || !match(p, "terNo", t) || !match(p, "tradeNo", t) || !match(p, "relNo", t)
                    || !match(p, "transType", t) || !t.optString("cardNo").endsWith(v(p, "cardNo"))
                    || forpay != "forpay".equals(Store.type(t)[2]) || time < from || time > to
                    || !flag(p, "isSucceed", "succeed", Store.approved(t)) || !flag(p, "isSettle", "settle", Store.paid(t))
                    || !flag(p, "isNormal", "normal", Store.normal(t))) continue;
            l.add(t);
        }
        return l;
    }

    private static boolean match(Map<String, String> p, String key, JSONObject t) {
        return v(p, key).isEmpty() || v(p, key).equals(t.optString(key));
    }

    private static boolean flag(Map<String, String> p, String key, String yes, boolean value) {
        return v(p, key).isEmpty() || v(p, key).equals(yes) == value;
    }

    private List<JSONObject> rows(List<JSONObject> ts) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : ts) l.add(store.row(t));
        return l;
    }

    private List<JSONObject> batches(JSONObject u, Map<String, String> p) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        long from = Store.bound(p.get("settleDateStart"), false), to = Store.bound(p.get("settleDateEnd"), true);
        for (JSONObject b : store.batches(store.tradesOf(u))) {
            if (match(p, "merNo", b) && match(p, "terNo", b) && match(p, "batchNo", b)
                    && b.getLong("time") >= from && b.getLong("time") <= to) l.add(b);
        }
        return l;
    }

    private JSONObject settleList(JSONObject u, Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : batches(u, p)) {
            JSONObject r = new JSONObject();
            for (String k : new String[] {"merNo", "terNo", "batchNo", "accountName", "accountAddress", "accountNo",
                    "transType", "transTypeName"}) r.put(k, b.optString(k));
            Store.money(r, b);
            rows.add(r.put("settleDate", Store.stamp(b.getLong("time"))));
        }
        return page(ok("查询成功"), "settleList", rows, p);
    }

    private JSONObject settleTrades(JSONObject u, Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : store.batches(store.tradesOf(u))) {
            if (match(p, "merNo", b) && match(p, "terNo", b) && b.optString("batchNo").equals(v(p, "settleBatchNo"))) {
                for (int i = 0; i < b.getJSONArray("trades").length(); i++) {
                    rows.add(store.row(b.getJSONArray("trades").getJSONObject(i)));
                }
            }
        }
        JSONObject r = ok("查询成功").put("merNo", v(p, "merNo")).put("terNo", v(p, "terNo"))
                .put("settleBatchNo", v(p, "settleBatchNo"));
        return page(r, "transList", rows, p);
    }

    /** Groups by terminal and month (totalBy=byMonth, the default) or year (byYear), newest first. */
    private static JSONObject group(Map<String, JSONObject> map, JSONObject from, long time, String totalBy)
            throws JSONException {
        String period = Store.format("byYear".equals(totalBy) ? "yyyy" : "yyyy-MM", time);
        JSONObject g = map.get(from.optString("terNo") + period);
        if (g == null) {
            g = new JSONObject().put("merNo", from.optString("merNo")).put("terNo", from.optString("terNo"))
                    .put("period", period).put("amount", 0L).put("fee", 0L).put("count", 0);
            map.put(from.optString("terNo") + period, g);
        }
        return g.put("count", g.getInt("count") + 1);
    }

    private JSONObject settleTotals(JSONObject u, Map<String, String> p) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : batches(u, p)) {
            JSONObject g = group(map, b, b.getLong("time"), v(p, "totalBy"));
            g.put("amount", g.getLong("amount") + b.getLong("amount")).put("fee", g.getLong("fee") + b.getLong("fee"));
            for (String k : new String[] {"accountName", "accountAddress", "accountNo"}) g.put(k, b.optString(k));
        }
        for (JSONObject g : map.values()) {
            JSONObject r = new JSONObject().put("merNo", g.optString("merNo")).put("terNo", g.optString("terNo"))
                    .put("batchNo", String.valueOf(g.getInt("count"))).put("settleDate", g.optString("period"));
            for (String k : new String[] {"accountName", "accountAddress", "accountNo"}) r.put(k, g.optString(k));
            Store.money(r, g);
            rows.add(r);
        }
        return page(ok("查询成功"), "settleList", rows, p);
    }

    private JSONObject tradeTotals(JSONObject u, Map<String, String> p) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        long from = Store.bound(p.get("transDateStart"), false), to = Store.bound(p.get("transDateEnd"), true);
        for (JSONObject t : store.tradesOf(u)) {
            long time = t.optLong("time");
            if (!Store.approved(t) || !match(p, "merNo", t) || !match(p, "terNo", t) || time < from || time > to) continue;
            JSONObject g = group(map, t, time, v(p, "totalBy"));
            g.put("amount", g.getLong("amount") + Store.signed(t)).put("fee", g.getLong("fee") + store.fee(t));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : map.values()) {
            rows.add(new JSONObject().put("merNo", g.optString("merNo")).put("terNo", g.optString("terNo"))
                    .put("transAmount", Store.yuan(g.getLong("amount"))).put("forAmount", Store.yuan(g.getLong("fee")))
                    .put("transDate", g.optString("period")).put("transCount", String.valueOf(g.getInt("count"))));
        }
        return page(ok("查询成功"), "transList", rows, p);
    }

    private JSONObject limits(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject lim = store.seed.getJSONObject("limits");
        JSONArray list = new JSONArray();
        for (JSONObject t : store.terminalsOf(u)) {
            if (!match(p, "merNo", t) || !match(p, "terNo", t)) continue;
            String terNo = t.optString("terNo");
            JSONObject r = new JSONObject().put("merNo", t.optString("merNo")).put("terNo", terNo);
            for (String c : new String[] {"c", "d"}) {
                for (String k : new String[] {"Single", "Day", "Month"}) r.put(c + k + "TransAmountLimit", lim.optString(c + k));
                r.put("hasUse" + c.toUpperCase() + "DayTransAmountLimit", Store.yuan(store.used(terNo, c.equals("c"), "yyyyMMdd")));
                r.put("hasUse" + c.toUpperCase() + "MonthTransAmountLimit", Store.yuan(store.used(terNo, c.equals("c"), "yyyyMM")));
            }
            int count = 0;
            for (JSONObject x : store.trades) {
                if (x.optString("terNo").equals(terNo) && Store.approved(x) && x.optLong("time") > Store.now() - 86400000L) count++;
            }
            list.put(r.put("transDate", lim.optString("transDate")).put("transCount", String.valueOf(count)));
        }
        return ok("查询成功").put("pageNum", 1).put("list", list);
    }

    // ---- balances and withdrawals ----

    /** Per channel: settled and unsettled net amounts, the fees on them as negative numbers, and the withdrawals
     * paid out (negative): the five add up to the balance the app shows. */
    private JSONObject balances(JSONObject u, Map<String, String> p) throws JSONException {
        JSONArray list = new JSONArray();
        for (String channel : CHANNELS) {
            long[] sum = balance(u, p, channel);
            list.put(new JSONObject().put("channelType", channel).put("transAmount", Store.yuan(sum[0]))
                    .put("merForAmount", Store.yuan(sum[1])).put("noSettleTransAmount", Store.yuan(sum[2]))
                    .put("noSettleMerForAmount", Store.yuan(sum[3])).put("adjustAmount", Store.yuan(sum[4])));
        }
        return ok("查询成功").put("total", list.length()).put("pageNum", 1).put("banlanceList", list);
    }

    private long[] balance(JSONObject u, Map<String, String> p, String channel) throws JSONException {
        long[] sum = new long[5];
        for (JSONObject t : store.tradesOf(u)) {
            if (!Store.approved(t) || !channel.equals(Store.type(t)[2]) || !match(p, "merNo", t) || !match(p, "terNo", t)) continue;
            int i = Store.settled(t) ? 0 : 2;
            sum[i] += Store.signed(t);
            sum[i + 1] -= store.fee(t);
        }
        for (JSONObject w : withdrawals(u, p)) if (channel.equals(w.optString("channel"))) sum[4] -= w.getLong("amount") - w.getLong("fee");
        return sum;
    }

    /** Trades a T+0 withdrawal may pay out: approved, not voided, unsettled sales not withdrawn yet. */
    private static boolean withdrawable(JSONObject t) {
        return Store.approved(t) && Store.normal(t) && Store.SALES.contains(t.optString("transType")) && !Store.paid(t);
    }

    private JSONObject canAdjust(JSONObject u, Map<String, String> p) throws JSONException {
        long sum = 0;
        int count = 0;
        for (JSONObject t : store.tradesOf(u)) {
            if (withdrawable(t) && match(p, "merNo", t) && match(p, "terNo", t)) {
                sum += t.optLong("amount") - store.fee(t);
                count++;
            }
        }
        return ok("查询成功").put("total", count).put("pageNum", 1).put("canAdjustAmount", Store.yuan(sum));
    }

    private JSONObject withdraw(JSONObject u, Map<String, String> p) throws JSONException {
        if (v(p, "tradeNo").isEmpty()) return withdrawBalance(u, p);
        JSONObject t = Store.find(store.tradesOf(u), "tradeNo", v(p, "tradeNo"));
        if (t == null || !match(p, "merNo", t)) return err("0002", "交易不存在");
        if (!withdrawable(t)) return err("0002", "此交易不能提现");
        if (v(p, "signPic").isEmpty()) return err("0002", "请上传签购单照片");
        t.put("withdrawn", true);
        store.withdrawals.add(new JSONObject().put("tradeNo", t.getString("tradeNo")).put("merNo", t.optString("merNo"))
                .put("terNo", t.optString("terNo")).put("channel", Store.type(t)[2]).put("amount", t.optLong("amount"))
                .put("fee", store.fee(t)).put("time", Store.now()).put("status", "0").put("remark", ""));
        store.pictures.put("bill:" + t.getString("tradeNo"), v(p, "signPic"));
        return ok("提现申请已提交");
    }

    /** Without a trade no.: transAmount (yuan) out of the balance of channelType on terminal terNo, fee-free. */
    private JSONObject withdrawBalance(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject ter = Store.find(store.terminalsOf(u), "terNo", v(p, "terNo"));
        String channel = v(p, "channelType");
        if (ter == null || !Arrays.asList(CHANNELS).contains(channel)) return err("0002", "账户不存在");
        long amount;
        try {
            amount = Store.fen(v(p, "transAmount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0 || amount > LongStream.of(balance(u, p, channel)).sum()) return err("0003", "提现金额有误");
        store.withdrawals.add(new JSONObject().put("tradeNo", "").put("merNo", ter.optString("merNo"))
                .put("terNo", ter.optString("terNo")).put("channel", channel).put("amount", amount)
                .put("fee", 0L).put("time", Store.now()).put("status", "0").put("remark", ""));
        return ok("提现申请已提交");
    }

    private List<JSONObject> withdrawals(JSONObject u, Map<String, String> p) {
        List<JSONObject> l = new ArrayList<>();
        List<JSONObject> ts = store.terminalsOf(u);
        long from = Store.bound(p.get("transStartDate"), false), to = Store.bound(p.get("transEndDate"), true);
        for (int i = store.withdrawals.size() - 1; i >= 0; i--) {
            JSONObject w = store.withdrawals.get(i);
            if (Store.find(ts, "terNo", w.optString("terNo")) != null && match(p, "merNo", w) && match(p, "terNo", w)
                    && match(p, "tradeNo", w) && match(p, "status", w) && w.optLong("time") >= from && w.optLong("time") <= to) {
                l.add(w);
            }
        }
        return l;
    }

    private JSONObject payList(JSONObject u, Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject w : withdrawals(u, p)) {
            rows.add(new JSONObject().put("transDate", w.getLong("time")).put("tradeNo", w.getString("tradeNo"))
                    .put("transAmount", Store.yuan(w.getLong("amount"))).put("status", w.getString("status"))
                    .put("remark", w.optString("remark")));
        }
        return page(ok("查询成功"), "list", rows, p);
    }

    private JSONObject reUploadBill(JSONObject u, Map<String, String> p) throws JSONException {
        List<JSONObject> ws = withdrawals(u, new HashMap<>());
        JSONObject w = Store.find(ws, "tradeNo", v(p, "tradeNo"));
        if (w == null) return err("0002", "提现记录不存在");
        if (v(p, "signPic").isEmpty()) return err("0002", "请上传签购单照片");
        store.pictures.put("bill:" + w.getString("tradeNo"), v(p, "signPic"));
        w.put("status", "0").put("remark", "");
        return ok("上传成功");
    }

    private JSONObject payInfo(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject m = store.merchant(u);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject w : withdrawals(u, p)) {
            JSONObject r = new JSONObject().put("channelType", w.optString("channel"))
                    .put("transAmount", Store.yuan(w.getLong("amount"))).put("forAmount", Store.yuan(w.getLong("fee")));
            for (String k : new String[] {"accountName", "accountAddress", "accountNo"}) r.put(k, m == null ? "" : m.optString(k));
            rows.add(r);
        }
        return page(ok("查询成功"), "payInfoList", rows, p);
    }

    /** The payment plug-in's network reports a card-free order paid: from then on it is an approved trade. */
    private JSONObject payNotify(String tn) throws JSONException {
        JSONObject t = store.orders.remove(tn);
        if (t == null) return err("0002", "订单不存在");
        store.trades.add(t.put("respCode", "00").put("time", Store.now()));
        return ok("支付成功");
    }

    // ---- app updates ----

    private JSONObject version() throws JSONException {
        JSONObject ver = store.seed.getJSONObject("version");
        return ok("查询成功").put("versionCode", ver.getInt("versionCode")).put("versionName", ver.getString("versionName"))
                .put("url", "https://pay.example/mpos/app/" + ver.getString("apk"));
    }

    /** The package of the current version: the file the seed names, beside the seed. */
    private Object download(String name) throws IOException, JSONException {
        if (!name.equals(store.seed.getJSONObject("version").getString("apk"))) return new Reply(404, null, null);
        return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(store.dir.resolve(name)));
    }
}
