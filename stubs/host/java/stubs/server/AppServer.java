// Stand-in for the app's server (the /xbike/App JSON API, the update download and the /xbikelog log
// upload): plain JDK HttpServer on 127.0.0.1, state in memory, seeded from server-seed.json
// (stations, bikes, notices).
// Every answer is computed from that state and the request. Payments go through billing: an order
// stays unpaid unless a test calls markPaid. The SMS gateway is a stand-in too: codes are logged.
package stubs.server;

import app.update.Md5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torraren.bicyclexa.model.AppKeys;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class AppServer {
    private static final String API = "/xbike/App";
    private static final int DEPOSIT = 30000;     // 押金 300元, in fen
    private static final int PAGE_RECHARGE = 10000; // the recharge page's default amount, in fen

    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    static class User {
        int id, depositStatus, balance, lostFlag;
        String mobile, password, token, getuiToken, certName, certNo, cardId;
        final List<Object> balanceRecords = new ArrayList<>();
    }

    static class Station {
        String no, name, address;
        double lng, lat;
        int type, online, total, available, piers, virtual;
    }

    static class Bike {
        String no, mac, point;
        Rental rental;
    }

    static class Rental {
        int id, userId, state, fee, tradeType; // state: -1 ordered, 1 riding, 0 returned
        Bike bike;
        String cardId, point, returnPoint, tempLock;
        long rentTime, returnTime, returnSysTime;
        boolean bought;
        Order order;
    }

    static class Order {
        String no;
        int userId, type, amount, status, channel; // type: 0 deposit, 1 recharge, 2 trade fee
        long created, paid;
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final Map<String, Bike> bikes = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<Rental> rentals = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final File uploadDir;
    private String lastCaptcha;
    private String appVersion = "1.0.0";
    private int nextId = 1;

    @SuppressWarnings("unchecked")
    private AppServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (InputStream in = AppServer.class.getResourceAsStream("/server-seed.json")) {
            Map<String, Object> seed = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object o : (List<Object>) seed.get("stations")) {
                Map<String, Object> m = (Map<String, Object>) o;
                Station s = new Station();
                s.no = str(m, "point_no");
                s.name = str(m, "name");
                s.address = str(m, "address");
                s.lng = dbl(m, "longitude");
                s.lat = dbl(m, "latitude");
                s.type = num(m, "type");
                s.online = num(m, "is_online");
                s.total = num(m, "um_total");
                s.available = num(m, "um_available");
                s.piers = num(m, "um_piernum");
                s.virtual = num(m, "um_virtual");
                stations.put(s.no, s);
            }
            for (Object o : (List<Object>) seed.get("bikes")) {
                Map<String, Object> m = (Map<String, Object>) o;
                Bike b = new Bike();
                b.no = str(m, "bike_no");
                b.mac = str(m, "mac");
                b.point = str(m, "point_no");
                bikes.put(b.no, b);
            }
            for (Object o : (List<Object>) seed.get("messages")) {
                Map<String, Object> m = (Map<String, Object>) o;
                messages.add(obj("id", num(m, "id"), "title", str(m, "title"), "content", str(m, "content"),
                        "send_time", time(System.currentTimeMillis() - num(m, "days_ago") * 86400000L)));
            }
        }
        uploadDir = Files.createTempDirectory("xbike-uploadlog").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    // ---- API for tests and the launcher ----

    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    public static void main(String[] args) throws Exception {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("App server stand-in at " + server.baseUrl() + ", uploads in " + server.uploadDir);
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** The newest pay order of the user with this mobile (deposit, recharge or trade fee), or null. */
    public synchronized String lastOrderNo(String mobile) {
        String no = null;
        for (Order o : orders.values()) {
            if (users.get(o.userId).mobile.equals(mobile)) no = o.no;
        }
        return no;
    }

    /** Billing: marks an order paid and applies it. False when it is unknown or already paid. */
    public synchronized boolean markPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null || o.status == 1) return false;
        paid(o, o.channel);
        return true;
    }

    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    // ---- HTTP ----

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals(API + "/get_verifyimg")) {
                captcha(ex);
            } else if (path.equals(API + "/fftpay_request2")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                Order o = orders.get(q.get("order_no"));
                String page = o == null || !String.valueOf(o.userId).equals(q.get("user_id")) ? "<p>订单不存在</p>"
                        : "<p>订单号：" + o.no + "</p><p>金额：" + o.amount / 100.0 + "元</p><p>状态：" + (o.status == 1 ? "已支付" : "未支付")
                        + "</p>" + (o.status == 1 ? "" : "<form action=\"/merchant-netpay/cashier/reception.do\" method=\"get\">"
                        + "<input type=\"hidden\" name=\"order_no\" value=\"" + o.no + "\"/><input type=\"submit\" value=\"确认支付\"/></form>");
                html(ex, "付费通支付", page);
            } else if (path.equals("/merchant-netpay/cashier/reception.do")) {
                Order o = orders.get(query(ex.getRequestURI().getRawQuery()).get("order_no"));
                html(ex, "付费通收银台", o == null ? "<p>订单不存在</p>" : "<p>订单 " + o.no + (o.status == 1 ? " 已支付" : " 未支付") + "</p>");
            } else if (path.equals("/xbike/download/bicyclexa-" + appVersion + ".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", ("bicyclexa " + appVersion + " (server stand-in's package)").getBytes());
            } else if (path.equals("/xbikelog/AppLog/uploadlog")) {
                json(ex, upload(ex.getRequestHeaders().getFirst("Content-Type"), body) ? ok(null, "上传成功") : fail("1000", "没有日志文件"));
            } else if (path.startsWith(API)) {
                String text = new String(body, StandardCharsets.UTF_8);
                Map<String, Object> reply;
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> q = (Map<String, Object>) Json.parse(text);
                    int cut = text.lastIndexOf(",\"sign\"");
                    if (cut < 0 || !Md5Util.md5(text.substring(0, cut) + "}" + appKey()).equalsIgnoreCase(str(q, "sign"))) {
                        throw new Fail("1001", "签名错误");
                    }
                    reply = call(path.substring(API.length()), q, cookie(ex));
                } catch (Fail f) {
                    reply = fail(f.code, f.getMessage());
                } catch (IllegalArgumentException | ClassCastException e) {
                    reply = fail("1000", "请求格式错误");
                }
                json(ex, reply);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private static String appKey() {
        return System.getProperty("bicyclexa.appKey", AppKeys.appKey);
    }

    private void json(HttpExchange ex, Map<String, Object> reply) throws IOException {
        String text = Json.write(reply);
        text = text.substring(0, text.length() - 1) + ",\"sign\":\"" + Md5Util.md5(text + appKey()) + "\"}";
        send(ex, 200, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void html(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
        send(ex, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String part : header == null ? new String[0] : header.split(";")) {
            if (part.trim().startsWith("JSESSIONID=")) return part.trim().substring(11);
        }
        return null;
    }

    /** A fresh 4-digit code drawn as seven-segment digits (no fonts needed), kept for the cookie. */
    private void captcha(HttpExchange ex) throws IOException {
        String session = cookie(ex);
        if (session == null) session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        String code = String.format("%04d", random.nextInt(10000));
        captchas.put(session, code);
        lastCaptcha = code;
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(30, 60, 150));
        g.setStroke(new BasicStroke(3));
        int[] digits = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F}; // segments a..g
        int[][] seg = {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};
        for (int i = 0; i < 4; i++) {
            int bits = digits[code.charAt(i) - '0'], x = 12 + i * 22, y = 6;
            for (int s = 0; s < 7; s++) {
                if ((bits >> s & 1) != 0) g.drawLine(x + seg[s][0] * 14, y + seg[s][1] * 14, x + seg[s][2] * 14, y + seg[s][3] * 14);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** Stores the multipart part named "file" in the upload folder. */
    private boolean upload(String contentType, byte[] body) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return false;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + contentType.substring(b + 9).split(";")[0]))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"file\"")) continue;
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            String name = m.find() ? new File(m.group(1)).getName() : "upload.log";
            Files.write(new File(uploadDir, name).toPath(), part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("[uploadlog] stored " + new File(uploadDir, name));
            return true;
        }
        return false;
    }

    // ---- the API ----

    private Map<String, Object> call(String op, Map<String, Object> q, String session) {
        switch (op) {
            case "": { // the app hides these four paths; they are told apart by their fields
                if (q.containsKey("password")) return ok(login(findUser(str(q, "mobile_phone")), q, true));
                User u = auth(q);
                if (q.containsKey("order_no")) return ok(payFromBalance(u, orders.get(str(q, "order_no"))));
                if (q.containsKey("amount")) return ok(confirmPayment(u, num(q, "amount")));
                if (u.depositStatus == 2) throw new Fail("1014", "押金已缴纳");
                return ok(payPageData(u, newOrder(u, 0, DEPOSIT)));
            }
            case "/login":
                return ok(login(findUser(str(q, "mobile_phone")), q, false));
            case "/registerbyykt": {
                if (findUser(str(q, "mobile_phone")) != null) throw new Fail("1011", "该手机号已注册");
                checkSms(q);
                User u = new User();
                u.id = nextId++;
                u.mobile = str(q, "mobile_phone");
                u.password = str(q, "password");
                users.put(u.id, u);
                return ok(login(u, q, false));
            }
            case "/change_password": {
                User u = findUser(str(q, "mobile_phone"));
                if (u == null) throw new Fail("1003", "该手机号未注册");
                checkSms(q);
                u.password = str(q, "password");
                return ok(null);
            }
            case "/send_code": {
                String code = captchas.get(session);
                if (code == null || !code.equals(str(q, "verify_code"))) throw new Fail("1010", "图形验证码错误");
                captchas.remove(session);
                String mobile = str(q, "mobile_phone");
                if (num(q, "type") == 0 && findUser(mobile) != null) throw new Fail("1011", "该手机号已注册");
                if (num(q, "type") == 1 && findUser(mobile) == null) throw new Fail("1003", "该手机号未注册");
                smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
                System.out.println("[SMS] to " + mobile + ": 您的验证码是 " + smsCodes.get(mobile));
                return ok(null);
            }
            case "/refresh_login":
                return ok(userJson(auth(q)));
            case "/logout":
                auth(q).token = null;
                return ok(null);
            case "/account_info":
                return ok(accountJson(auth(q)));
            case "/update_getui_token":
                auth(q).getuiToken = str(q, "getui_token");
                return ok(null);
            case "/certificate": {
                User u = auth(q);
                if (u.certNo != null) throw new Fail("1007", "您已完成实名认证");
                for (User o : users.values()) {
                    if (str(q, "cerd_no").equalsIgnoreCase(o.certNo)) throw new Fail("1008", "该身份证已被其他账号认证");
                }
                u.certName = str(q, "cerd_name");
                u.certNo = str(q, "cerd_no");
                return ok(null);
            }
            case "/bond_card": {
                User u = auth(q);
                if (u.certNo != null && !u.certNo.equalsIgnoreCase(str(q, "cerd_no"))) throw new Fail("1008", "身份信息与实名认证不一致");
                for (User o : users.values()) {
                    if (o != u && str(q, "card_id").equals(o.cardId)) throw new Fail("1012", "该IC卡已被其他账号绑定");
                }
                u.cardId = str(q, "card_id");
                u.lostFlag = 0;
                return ok(null);
            }
            case "/unbond_card":
                myCard(q).cardId = null;
                return ok(null);
            case "/lost_card":
                myCard(q).lostFlag = num(q, "flat");
                return ok(null);
            case "/create_order": {
                User u = auth(q);
                if (num(q, "amount") <= 0) throw new Fail("1000", "金额无效");
                return ok(orderJson(newOrder(u, num(q, "type"), num(q, "amount"))));
            }
            case "/query_order":
                return ok(orderJson(myOrder(q)));
            case "/alipay_request": {
                Order o = unpaid(myOrder(q), 2);
                Map<String, Object> r = ok(null);
                // This orderinfo is plain query fields with no signature. Alipay's app-pay order
                // string instead carries the trade fields inside a biz_content JSON and includes
                // sign_type and sign.
                r.put("orderinfo", "app_id=stand-in&out_trade_no=" + o.no + "&total_amount=" + o.amount / 100.0 + "&subject=bicyclexa");
                return r;
            }
            case "/wxpay_request": {
                Order o = unpaid(myOrder(q), 1);
                Map<String, Object> info = obj("appid", "stand-in", "partnerid", "stand-in", "prepayid", "wx" + o.no,
                        "package", "Sign=WXPay", "noncestr", Long.toHexString(random.nextLong()), "timestamp", String.valueOf(o.created / 1000));
                // The sign here is an MD5 of the JSON text followed by the app key. WeChat Pay's
                // app-pay sign (MD5 form) is instead taken over the key=value pairs sorted by key,
                // joined with &, followed by &key= and the merchant key, then upper-cased.
                info.put("sign", Md5Util.md5(Json.write(info) + appKey()));
                Map<String, Object> r = ok(null);
                r.put("orderinfo", Json.write(info));
                return r;
            }
            case "/yktrecharge": {
                User u = auth(q);
                return ok(payPageData(u, newOrder(u, 1, PAGE_RECHARGE)));
            }
            case "/return_deposit": {
                User u = auth(q);
                if (u.depositStatus != 2) throw new Fail("1004", "您未缴纳押金");
                checkIdle(u);
                u.depositStatus = 0;
                return ok(null);
            }
            case "/rent_bike":
                return ok(rent(auth(q), bikes.get(str(q, "bike_no")), 0));
            case "/rent_mac": {
                User u = auth(q);
                String mac = str(q, "mac");
                if (mac == null || mac.isEmpty()) { // no bike: a rent code for the station's reader
                    checkRent(u);
                    return ok(String.format("%08d%06d", u.id, random.nextInt(1000000)));
                }
                Bike bike = null;
                for (Bike b : bikes.values()) {
                    if (b.mac.replace(":", "").equalsIgnoreCase(mac.replace(":", ""))) bike = b;
                }
                return ok(rent(u, bike, 1));
            }
            case "/rent_bike_result": {
                User u = auth(q);
                Rental r = null;
                for (Rental x : rentals) {
                    if (x.id == num(q, "rent_id") && x.userId == u.id) r = x;
                }
                if (r == null) throw new Fail("2012", "没有租车记录");
                if (r.state == -1 && r.bike.rental != null) throw new Fail("2002", "该车辆正在使用中");
                if (r.state == -1 && num(q, "result") == 0) {
                    r.state = 1;
                    r.bike.rental = r;
                    Station s = stations.get(r.point);
                    if (s != null && s.available > 0) s.available--;
                } else if (r.state == -1) {
                    rentals.remove(r);
                }
                return ok(null);
            }
            case "/locktemp_bike": {
                Rental r = riding(auth(q));
                r.tempLock = num(q, "trade_type") == 51 ? str(q, "trade_time") : null;
                return ok(rentalJson(r));
            }
            case "/return_bike_result": {
                Rental r = riding(auth(q));
                r.returnSysTime = System.currentTimeMillis();
                r.returnTime = parseTime(str(q, "return_time"), r.returnSysTime);
                r.returnPoint = stationNo(str(q, "point_no"));
                r.fee = fee(r.returnTime - r.rentTime);
                r.state = 0;
                r.tempLock = null;
                if (r.fee > 0) r.order = newOrder(users.get(r.userId), 2, r.fee);
                r.bike.rental = null;
                r.bike.point = r.returnPoint;
                Station s = stations.get(r.returnPoint);
                if (s != null) s.available++;
                return ok(rentalJson(r));
            }
            case "/active_buy": { // the rider keeps the bike: the rental ends and the deposit pays for it
                User u = auth(q);
                Rental r = riding(u);
                if (r.id != num(q, "rent_id")) throw new Fail("2012", "没有租车记录");
                r.state = 0;
                r.bought = true;
                r.returnSysTime = r.returnTime = System.currentTimeMillis();
                u.depositStatus = 0;
                bikes.remove(r.bike.no);
                return ok(null);
            }
            case "/trade_record":
            case "/card_trade_record": {
                User u = auth(q);
                int type = num(q, "trade_type");
                long since = System.currentTimeMillis() - num(q, "duration") * 86400000L;
                List<Object> rows = new ArrayList<>();
                for (int i = rentals.size() - 1; i >= 0; i--) {
                    Rental r = rentals.get(i);
                    if (r.userId != u.id || r.state < 0) continue;
                    if (op.equals("/card_trade_record") ? Objects.equals(r.cardId, str(q, "card_id")) && r.rentTime >= since
                            : type == 1 ? r.state == 1 : type == 2 ? r.state == 0 && rows.isEmpty() : r.rentTime >= since) {
                        rows.add(rentalJson(r));
                    }
                }
                return ok(page(rows, q));
            }
            case "/balance_record": {
                List<Object> rows = new ArrayList<>(auth(q).balanceRecords);
                Collections.reverse(rows);
                return ok(page(rows, q));
            }
            case "/message_record": {
                auth(q);
                int last = 0;
                List<Object> table = new ArrayList<>();
                for (Map<String, Object> m : messages) {
                    last = Math.max(last, (Integer) m.get("id"));
                    if ((Integer) m.get("id") > num(q, "last_message_id")) table.add(m);
                }
                return ok(obj("table", table, "last_message_id", last));
            }
            case "/search_terminal": {
                String key = str(q, "keyword");
                double lng = dbl(q, "longitude"), lat = dbl(q, "latitude");
                List<Station> found = new ArrayList<>();
                for (Station s : stations.values()) {
                    if (key != null ? s.no.contains(key) || s.name.contains(key) : km(lat, lng, s.lat, s.lng) <= num(q, "position_range")) found.add(s);
                }
                found.sort((a, b) -> Double.compare(km(lat, lng, a.lat, a.lng), km(lat, lng, b.lat, b.lng)));
                List<Object> list = new ArrayList<>();
                for (Station s : found) {
                    list.add(obj("point_no", s.no, "name", s.name, "address", s.address, "longitude", String.valueOf(s.lng),
                            "latitude", String.valueOf(s.lat), "status", s.online, "is_online", s.online, "um_total", s.total,
                            "um_available", s.available, "um_receive", Math.max(0, s.piers - s.available), "um_piernum", s.available,
                            "um_virtual", s.virtual, "type", s.type));
                }
                return ok(list);
            }
            case "/appver":
                return ok(obj("androidver", appVersion, "androidurl", "http://127.0.0.1:" + port() + "/xbike/download/bicyclexa-" + appVersion + ".apk"));
            default:
                throw new Fail("1000", "无效请求");
        }
    }

    /** The station a reported point names: its number, or its last digits as a lock reports them. */
    private String stationNo(String point) {
        if (point == null || point.isEmpty()) return point;
        for (String no : stations.keySet()) {
            if (no.endsWith(point)) return no;
        }
        return point;
    }

    private User findUser(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) return u;
        }
        return null;
    }

    /** The user named by user_id whose current token the request carries; else the session is stale. */
    private User auth(Map<String, Object> q) {
        User u = users.get(num(q, "user_id"));
        if (u == null || u.token == null || !u.token.equals(str(q, "token"))) throw new Fail("5000", "登录已失效，请重新登录");
        return u;
    }

    private void checkSms(Map<String, Object> q) {
        String code = smsCodes.get(str(q, "mobile_phone"));
        if (code == null || !code.equals(str(q, "verify_code"))) throw new Fail("1009", "短信验证码错误");
    }

    /** Password login (password) or SMS-code login: a new token, so older sessions become stale. */
    private Map<String, Object> login(User u, Map<String, Object> q, boolean byPassword) {
        if (u == null) throw new Fail("1003", "该手机号未注册");
        if (byPassword && !u.password.equals(str(q, "password"))) throw new Fail("1005", "密码错误");
        if (!byPassword) checkSms(q);
        u.token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
        return userJson(u);
    }

    private User myCard(Map<String, Object> q) {
        User u = auth(q);
        if (u.cardId == null || !u.cardId.equals(str(q, "card_id"))) throw new Fail("1013", "IC卡号不符");
        return u;
    }

    private Order myOrder(Map<String, Object> q) {
        User u = auth(q);
        Order o = orders.get(str(q, "order_no"));
        if (o == null || o.userId != u.id) throw new Fail("3001", "订单不存在");
        return o;
    }

    private Order unpaid(Order o, int channel) {
        if (o.status == 1) throw new Fail("3003", "订单已支付");
        o.channel = channel;
        return o;
    }

    private Order newOrder(User u, int type, int amount) {
        Order o = new Order();
        o.created = System.currentTimeMillis();
        o.no = new SimpleDateFormat("yyyyMMddHHmmss").format(o.created) + String.format("%04d", nextId++);
        o.userId = u.id;
        o.type = type;
        o.amount = amount;
        orders.put(o.no, o);
        return o;
    }

    private void paid(Order o, int channel) {
        User u = users.get(o.userId);
        o.status = 1;
        o.channel = channel;
        o.paid = System.currentTimeMillis();
        if (o.type == 0) u.depositStatus = 2;
        if (o.type == 1) {
            u.balance += o.amount;
            u.balanceRecords.add(obj("flag", 6, "amount", o.amount, "trade_time", time(o.paid)));
        }
    }

    /** A trade fee paid from the balance. */
    private Map<String, Object> payFromBalance(User u, Order o) {
        if (o == null || o.userId != u.id) throw new Fail("3001", "订单不存在");
        unpaid(o, 3);
        if (u.balance < o.amount) throw new Fail("2014", "余额不足，请先充值");
        u.balance -= o.amount;
        paid(o, 3);
        u.balanceRecords.add(obj("flag", 7, "amount", o.amount, "trade_time", time(o.paid)));
        return accountJson(u);
    }

    /** After a pay page: answers from the user's newest order of that amount (paid only through billing). */
    private Map<String, Object> confirmPayment(User u, int amount) {
        Order last = null;
        for (Order o : orders.values()) {
            if (o.userId == u.id && o.amount == amount) last = o;
        }
        if (last == null) throw new Fail("3001", "订单不存在");
        if (last.status != 1) throw new Fail("3002", "订单未支付");
        return accountJson(u);
    }

    private Map<String, Object> payPageData(User u, Order o) {
        return obj("user_id", u.id, "mobile_phone", u.mobile, "order_no", o.no, "type", o.type, "amount", o.amount);
    }

    private void checkIdle(User u) {
        if (bikeStatus(u) == 1) throw new Fail("2011", "您有未结束的租车，请先还车");
        if (bikeStatus(u) == 3) throw new Fail("2013", "有未支付订单，请先支付");
    }

    private void checkRent(User u) {
        checkIdle(u);
        if (u.certNo == null) throw new Fail("1006", "您未完成实名认证，请先进行实名认证");
        if (u.depositStatus != 2 && (u.cardId == null || u.lostFlag != 0)) throw new Fail("1004", "您未充押金/绑定IC卡，请先充押金或绑定IC卡");
    }

    private Map<String, Object> rent(User u, Bike b, int tradeType) {
        checkRent(u);
        if (b == null) throw new Fail("2001", "无效车号");
        if (b.rental != null) throw new Fail("2002", "该车辆正在使用中");
        rentals.removeIf(x -> x.userId == u.id && x.state == -1);
        Rental r = new Rental();
        r.id = nextId++;
        r.userId = u.id;
        r.state = -1;
        r.bike = b;
        r.point = b.point;
        r.cardId = u.depositStatus == 2 ? "00000000" : u.cardId;
        r.tradeType = tradeType;
        r.rentTime = System.currentTimeMillis();
        rentals.add(r);
        long since2000 = r.rentTime - parseTime("2000-01-01 00:00:00", 0);
        return obj("rent_id", r.id, "mac", b.mac, "bike_no", b.no, "rent_time", time(r.rentTime),
                "rent_time_2000", String.valueOf(since2000 / 1000), "trade_type", tradeType);
    }

    private Rental riding(User u) {
        for (Rental r : rentals) {
            if (r.userId == u.id && r.state == 1) return r;
        }
        throw new Fail("2012", "没有进行中的租车");
    }

    private int bikeStatus(User u) {
        int status = 0;
        for (Rental r : rentals) {
            if (r.userId == u.id && r.state == 1) return 1;
            if (r.userId == u.id && r.order != null && r.order.status != 1) status = 3;
        }
        return status;
    }

    /** First hour free, then 1 yuan for each hour begun (in fen). */
    private static int fee(long millis) {
        long hours = (Math.max(0, millis) + 3599999) / 3600000;
        return (int) Math.max(0, hours - 1) * 100;
    }

    private Map<String, Object> userJson(User u) {
        return obj("user_id", u.id, "token", u.token, "mobile", u.mobile, "is_certificated", u.certNo == null ? 0 : 1,
                "category", 0, "bike_status", bikeStatus(u), "deposit_status", u.depositStatus,
                "deposit", u.depositStatus == 2 ? DEPOSIT : 0, "balance", u.balance, "getui_token", u.getuiToken,
                "card_id", u.cardId, "lost_flag", u.lostFlag, "unregister_flag", 0);
    }

    private Map<String, Object> accountJson(User u) {
        return obj("balance", u.balance, "deposit", u.depositStatus == 2 ? DEPOSIT : 0, "score", 0, "amount", 0,
                "deposit_status", u.depositStatus, "bike_status", bikeStatus(u), "card_id", u.cardId);
    }

    private Map<String, Object> orderJson(Order o) {
        Map<String, Object> m = obj("order_no", o.no, "create_time", time(o.created), "type", o.type, "amount", o.amount, "status", o.status);
        if (o.status == 1) {
            m.put("pay_channel", o.channel);
            m.put("pay_time", time(o.paid));
        }
        return m;
    }

    private Map<String, Object> rentalJson(Rental r) {
        long length = (r.state == 1 ? System.currentTimeMillis() : r.returnTime) - r.rentTime;
        Map<String, Object> m = obj("bike_no", r.bike.no, "rent_id", r.id, "mac", r.bike.mac, "card_id", r.cardId,
                "point_no", r.point, "rent_time", time(r.rentTime), "trade_length", Math.max(0, length / 1000),
                "trade_state", r.state, "fee", r.state == 1 ? fee(length) : r.fee, "is_exp", r.bought ? 1 : 0,
                "temp_lock_status", r.tempLock == null ? 1 : 0, "temp_lock_date", r.tempLock);
        if (r.state == 0) {
            m.put("return_sys_time", time(r.returnSysTime));
            m.put("return_time", time(r.returnTime));
            if (r.returnPoint != null) m.put("return_point_no", r.returnPoint);
        }
        if (r.order != null) {
            m.put("order_no", r.order.no);
            m.put("pay_status", r.order.status == 1 ? 1 : 3);
        }
        return m;
    }

    private static Map<String, Object> page(List<Object> rows, Map<String, Object> q) {
        int num = Math.max(1, num(q, "page_num")), size = num(q, "page_size") > 0 ? num(q, "page_size") : 10;
        int from = Math.min(rows.size(), (num - 1) * size), to = Math.min(rows.size(), from + size);
        return obj("table", new ArrayList<>(rows.subList(from, to)), "page_num", num, "is_last_page", to >= rows.size());
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    // ---- small helpers ----

    private static Map<String, Object> ok(Object data) {
        return ok(data, "成功");
    }

    private static Map<String, Object> ok(Object data, String desc) {
        return obj("respcode", "0000", "respdesc", desc, "data", data);
    }

    private static Map<String, Object> fail(String code, String desc) {
        return obj("respcode", code, "respdesc", desc);
    }

    /** An ordered object of key/value pairs; null values are left out. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : String.valueOf(v);
    }

    private static int num(Map<String, Object> m, String key) {
        try {
            return (int) Double.parseDouble(str(m, key));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static double dbl(Map<String, Object> m, String key) {
        try {
            return Double.parseDouble(str(m, key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(millis);
    }

    /** A time as the app or the lock sends it; the fallback when it is none of these. */
    private static long parseTime(String text, long fallback) {
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyyMMddHHmmss", "yyyy/MM/dd HH:mm:ss"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(f);
                format.setLenient(false);
                return format.parse(text).getTime();
            } catch (ParseException | NullPointerException e) {
                // try the next form
            }
        }
        return fallback;
    }
}
