/*
 * Stand-in for the vendor's account and payment server, which is not available here: a small HTTP
 * server on 127.0.0.1 keeping accounts, bound phones/e-mails, verification codes, vouchers, orders,
 * notices and gifts in memory, and answering each path the SDK calls from what it is sent. Tests
 * seed and read its public state directly. Signatures are not checked.
 */
package com.zenvono.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class VendorServer {

    public static final class Account {
        public String uid, pwd, ucid, uuid, phone = "", email = "";
        public double balance;
        public int showBox;
    }

    public static final class Notice {
        public int id;
        public String announcement;
        public int alwaysShow, closeApp;

        public Notice(int id, String announcement, int alwaysShow, int closeApp) {
            this.id = id;
            this.announcement = announcement;
            this.alwaysShow = alwaysShow;
            this.closeApp = closeApp;
        }
    }

    public static final class Voucher {
        public int vcid;
        public String vcname, tag;
        public double balance;
    }

    public static final class Order {
        public String sn, vorderid, uid, ucid, vid, subject, body;
        /** "pay" (a purchase in the game) or "buy" (an F-coin recharge). */
        public String kind;
        /** "pending", "submitted" (card sent, not yet checked), "paid" or "failed". */
        public String status = "pending";
        public String paymentMethod = "";
        public double fee;
        public long createTime = System.currentTimeMillis();
        public String cardType, cardSN, cardPwd, parValue;
        /** The card's result once checked: good when its password is all digits. */
        public boolean cardGood;
        public int infoQueries;
    }

    public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<String, Account>());
    /** The last form parameters received, by path (e.g. "uc/login"). */
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<String, Map<String, String>>();
    public final List<Notice> notices = new CopyOnWriteArrayList<Notice>();
    /** Vouchers by ucid. */
    public final Map<String, List<Voucher>> vouchers = new ConcurrentHashMap<String, List<Voucher>>();
    /** Orders by sn, in creation order. */
    public final Map<String, Order> orders = Collections.synchronizedMap(new LinkedHashMap<String, Order>());
    /** The last uc/role/set parameters, by ucid. */
    public final Map<String, Map<String, String>> roles = new ConcurrentHashMap<String, Map<String, String>>();
    /** Account (phone or e-mail) to the verification code last sent to it. */
    public final Map<String, String> codesSent = new ConcurrentHashMap<String, String>();
    /** Gifts by game id: JSON objects {id, name, gift, content, publish_time, fail_time, total, num}. */
    public final Map<String, List<JSONObject>> gifts = new ConcurrentHashMap<String, List<JSONObject>>();
    /** Short url to long url. */
    public final Map<String, String> shortUrls = new ConcurrentHashMap<String, String>();
    /** Names that uc/quick/show handed out; an account registered under one starts with showBox 1. */
    private final Set<String> quickNames = ConcurrentHashMap.newKeySet();
    public final List<String> paySupport = new CopyOnWriteArrayList<String>(
            Arrays.asList("支付宝", "微信", "银联", "汇付宝", "Mo9"));

    public volatile String updateVersion, updateDown;
    public volatile int forceUpdate;
    public volatile byte[] downloadBytes = "stand-in update package".getBytes();
    /** The next busyLogins answers of uc/login are code 1 (busy, retry). */
    public volatile int busyLogins;
    public volatile int delayLogin = 1500;
    public volatile long bindPrompt = 259200;
    public volatile int gameCenterId = 88;
    /** Left null, start() points these at this server; tests may set them (e.g. to ""). */
    public volatile String shareGame, bbsUri, downApk;

    private final AtomicInteger seq = new AtomicInteger(1000);
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService pool;

    public VendorServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        if (shareGame == null) shareGame = url() + "page/share";
        if (bbsUri == null) bbsUri = url() + "page/bbs";
        if (downApk == null) downApk = url() + "page/downapk";
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Account addAccount(String uid, String pwd) {
        Account a = new Account();
        a.uid = uid;
        a.pwd = pwd;
        a.ucid = String.valueOf(seq.incrementAndGet());
        a.uuid = UUID.randomUUID().toString().replace("-", "");
        accounts.put(uid, a);
        return a;
    }

    public Voucher addVoucher(String ucid, String vcname, double balance, String tag) {
        Voucher v = new Voucher();
        v.vcid = seq.incrementAndGet();
        v.vcname = vcname;
        v.balance = balance;
        v.tag = tag;
        List<Voucher> list = vouchers.get(ucid);
        if (list == null) {
            list = new CopyOnWriteArrayList<Voucher>();
            vouchers.put(ucid, list);
        }
        list.add(v);
        return v;
    }

    public JSONObject addGift(String gameId, String name, String content) {
        List<JSONObject> list = gifts.get(gameId);
        if (list == null) {
            list = new CopyOnWriteArrayList<JSONObject>();
            gifts.put(gameId, list);
        }
        JSONObject g = new JSONObject();
        try {
            g.put("id", String.valueOf(seq.incrementAndGet())).put("name", name).put("gift", name)
                    .put("content", content).put("publish_time", "2024-01-01").put("fail_time", "2030-12-31")
                    .put("total", "100").put("num", "100");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        list.add(g);
        return g;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            Map<String, String> p = new HashMap<String, String>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(readBody(ex.getRequestBody()), p);
            p.remove("deviceId");
            lastParams.put(path, p);
            if (path.startsWith("download/")) {
                send(ex, 200, "application/vnd.android.package-archive", downloadBytes);
            } else if (path.startsWith("page/") || path.equals("mo9/page")) {
                send(ex, 200, "text/html; charset=utf-8",
                        ("<html><body><p>stand-in page: " + path + "</p></body></html>").getBytes("UTF-8"));
            } else if (path.startsWith("img/")) {
                send(ex, 200, "image/png", java.util.Base64.getDecoder().decode(PNG));
            } else {
                String answer;
                synchronized (this) {
                    answer = answer(path, p);
                }
                if (answer == null) {
                    send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", answer.getBytes("UTF-8"));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void parse(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- answers ----

    private static String reply(int code, Object msg) throws JSONException {
        return new JSONObject().put("returnCode", code).put("msg", msg).toString();
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private String answer(String path, Map<String, String> p) throws JSONException {
        String ucid = s(p, "ucid");
        switch (path) {
            case "info/kefu":
                return reply(0, obj("serviceQQ", "800000000", "serviceUrl", url() + "page/service",
                        "servicePhone", "400-000-0000", "delaylogin", delayLogin, "bindPrompt", bindPrompt,
                        "payByRengong", url() + "page/rengong", "downloadAPKUrl", url() + "download/helper.apk",
                        "registerLicense", url() + "page/license", "aboutAnfan", url() + "page/about",
                        "shareGame", shareGame, "downloadAPK", "下载助手，领取更多福利"));
            case "uc/login": {
                if (busyLogins > 0) {
                    busyLogins--;
                    return reply(1, "服务器繁忙");
                }
                Account a = byLogin(s(p, "uid"));
                if (a == null) return reply(2, "账号不存在");
                if (!a.pwd.equals(s(p, "pwd"))) return reply(3, "密码错误");
                return reply(23, obj("uuid", a.uuid, "uid", a.uid, "ucid", a.ucid, "loginTime", time(System.currentTimeMillis()),
                        "phoneNumber", a.phone, "balance", money(a.balance), "pwd", a.pwd, "avatar", "",
                        "email", a.email, "showBox", a.showBox));
            }
            case "uc/register":
                if (accounts.containsKey(s(p, "uid"))) return reply(8, "用户名已存在");
                addAccount(s(p, "uid"), s(p, "pwd")).showBox = quickNames.remove(s(p, "uid")) ? 1 : 0;
                return reply(7, "注册成功");
            case "uc/phone/register": {
                if (accounts.containsKey(s(p, "uid"))) return reply(8, "用户名已存在");
                Account a = addAccount(s(p, "uid"), s(p, "pwd"));
                a.phone = a.uid;
                return reply(7, obj("uid", a.uid, "pwd", a.pwd));
            }
            case "uc/quick/show": {
                String uid;
                do {
                    uid = "zv" + (100000 + random.nextInt(900000));
                } while (accounts.containsKey(uid));
                StringBuilder pwd = new StringBuilder();
                String chars = "abcdefghijkmnpqrstuvwxyz23456789";
                for (int i = 0; i < 8; i++) pwd.append(chars.charAt(random.nextInt(chars.length())));
                quickNames.add(uid);
                return reply(0, obj("uid", uid, "pwd", pwd.toString()));
            }
            case "uc/showbox/set": {
                Account a = byUcid(ucid);
                if (a == null) return reply(2, "账号不存在");
                a.showBox = Integer.parseInt(s(p, "showBox").trim());
                return reply(0, "ok");
            }
            case "uc/announcement": {
                JSONArray arr = new JSONArray();
                for (Notice n : notices) {
                    arr.put(obj("id", n.id, "announcement", n.announcement, "alwaysShow", n.alwaysShow, "closeApp", n.closeApp));
                }
                return reply(0, arr);
            }
            case "uc/role/set":
                roles.put(ucid, p);
                return reply(0, "ok");
            case "info/logout/url":
                return reply(0, obj("url", url() + "page/logout", "txt", "领取礼包", "img", url() + "img/logout.png"));
            case "info/update/game":
                if (updateVersion == null || updateVersion.equals(s(p, "ver"))) return reply(1, "已是最新版本");
                return reply(0, obj("down", updateDown != null ? updateDown : url() + "download/update.apk",
                        "force_update", forceUpdate, "version", updateVersion));
            case "uc/authCode": {
                String account = s(p, "account");
                if (!isPhone(account) && !isEmail(account)) return reply(24, "账号格式不正确");
                Account a = byUcid(ucid);
                if (a == null) return reply(2, "账号不存在");
                Account owner = byContact(account);
                if (owner != null && owner != a) return reply(20, "该账号已被绑定");
                return sendCode(account);
            }
            case "uc/authCode3": {
                String account = s(p, "account");
                Account a = byUcid(ucid);
                if (a == null) return reply(2, "账号不存在");
                if (account.isEmpty() || !(account.equals(a.phone) || account.equals(a.email))) return reply(21, "未绑定该账号");
                return sendCode(account);
            }
            case "uc/authCode2":
                if (byContact(s(p, "account")) == null) return reply(21, "未绑定该账号");
                return sendCode(s(p, "account"));
            case "uc/phone/bind": {
                String account = s(p, "account");
                if (!checkCode(account, s(p, "code"))) return reply(22, "验证码错误");
                Account a = byUcid(ucid);
                if (a == null) return reply(2, "账号不存在");
                if (isEmail(account)) a.email = account;
                else a.phone = account;
                codesSent.remove(account);
                return reply(18, "绑定成功");
            }
            case "uc/unbind/phone":
            case "uc/unbind/email": {
                String account = s(p, "account");
                String newUid = s(p, "newUid");
                if (!checkCode(account, s(p, "code"))) return reply(22, "验证码错误");
                Account a = byUcid(ucid);
                if (a == null) return reply(2, "账号不存在");
                boolean email = path.endsWith("email");
                if (account.isEmpty() || !account.equals(email ? a.email : a.phone)) return reply(21, "未绑定该账号");
                if (!newUid.isEmpty() && !newUid.equals(a.uid) && accounts.containsKey(newUid)) return reply(8, "用户名已存在");
                if (email) a.email = "";
                else a.phone = "";
                if (!newUid.isEmpty()) {
                    accounts.remove(a.uid);
                    a.uid = newUid;
                    accounts.put(newUid, a);
                }
                codesSent.remove(account);
                return reply(18, "解绑成功");
            }
            case "uc/changePwd": {
                Account a = byUcid(ucid);
                if (a == null) a = accounts.get(s(p, "uid"));
                if (a == null) return reply(2, "账号不存在");
                if (!a.pwd.equals(s(p, "oldpwd"))) return reply(3, "原密码错误");
                a.pwd = s(p, "newpwd");
                return reply(13, "修改成功");
            }
            case "uc/resetPwd": {
                String account = s(p, "account");
                if (!checkCode(account, s(p, "code"))) return reply(22, "验证码错误");
                Account a = byContact(account);
                if (a == null) return reply(21, "未绑定该账号");
                a.pwd = s(p, "pwd");
                codesSent.remove(account);
                return reply(13, "密码已重置");
            }
            case "info/virtualCurrencies": {
                Account a = byUcid(ucid);
                if (a == null) return reply(2, "账号不存在");
                return reply(0, obj("balance", a.balance, "virtualCurrencies", voucherJson(ucid)));
            }
            case "info/sdk3/application": {
                Account a = byUcid(ucid);
                return reply(0, obj("gameCenterId", gameCenterId, "balance", a == null ? 0 : a.balance,
                        "bbsuri", bbsUri, "downapk", downApk));
            }
            case "order/create": {
                Account a = byUcid(ucid);
                if (a == null) return reply(2, "账号不存在");
                String vid = s(p, "vid"), vorderid = s(p, "vorderid");
                for (Order o : orderList()) {
                    if ("pay".equals(o.kind) && vid.equals(o.vid) && vorderid.equals(o.vorderid)) return reply(51, "订单已存在");
                }
                double fee = fee(s(p, "fee"));
                if (!(fee > 0)) return reply(51, "金额错误");
                Order o = newOrder("pay", a, p, fee);
                return reply(34, obj("zenvono_order_id", o.sn, "balance", a.balance,
                        "paySupport", new JSONArray(paySupport), "virtualCurrencies", voucherJson(a.ucid)));
            }
            case "anfan/pay": {
                Order o = orders.get(s(p, "sn"));
                if (o == null) return reply(51, "订单不存在");
                if ("paid".equals(o.status)) return reply(51, "订单已支付");
                Account a = byUcid(o.ucid);
                if (a == null) return reply(2, "账号不存在");
                List<Voucher> vs = vouchers.get(a.ucid);
                double left = o.fee, total = a.balance;
                if (vs != null) for (Voucher v : vs) total += v.balance;
                if (round(total) < round(left)) return reply(301, "余额不足");
                if (vs != null) {
                    for (Voucher v : vs) {
                        double take = Math.min(v.balance, left);
                        v.balance = round(v.balance - take);
                        left = round(left - take);
                    }
                }
                a.balance = round(a.balance - left);
                o.status = "paid";
                o.paymentMethod = "F币";
                return reply(300, "支付成功");
            }
            case "anfan/order/create": {
                Account a = accounts.get(s(p, "uid"));
                if (a == null) return reply(51, "账号不存在");
                double fee = fee(s(p, "fee"));
                if (!(fee > 0)) return reply(51, "金额错误");
                Order o = newOrder("buy", a, p, fee);
                return reply(34, obj("zenvono_order_id", o.sn, "ucid", a.ucid));
            }
            case "alipay/sign": {
                Order o = orders.get(s(p, "sn"));
                if (o == null) return reply(51, "订单不存在");
                o.paymentMethod = "支付宝";
                return reply(22, "partner=\"stand-in\"&out_trade_no=\"" + o.sn + "\"&subject=\"" + o.subject
                        + "\"&total_fee=\"" + money(o.fee) + "\"&sign=\"stand-in\"");
            }
            case "wxnow/sign": {
                Order o = orders.get(s(p, "sn"));
                if (o == null) return reply(51, "订单不存在");
                o.paymentMethod = "微信";
                return reply(0, "appId=stand-in&mhtOrderNo=" + o.sn + "&mhtOrderAmt=" + Math.round(o.fee * 100)
                        + "&mhtSignature=stand-in");
            }
            case "unionpay/sign": {
                Order o = orders.get(s(p, "sn"));
                if (o == null) return reply(51, "订单不存在");
                o.paymentMethod = "银联";
                return reply(40, "tn" + o.sn);
            }
            case "mo9/sign": {
                Order o = orders.get(s(p, "sn"));
                if (o == null) return reply(51, "订单不存在");
                o.paymentMethod = "Mo9";
                // Points at this server's placeholder mo9/page rather than a Mo9 payment page.
                return reply(50, url() + "mo9/page?sn=" + o.sn);
            }
            case "heepay/card": {
                Order o = orders.get(s(p, "sn"));
                if (o == null) return reply(51, "订单不存在");
                String cardSN = s(p, "cardSN"), cardPwd = s(p, "cardPwd");
                if (cardSN.isEmpty() || cardPwd.isEmpty()) return reply(97, "卡号或密码错误");
                o.cardType = s(p, "cardType");
                o.cardSN = cardSN;
                o.cardPwd = cardPwd;
                o.parValue = s(p, "parValue");
                // No card issuer is asked, as a real recharge-card gateway would be; here any
                // all-digit password later counts as paid, and the par value is never compared
                // with the order's fee.
                o.cardGood = cardPwd.matches("[0-9]+");
                o.status = "submitted";
                o.infoQueries = 0;
                o.paymentMethod = "充值卡";
                return reply(100, "订单已提交");
            }
            case "order/info": {
                Order o = orders.get(s(p, "sn"));
                if (o == null) return reply(51, "订单不存在");
                if ("submitted".equals(o.status)) {
                    // The outcome always comes on the second query, after exactly one processing
                    // answer, while a real card check finishes whenever the issuer replies.
                    if (++o.infoQueries == 1) return reply(1000, "处理中");
                    o.status = o.cardGood ? "paid" : "failed";
                }
                if ("paid".equals(o.status)) return reply(1001, obj("sn", o.sn));
                if ("failed".equals(o.status)) return reply(999, obj("sn", o.sn));
                return reply(1000, "处理中");
            }
            case "order/pay/v2.4":
            case "order/buy/v2.4": {
                if (byUcid(ucid) == null) return reply(2, "账号不存在");
                boolean pay = path.startsWith("order/pay");
                List<Order> mine = new ArrayList<Order>();
                for (Order o : orderList()) {
                    if (!ucid.equals(o.ucid)) continue;
                    if (pay ? "pay".equals(o.kind) && "paid".equals(o.status) : "buy".equals(o.kind)) mine.add(o);
                }
                Collections.reverse(mine);
                int page = Math.max(1, intOr(s(p, "page"), 1));
                JSONArray arr = new JSONArray();
                for (int i = (page - 1) * 10; i < Math.min(mine.size(), page * 10); i++) {
                    Order o = mine.get(i);
                    arr.put(obj("order_id", o.sn, "vorderid", o.vorderid, "fee", money(o.fee), "subject", o.subject,
                            "body", o.body, "createTime", time(o.createTime), "status", o.status,
                            "paymentMethod", o.paymentMethod));
                }
                return reply(19, arr);
            }
            case "info/gifts": {
                String gameId = s(p, "gameId");
                List<JSONObject> list = gifts.get(gameId);
                if (list == null) return new JSONObject().put("status", 0).toString();
                int page = Math.max(1, intOr(s(p, "page"), 1));
                JSONArray arr = new JSONArray();
                for (int i = (page - 1) * 10; i < Math.min(list.size(), page * 10); i++) arr.put(list.get(i));
                JSONObject game = obj("id", gameId, "name", "game" + gameId, "cnname", "游戏" + gameId,
                        "category_id", "1", "cover", url() + "img/cover.png", "category_name", "角色扮演");
                JSONObject data = obj("count", list.size(), "total_pages", Math.max(1, (list.size() + 9) / 10),
                        "today_count", 0, "game", game, "data", arr);
                return obj("status", 1, "data", data).toString();
            }
            case "short_url/shorten.json": {
                String shortUrl = url() + "s/" + seq.incrementAndGet();
                shortUrls.put(shortUrl, s(p, "url_long"));
                return new JSONArray().put(obj("url_short", shortUrl, "url_long", s(p, "url_long"), "type", 0)).toString();
            }
            default:
                return null;
        }
    }

    private String sendCode(String account) throws JSONException {
        // The code is only stored in codesSent for tests to read; nothing is delivered to the
        // phone or mailbox, as a real server would do.
        String code = String.valueOf(100000 + random.nextInt(900000));
        codesSent.put(account, code);
        return reply(17, "验证码已发送");
    }

    private boolean checkCode(String account, String code) {
        String sent = codesSent.get(account);
        return sent != null && sent.equals(code);
    }

    private Order newOrder(String kind, Account a, Map<String, String> p, double fee) {
        Order o = new Order();
        o.sn = "ZV" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + seq.incrementAndGet();
        o.kind = kind;
        o.uid = a.uid;
        o.ucid = a.ucid;
        o.vid = s(p, "vid");
        o.vorderid = s(p, "vorderid");
        o.subject = s(p, "subject");
        o.body = s(p, "body");
        o.fee = fee;
        orders.put(o.sn, o);
        return o;
    }

    private JSONArray voucherJson(String ucid) throws JSONException {
        JSONArray arr = new JSONArray();
        List<Voucher> vs = vouchers.get(ucid);
        if (vs != null) {
            for (Voucher v : vs) arr.put(obj("vcid", v.vcid, "vcname", v.vcname, "balance", v.balance, "tag", v.tag));
        }
        return arr;
    }

    private List<Order> orderList() {
        synchronized (orders) {
            return new ArrayList<Order>(orders.values());
        }
    }

    private List<Account> accountList() {
        synchronized (accounts) {
            return new ArrayList<Account>(accounts.values());
        }
    }

    private Account byLogin(String uid) {
        Account a = accounts.get(uid);
        return a != null ? a : byContact(uid);
    }

    private Account byContact(String account) {
        if (account == null || account.isEmpty()) return null;
        for (Account a : accountList()) {
            if (account.equals(a.phone) || account.equals(a.email)) return a;
        }
        return null;
    }

    private Account byUcid(String ucid) {
        for (Account a : accountList()) {
            if (a.ucid.equals(ucid)) return a;
        }
        return null;
    }

    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static boolean isPhone(String s) {
        return s.matches("1[0-9]{10}");
    }

    private static boolean isEmail(String s) {
        return s.contains("@");
    }

    private static double fee(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String money(double d) {
        return BigDecimal.valueOf(round(d)).stripTrailingZeros().toPlainString();
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
