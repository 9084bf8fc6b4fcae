/*
 * A small working stand-in for the lending platform's server, written from the app's calls
 * (the DataService keys, the parameters each screen sends, the fields it reads and the error
 * codes it maps). Plain JDK HttpServer and org.json. All state is kept in memory, built from a
 * seed file, and every answer is computed from it. SMS and mail are "sent" to the outbox and
 * the log; the captcha is a random 4-digit code per session, drawn into a PNG.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
    static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int PAGE = 5;
    static final String MOBILE = "1[3-9]\\d{9}", NAME = "[\\u4e00-\\u9fa5·]{2,15}|[A-Za-z ]{2,30}";
    static final String[] STYLE = {"按月等额", "", "到期还本还息", "按月还息到期还本"};
    static final Map<String, String> STATUS = Map.of("bidding", "投标中", "full", "满标待审", "repaying", "还款中", "repaid", "已还完");
    static final String[] AUTO_KEYS = {"enable_auto_bid", "bid_type", "enable_term", "min_loan_term", "max_loan_term",
            "enable_return_rate", "min_return_rate", "max_return_rate", "enable_credit_score", "min_credit_score",
            "max_credit_score", "enable_overdue_count", "max_overdue_count", "enable_repay_method", "repay_method"};
    /** The error code each caller treats as an expired login; these routines need a token. */
    static final Map<String, Integer> TOKEN_CODE = Map.ofEntries(Map.entry("appGetUserinfo", 2), Map.entry("idOver", 2),
            Map.entry("appuserpwd", 5), Map.entry("apppaypwd", 5), Map.entry("findPaypwd", 2), Map.entry("apprealname", 3),
            Map.entry("appphone_status", 3), Map.entry("getbankinfo", 2), Map.entry("appbank", 3), Map.entry("apprec", 2),
            Map.entry("cashBankInfo", 2), Map.entry("getcash", 4), Map.entry("appcash", 2), Map.entry("code/appAccount", 2),
            Map.entry("auto_qry", 2), Map.entry("auto_set", 2), Map.entry("tou", 2), Map.entry("zhang_wait", 2),
            Map.entry("zhang_yes", 2), Map.entry("apptender", 7), Map.entry("change", 1));
    static final int[] SEG = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    static final int[][] LINES = {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};
    static PlatformServer running;

    public static class User {
        public String username, password, tradePassword, email, mobile, realName, idNumber, sex, userType, lastLogin = "", loginTime;
        public boolean emailActive;
        public String bankName, bankProvince, bankCity, bankBranch, bankCard;
        public double available;
        public JSONObject auto;
        public String smsMobile, smsCode, bankCode;
        public long smsTime;
    }

    public static class Loan {
        public String id, name, status, addTime, successTime, info;
        public double amount, apr, duration, min, max;
        public int style, order, paid;
        public List<String> materials = new ArrayList<>();
    }

    /** A holding in a loan. A bought one carries its transfer and the phase it starts after; a sold one the phase it ends at. */
    public static class Bid {
        public String id, loan, user, time, transfer;
        public double amount;
        public int from, to = -1;
    }

    /** A claim offered for sale: status offered, sold or cancelled. */
    public static class Transfer {
        public String id, bid, seller, buyer, status, addTime, buyTime, remark;
        public double price;
    }

    /** A charge, withdrawal or fund record. */
    public static class Rec {
        public String id, user, type, method, status, bank, account, date;
        public double amount, fee, available;
    }

    public static class Article {
        public int id;
        public String title, date, content, author, summary, image;
    }

    public final List<User> users = new ArrayList<>();
    public final List<Loan> loans = new ArrayList<>();
    public final List<Bid> bids = new ArrayList<>();
    public final List<Transfer> transfers = new ArrayList<>();
    public final List<Rec> charges = new ArrayList<>(), withdrawals = new ArrayList<>(), funds = new ArrayList<>();
    public final List<Article> bulletins = new ArrayList<>(), news = new ArrayList<>();
    public final List<String> ads = new ArrayList<>(), banks = new ArrayList<>(), autoQueue = new ArrayList<>();
    public final List<Map<String, String>> appointments = new ArrayList<>();
    /** Sent SMS and mails: {recipient, text, code}. */
    public final List<String[]> outbox = new ArrayList<>();
    /** Session id to its current captcha code (null before one is served); token to username. */
    public final Map<String, String> sessions = new HashMap<>(), tokens = new HashMap<>();
    public String lastCaptcha, bidding, policy;
    public double fee;
    String seedPath, host, sid;
    Map<String, String> p;
    User u;
    int queueSeq;
    final Random random = new Random();

    public static synchronized PlatformServer start(int port, String seedPath) throws IOException {
        if (running != null) return running;
        System.setProperty("java.awt.headless", "true");
        PlatformServer s = new PlatformServer();
        s.seedPath = seedPath;
        s.reset();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", s::handle);
        http.start();
        System.out.println("[server] listening on http://127.0.0.1:" + port + "/ with " + seedPath);
        return running = s;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8765")),
                args.length > 1 ? args[1] : System.getProperty("stub.seed", "stubs/server/seed.json"));
    }

    public synchronized User user(String name) {
        for (User x : users) if (x.username.equals(name)) return x;
        return null;
    }

    public synchronized Loan loan(String id) {
        for (Loan x : loans) if (x.id.equals(id)) return x;
        return null;
    }

    public synchronized Bid bid(String id) {
        for (Bid x : bids) if (x.id.equals(id)) return x;
        return null;
    }

    public synchronized Transfer transfer(String id) {
        for (Transfer x : transfers) if (x.id.equals(id)) return x;
        return null;
    }

    /** The code (or new password) last sent to a mobile number or mail address. */
    public synchronized String lastCode(String recipient) {
        for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i)[0].equals(recipient)) return outbox.get(i)[2];
        return null;
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery(), "UTF-8");
            if ("POST".equals(ex.getRequestMethod())) {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                String cs = ct != null && ct.contains("charset=") ? ct.substring(ct.indexOf("charset=") + 8).trim() : "UTF-8";
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), cs), cs));
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie"), id = null;
            if (cookie != null) for (String c : cookie.split(";\\s*")) if (c.startsWith("sid=")) id = c.substring(4);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (id == null || !sessions.containsKey(id)) {
                    id = hex(16);
                    sessions.put(id, null);
                    ex.getResponseHeaders().add("Set-Cookie", "sid=" + id + "; Path=/");
                }
                if (path.startsWith("/img/")) {
                    send(ex, "image/png", png(placeholder(path)));
                } else if (q.containsKey("plugins") && "imgcode".equals(q.get("q"))) {
                    String code = String.format("%04d", random.nextInt(10000));
                    sessions.put(id, code);
                    lastCaptcha = code;
                    System.out.println("[server] captcha for session " + id + ": " + code);
                    send(ex, "image/png", png(captcha(code)));
                } else if (q.containsKey("app")) {
                    p = q;
                    sid = id;
                    host = ex.getRequestHeaders().getFirst("Host");
                    JSONObject r;
                    try {
                        r = call(s("q"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        r = err(1);
                    }
                    System.out.println("[server] " + s("q") + " -> " + r);
                    send(ex, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    static Map<String, String> form(String s, String cs) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), cs), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), cs));
        }
        return m;
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    static BufferedImage placeholder(String name) {
        BufferedImage im = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 255) / 255f, 0.4f, 0.9f)));
        g.fillRect(0, 0, 320, 160);
        g.dispose();
        return im;
    }

    /** The four digits drawn as seven-segment figures, so no font is needed. */
    static BufferedImage captcha(String code) {
        BufferedImage im = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(new Color(40, 60, 140));
        g.setStroke(new BasicStroke(2.5f));
        for (int d = 0; d < 4; d++)
            for (int k = 0; k < 7; k++)
                if ((SEG[code.charAt(d) - '0'] >> k & 1) == 1) {
                    int[] l = LINES[k];
                    g.drawLine(8 + d * 18 + l[0] * 10, 5 + l[1] * 10, 8 + d * 18 + l[2] * 10, 5 + l[3] * 10);
                }
        g.dispose();
        return im;
    }

    // ---- routines ----

    JSONObject call(String q) throws Exception {
        Integer tc = q.equals("debting") && !s("query_type").equals("detail") ? Integer.valueOf(1) : TOKEN_CODE.get(q);
        u = tokens.containsKey(s("token")) ? user(tokens.get(s("token"))) : null;
        if (tc != null && u == null) return err(tc);
        switch (q) {
            case "code/app": return home();
            case "publishOntice": return ok().put("content", bidding);
            case "rule": return ok().put("policy", policy);
            case "notice": return articles(bulletins);
            case "code/appArticles": return articles(news);
            case "app_online": return appoint();
            case "applogin": return login();
            case "appreg": return register();
            case "appGetUserinfo": return balances(ok().put("nickname", u.username).put("email", u.email), u);
            case "idOver": return ok().put("has_pass_real_name_verification", u.realName != null)
                    .put("has_pass_mobile_verification", u.mobile != null).put("has_set_trade_password", u.tradePassword != null)
                    .put("has_set_password_protection_question", false).put("has_bind_bank_card", u.bankCard != null)
                    .put("last_login_time", u.lastLogin).put("mobile", u.mobile == null ? "" : u.mobile);
            case "appuserpwd": return password(false);
            case "apppaypwd": return password(true);
            case "appgetpwd": return forgetPassword();
            case "findPaypwd": return forgetTradePassword();
            case "apprealname": return realName();
            case "appphone_status": return phone();
            case "getbankinfo": return bankInfo();
            case "appbank": return bindBank();
            case "code/appBorrow": {
                List<JSONObject> l = new ArrayList<>();
                for (Loan x : loans) l.add(loanJson(x));
                return page(l);
            }
            case "debting": return debting();
            case "apptender": return tender();
            case "code/appAttestations": return attestations();
            case "tou": case "zhang_wait": case "zhang_yes": return mine(q);
            case "auto_qry": return autoQuery();
            case "auto_set": return autoSet();
            case "change": return p.containsKey("buy_id") ? buy() : p.containsKey("cancel_id") ? cancel() : offer();
            case "apprec": case "appcash": case "code/appAccount": return records(q);
            case "cashBankInfo": return u.bankCard == null ? err(3) : ok().put("bank_card_number", u.bankCard)
                    .put("bank_name", u.bankName).put("bank_account_name", u.realName)
                    .put("balance", money(u.available)).put("service_charge", money(fee));
            case "getcash": return withdraw();
            default: return err(1);
        }
    }

    JSONObject home() throws Exception {
        JSONArray a = new JSONArray();
        for (String ad : ads) a.put(o("image_url", img(ad)));
        double turnover = 0, revenue = 0;
        for (Bid b : bids) {
            if (b.transfer == null) turnover += b.amount;
            revenue += due(b, b.from, upto(b))[1];
        }
        return ok().put("advertisements", a).put("total_turnover", r2(turnover)).put("total_revenue", r2(revenue));
    }

    /** A list (paged) without id, one article with it. */
    JSONObject articles(List<Article> list) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (Article a : list) {
            JSONObject j = o("id", a.id, "title", a.title, "creation_date", a.date);
            if (a.image != null) j.put("summary", a.summary).put("image_url", img(a.image));
            if (s("id").equals(String.valueOf(a.id))) return j.put("has_error", false).put("content", a.content).putOpt("author", a.author);
            l.add(j);
        }
        return p.containsKey("id") ? err(3) : page(l);
    }

    JSONObject appoint() throws Exception {
        String name = s("realname"), phone = s("phone"), money = s("money");
        double m = num("money");
        int c = s("city").isEmpty() ? 22 : !s("sex").matches("[01]") ? 23 : name.isEmpty() ? 24 : !name.matches(NAME) ? 25
                : phone.isEmpty() ? 26 : !phone.matches(MOBILE) ? 27 : money.isEmpty() ? 29 : !(m >= 10000 && m <= 99999999) ? 30 : 0;
        if (c > 0) return err(c);
        appointments.add(new HashMap<>(p));
        return ok();
    }

    JSONObject login() throws Exception {
        if (!captcha()) return err(2);
        User x = user(s("username"));
        if (x == null || !x.password.equals(s("password"))) return err(3);
        sessions.put(sid, null);
        String token = hex(16);
        tokens.put(token, x.username);
        // idOver answers the login before this one.
        if (x.loginTime != null) x.lastLogin = x.loginTime;
        x.loginTime = now();
        return balances(ok().put("token", token).put("nickname", x.username).put("user_type", x.userType).put("email", x.email), x);
    }

    JSONObject register() throws Exception {
        String e = s("email"), n = s("username"), pw = s("password"), r = s("recommendation_user");
        boolean emailTaken = false;
        for (User x : users) emailTaken |= x.email.equalsIgnoreCase(e);
        int c = !captcha() ? 2 : !e.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") ? 3 : !n.matches("[A-Za-z0-9_\\u4e00-\\u9fa5]{3,16}") ? 4
                : !pw.matches("\\S{6,16}") ? 5 : !pw.equals(s("confirm_password")) ? 6 : !r.isEmpty() && user(r) == null ? 7
                : emailTaken ? 8 : user(n) != null ? 9 : 0;
        if (c > 0) return err(c);
        sessions.put(sid, null);
        User x = new User();
        x.username = n;
        x.password = pw;
        x.email = e;
        x.emailActive = true;
        x.userType = "普通用户";
        x.auto = auto(null);
        users.add(x);
        return ok();
    }

    /** Login or trade password; a first trade password is set by giving the login password as the old one. */
    JSONObject password(boolean trade) throws Exception {
        String old = trade && u.tradePassword != null ? u.tradePassword : u.password, nw = s("new_password");
        int c = !s("old_password").equals(old) ? 2 : !nw.equals(s("confirm_new_password")) ? 3 : !nw.matches("\\S{6,16}") ? 4 : 0;
        if (c > 0) return err(c);
        if (trade) u.tradePassword = nw;
        else u.password = nw;
        return ok();
    }

    JSONObject forgetPassword() throws Exception {
        User x = user(s("username"));
        if (x == null) return err(2);
        if (!x.email.equalsIgnoreCase(s("email"))) return err(3);
        x.password = hex(4);
        send(x.email, x.username + "，您的登录密码已重置，新密码：" + x.password, x.password);
        return ok();
    }

    JSONObject forgetTradePassword() throws Exception {
        if (!captcha()) return err(4);
        if (!u.emailActive) return err(3);
        sessions.put(sid, null);
        u.tradePassword = hex(4);
        send(u.email, u.username + "，您的交易密码已重置，新交易密码：" + u.tradePassword, u.tradePassword);
        return ok();
    }

    JSONObject realName() throws Exception {
        String id = s("id_number").toUpperCase();
        if (!idOk(id)) return err(2);
        if (u.realName != null || !s("name").matches(NAME) || ((id.charAt(16) - '0') % 2 == 1) != s("sex").equals("0")) return err(4);
        for (User x : users) if (id.equals(x.idNumber)) return err(5);
        u.realName = s("name");
        u.idNumber = id;
        u.sex = s("sex");
        return ok();
    }

    /** &sms=1 sends the mobile code, &bsms=2 the bank-card code to the verified mobile, &type=1 checks the mobile code. */
    JSONObject phone() throws Exception {
        if (p.containsKey("bsms")) {
            if (u.mobile == null) return err(4);
            u.bankCode = digits(6);
            send(u.mobile, "您正在绑定银行卡，验证码：" + u.bankCode, u.bankCode);
            return ok();
        }
        String m = s("mobile");
        if (!m.matches(MOBILE)) return err(2);
        if (u.mobile != null) return err(5);
        for (User x : users) if (m.equals(x.mobile)) return err(6);
        if (p.containsKey("sms")) {
            if (System.currentTimeMillis() - u.smsTime < 60000) return err(7);
            u.smsTime = System.currentTimeMillis();
            u.smsMobile = m;
            u.smsCode = digits(6);
            send(m, "您正在进行手机认证，验证码：" + u.smsCode, u.smsCode);
            return ok();
        }
        if (u.smsCode == null || !m.equals(u.smsMobile) || !u.smsCode.equals(s("verification_code"))) return err(4);
        u.mobile = m;
        u.smsCode = null;
        return ok();
    }

    JSONObject bankInfo() throws Exception {
        if (u.realName == null) return err(3);
        if (u.mobile == null) return err(4);
        if (u.bankCard == null) return err(5).put("banks", new JSONArray(banks)).put("realname", u.realName);
        return ok().put("bank_account_name", u.realName).put("bank_name", u.bankName).put("subbranch_bank", u.bankBranch)
                .put("bank_province", u.bankProvince).put("bank_city", u.bankCity).put("bank_card_number", u.bankCard)
                .put("banks", new JSONArray(banks));
    }

    JSONObject bindBank() throws Exception {
        String no = s("bank_card_number");
        if (u.mobile == null) return err(4);
        if (u.tradePassword == null || !u.tradePassword.equals(s("trade_password"))) return err(2);
        if (u.bankCode == null || !u.bankCode.equals(s("verification_code"))) return err(5);
        if (u.realName == null || !banks.contains(s("bank_name")) || s("bank_province").isEmpty() || s("bank_city").isEmpty()
                || s("subbranch_bank").isEmpty() || !no.matches("\\d{16,19}") || !no.equals(s("confirm_bank_card_number"))) return err(6);
        u.bankName = s("bank_name");
        u.bankProvince = s("bank_province");
        u.bankCity = s("bank_city");
        u.bankBranch = s("subbranch_bank");
        u.bankCard = no;
        u.bankCode = null;
        return ok();
    }

    /** detail: one loan by borrow_nid; no query_type: the claims on sale; page_*: the user's claims. */
    JSONObject debting() throws Exception {
        String qt = s("query_type");
        List<JSONObject> l = new ArrayList<>();
        if (qt.equals("detail")) {
            Loan x = loan(s("borrow_nid"));
            if (x != null) l.add(loanJson(x));
            return ok().put("data", new JSONArray(l));
        }
        for (Transfer t : rev(transfers)) {
            boolean mine = t.seller.equals(u.username);
            if (t.status.equals("offered") && (qt.isEmpty() || mine && qt.equals("page_debt_move"))
                    || t.status.equals("sold") && mine && qt.equals("page_move_success")) l.add(claim(bid(t.bid), t));
        }
        for (Bid b : rev(bids)) {
            Loan x = loan(b.loan);
            if (!b.user.equals(u.username)) continue;
            Transfer t = b.transfer == null ? null : transfer(b.transfer);
            if (t != null && (qt.equals("page_buy_success") || qt.equals("page_wait") && b.to < 0 && x.paid < phases(x)))
                l.add(claim(b, t));
            if (qt.equals("page_debting") && b.to < 0 && x.status.equals("repaying") && offered(b) == null) l.add(claim(b, null));
        }
        return page(l);
    }

    JSONObject tender() throws Exception {
        Loan x = loan(s("project_id"));
        if (x == null) return err(2);
        double left = left(x), a = num("amount"), max = x.max > 0 ? Math.min(x.max, left) : left, min = Math.min(x.min, left);
        if (!x.status.equals("bidding") || left <= 0) return err(3);
        if (x.order == 0) return err(12);
        if (u.tradePassword == null) return err(8);
        if (!u.emailActive) return err(9);
        if (!s("password").equals(u.tradePassword)) return err(5);
        if (!(a >= min)) return err(4).put("min_invest_amount", min);
        if (a > max) return err(10).put("max_invest_amount", r2(max));
        if (a > u.available) return err(6);
        Bid b = addBid(x.id, u.username, a, now());
        fund(u, "投标冻结", -a, b.time);
        if (left(x) <= 0) x.status = "full";
        return balances(ok(), u);
    }

    /** The loan with this id: query_type=record gives its bids, query_type=materia its materials (all in one answer). */
    JSONObject attestations() throws Exception {
        Loan x = loan(s("id"));
        JSONArray l = new JSONArray();
        if (x != null && s("query_type").equals("materia"))
            for (int i = 1; i <= x.materials.size(); i++)
                l.put(o("image_url", img("m" + x.id + "_" + i)));
        if (x != null && s("query_type").equals("record"))
            for (Bid b : bids)
                if (b.loan.equals(x.id) && b.transfer == null)
                    l.put(o("id", b.id, "bidder", b.user, "bid_amount", b.amount, "bid_date", b.time, "sort", x.order == 0 ? "自动投标" : "手动投标"));
        return ok().put("data", l);
    }

    /** tou: bids on loans not yet funded; zhang_wait: being repaid; zhang_yes: repaid. */
    JSONObject mine(String q) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (Bid b : rev(bids)) {
            Loan x = loan(b.loan);
            if (!b.user.equals(u.username) || b.to >= 0) continue;
            String state = x.successTime == null ? "tou" : x.paid < phases(x) ? "zhang_wait" : "zhang_yes";
            if (state.equals(q)) {
                int n = phases(x), k = upto(b);
                double[] v = k >= n ? due(b, b.from, n) : due(b, k, n);
                l.add(loanJson(x).put("investment_amount", b.amount).put("principal", r2(v[0])).put("interest", r2(v[1]))
                        .put("total_arrival_amount", r2(v[0] + v[1])).put("investor_income", r2(due(b, b.from, n)[1]))
                        .put("arrival_date", date(x, Math.min(k + 1, n))).put("current_phase", k).put("total_phase", n));
            }
        }
        return page(l);
    }

    JSONObject autoQuery() throws Exception {
        JSONObject d = new JSONObject(u.auto.toString());
        d.put("cur_person_count_in_queue", autoQueue.indexOf(u.username) + 1)
                .put("queuing_amount", d.getInt("bid_type") == 1 ? d.getDouble("bid_amount") : u.available);
        return ok().put("data", d);
    }

    JSONObject autoSet() throws Exception {
        JSONObject a = auto(null);
        for (String k : AUTO_KEYS) a.put(k, (int) num(k));
        if (a.getInt("bid_type") == 1) {
            if (!(num("bid_amount") >= 50)) return err(3);
            a.put("bid_amount", num("bid_amount"));
        }
        a.put("queuing_id", u.auto.getString("queuing_id"));
        u.auto = a;
        if (a.getInt("enable_auto_bid") == 1 && !autoQueue.contains(u.username)) join(u);
        if (a.getInt("enable_auto_bid") != 1) autoQueue.remove(u.username);
        return ok();
    }

    /** change with id: offer one of one's claims (a bid id from page_debting) for sale. */
    JSONObject offer() throws Exception {
        Bid b = bid(s("id"));
        Loan x = b == null ? null : loan(b.loan);
        if (u.tradePassword == null) return err(2);
        if (!u.emailActive) return err(3);
        if (b == null || !b.user.equals(u.username) || b.to >= 0 || !x.status.equals("repaying")) return err(8);
        if (offered(b) != null) return err(12);
        LocalDateTime full = LocalDateTime.parse(x.successTime, F), now = LocalDateTime.now();
        if (x.duration < 1) return err(4);
        if (x.duration == 1 && now.isBefore(full.plusDays(7))) return err(5);
        if (x.duration > 1 && now.isBefore(full.plusMonths(1))) return err(6);
        if (!s("paypassword").equals(u.tradePassword)) return err(13);
        double a = num("account");
        double[] wait = due(b, upto(b), phases(x));
        if (Double.isNaN(a) || Double.isInfinite(a)) return err(9);
        if (a <= 0) return err(10);
        if (a > r2(wait[0] + wait[1])) return err(14);
        Transfer t = new Transfer();
        t.id = String.valueOf(transfers.size() + 1);
        t.bid = b.id;
        t.seller = u.username;
        t.price = r2(a);
        t.remark = s("remark");
        t.addTime = now();
        t.status = "offered";
        transfers.add(t);
        return ok().put("data", 11);
    }

    JSONObject cancel() throws Exception {
        Transfer t = transfer(s("cancel_id"));
        if (u.tradePassword == null) return err(2);
        if (!s("paypassword").equals(u.tradePassword)) return err(13);
        if (t == null || !t.seller.equals(u.username) || !t.status.equals("offered")) return err(17);
        t.status = "cancelled";
        return ok();
    }

    JSONObject buy() throws Exception {
        Transfer t = transfer(s("buy_id"));
        if (u.tradePassword == null) return err(2);
        if (!u.emailActive) return err(3);
        if (t == null || !t.status.equals("offered")) return err(20);
        if (t.seller.equals(u.username)) return err(18);
        if (!s("paypassword").equals(u.tradePassword)) return err(13);
        if (t.price > u.available) return err(19);
        sell(t, u.username, now());
        fund(u, "购买债权", -t.price, t.buyTime);
        fund(user(t.seller), "转让债权", t.price, t.buyTime);
        return ok();
    }

    /** The seller's bid ends at the phases paid by then, the buyer's copy starts there. */
    void sell(Transfer t, String buyer, String time) {
        Bid b = bid(t.bid);
        Loan x = loan(b.loan);
        int k = 0;
        while (k < x.paid && date(x, k + 1).compareTo(time) <= 0) k++;
        b.to = k;
        Bid nb = addBid(x.id, buyer, b.amount, time);
        nb.from = k;
        nb.transfer = t.id;
        t.status = "sold";
        t.buyer = buyer;
        t.buyTime = time;
    }

    JSONObject records(String q) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (Rec r : rev(q.equals("apprec") ? charges : q.equals("appcash") ? withdrawals : funds))
            if (r.user.equals(u.username)) l.add(switch (q) {
                case "apprec" -> o("id", r.id, "type", r.type, "recharge_method", r.method, "recharge_amount", r.amount, "recharge_date", r.date);
                case "appcash" -> o("id", r.id, "bank", r.bank, "account", r.account, "withdraw_amount", r.amount,
                        "cash_status", r.status, "withdraw_date", r.date);
                default -> o("id", r.id, "type", r.type, "amount", r.amount, "available_amount", r.available, "record_date", r.date);
            });
        return page(l);
    }

    JSONObject withdraw() throws Exception {
        double a = num("withdraw_amount");
        if (!captcha()) return err(5);
        if (u.bankCard == null) return err(6);
        if (u.tradePassword == null) return err(8);
        if (!(a > 50 && a < 49900)) return err(7);
        if (!s("trade_passsword").equals(u.tradePassword)) return err(2);
        if (a + fee > u.available) return err(3);
        sessions.put(sid, null);
        Rec w = withdrawal(u, r2(a), now(), "审核中");
        fund(u, "提现冻结", -(w.amount + fee), w.date);
        return balances(ok(), u);
    }

    // ---- computed values ----

    static int phases(Loan x) {
        return x.duration < 1 || x.style == 2 ? 1 : (int) Math.round(x.duration);
    }

    /** Date of repayment phase i (1-based), "" before the loan is funded. */
    static String date(Loan x, int i) {
        if (x.successTime == null) return "";
        LocalDateTime s = LocalDateTime.parse(x.successTime, F);
        return F.format(x.duration < 1 ? s.plusDays(Math.round(x.duration * 30)) : s.plusMonths(x.style == 2 ? Math.round(x.duration) : i));
    }

    int upto(Bid b) {
        return b.to < 0 ? loan(b.loan).paid : b.to;
    }

    /** {principal, interest} a bid gets in phases from+1..to. */
    double[] due(Bid b, int from, int to) {
        Loan x = loan(b.loan);
        int n = phases(x);
        double c = 0, in = 0;
        for (int i = from + 1; i <= to; i++) {
            c += x.style == 0 ? b.amount / n : i == n ? b.amount : 0;
            in += b.amount * x.apr * x.duration / 12 / n;
        }
        return new double[] {c, in};
    }

    double left(Loan x) {
        double a = x.amount;
        for (Bid b : bids) if (b.loan.equals(x.id) && b.transfer == null) a -= b.amount;
        return r2(a);
    }

    Transfer offered(Bid b) {
        for (Transfer t : transfers) if (t.bid.equals(b.id) && t.status.equals("offered")) return t;
        return null;
    }

    /** Frozen: bids on loans not yet funded and withdrawals under review; unreceived: what held bids still get. */
    JSONObject balances(JSONObject j, User x) throws JSONException {
        double f = 0, w = 0;
        for (Bid b : bids) {
            Loan l = loan(b.loan);
            if (!b.user.equals(x.username)) continue;
            if (l.successTime == null) f += b.amount;
            else if (b.to < 0) {
                double[] d = due(b, l.paid, phases(l));
                w += d[0] + d[1];
            }
        }
        for (Rec r : withdrawals) if (r.user.equals(x.username) && r.status.equals("审核中")) f += r.amount + r.fee;
        return j.put("available_amount", x.available).put("frozen_amount", r2(f)).put("unreceived_amount", r2(w))
                .put("total_amount", r2(x.available + f + w));
    }

    JSONObject loanJson(Loan x) throws JSONException {
        double left = left(x), inc = x.apr * x.duration / 12;
        return o("id", x.id, "name", x.name, "loan_purpose", x.name, "image_url", img("loan" + x.id), "loan_amount", x.amount,
                "loan_left_amount", left, "progress_rate", r2((x.amount - left) * 100 / x.amount), "return_rate", x.apr,
                "borrow_apr", x.apr, "loan_duration", x.duration, "borrow_style", x.style, "repayment_method", STYLE[x.style],
                "income_rate", Math.round(inc * 1e6) / 1e6, "repayment_amount", r2(x.amount * (1 + inc)),
                "investor_income", r2(x.amount * inc), "loan_info", x.info, "status", STATUS.get(x.status),
                "borrow_time", x.addTime, "order", x.order, "total_phase", phases(x));
    }

    /** One claim row; t is the transfer it belongs to (offered, sold or bought), null for a claim one still holds. */
    JSONObject claim(Bid b, Transfer t) throws JSONException {
        Loan x = loan(b.loan);
        int n = phases(x), k = upto(b);
        double[] all = due(b, b.from, n), yes = due(b, b.from, k), wait = due(b, k, n);
        return o("id", t == null ? b.id : t.id, "borrow_nid", x.id, "borrow_name", x.name, "name", x.name,
                "loan_duration", x.duration, "borrow_apr", x.apr, "borrow_style", x.style, "borrow_period", n,
                "wait_times", n - k, "norepay_num_borrow_period", (n - k) + "/" + n, "account", t == null ? b.amount : t.price,
                "recover_account_all", r2(all[0] + all[1]), "recover_account_yes", r2(yes[0] + yes[1]),
                "recover_account_yes_all", r2(yes[0] + yes[1]), "recover_account_wait", r2(wait[0] + wait[1]),
                "recover_account_capital_wait", r2(wait[0]), "recover_account_interest_wait", r2(wait[1]),
                "repay_last_time", date(x, n), "borrow_success_time", x.successTime, "change_account", t == null ? 0 : t.price,
                "username", t == null ? b.user : t.seller, "buy_username", t == null ? null : t.buyer,
                "add_time", t == null ? null : t.addTime, "buy_time", t == null ? null : t.buyTime);
    }

    // ---- helpers ----

    String s(String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    double num(String k) {
        try {
            return Double.parseDouble(s(k));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    boolean captcha() {
        String c = sessions.get(sid);
        return c != null && c.equals(s("verification_code"));
    }

    JSONObject page(List<JSONObject> l) throws JSONException {
        int pg = Math.max(1, (int) num("page_number"));
        JSONArray a = new JSONArray();
        for (int i = (pg - 1) * PAGE; i < Math.min(l.size(), pg * PAGE); i++) a.put(l.get(i));
        return ok().put("total_page", (l.size() + PAGE - 1) / PAGE).put("data", a);
    }

    String img(String name) {
        return "http://" + (host != null ? host : "127.0.0.1") + "/img/" + name + ".png";
    }

    void send(String to, String text, String code) {
        outbox.add(new String[] {to, text, code});
        System.out.println("[server] message to " + to + ": " + text);
    }

    String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    static boolean idOk(String n) {
        if (!n.matches("\\d{17}[\\dX]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int s = 0;
        for (int i = 0; i < 17; i++) s += (n.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(s % 11) == n.charAt(17);
    }

    static String now() {
        return F.format(LocalDateTime.now());
    }

    static double r2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static String money(double d) {
        return String.format("%.2f", d);
    }

    static <T> List<T> rev(List<T> l) {
        List<T> r = new ArrayList<>(l);
        Collections.reverse(r);
        return r;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("has_error", false);
    }

    static JSONObject err(int code) throws JSONException {
        return new JSONObject().put("has_error", true).put("error_code", code);
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return j;
    }

    // ---- state changes shared by the seed and the routines ----

    Bid addBid(String loan, String user, double amount, String time) {
        Bid b = new Bid();
        b.id = String.valueOf(bids.size() + 1);
        b.loan = loan;
        b.user = user;
        b.amount = amount;
        b.time = time;
        bids.add(b);
        return b;
    }

    Rec rec(List<Rec> list, String user, String date) {
        Rec r = new Rec();
        r.id = String.valueOf(list.size() + 1);
        r.user = user;
        r.date = date;
        list.add(r);
        return r;
    }

    void fund(User x, String type, double delta, String date) {
        Rec r = rec(funds, x.username, date);
        x.available = r2(x.available + delta);
        r.type = type;
        r.amount = r2(Math.abs(delta));
        r.available = x.available;
    }

    Rec withdrawal(User x, double amount, String date, String status) {
        Rec w = rec(withdrawals, x.username, date);
        w.amount = amount;
        w.fee = fee;
        w.status = status;
        w.bank = x.bankName;
        w.account = x.bankCard;
        return w;
    }

    JSONObject auto(JSONObject seed) throws JSONException {
        JSONObject a = new JSONObject().put("bid_amount", 0).put("queuing_id", "");
        for (String k : AUTO_KEYS) a.put(k, 0);
        a.put("bid_type", 2);
        if (seed != null) for (Iterator<String> i = seed.keys(); i.hasNext(); ) {
            String k = i.next();
            a.put(k, seed.get(k));
        }
        return a;
    }

    void join(User x) throws JSONException {
        autoQueue.add(x.username);
        x.auto.put("queuing_id", String.format("Q%04d", ++queueSeq));
    }

    /** Reloads the seed: the state every test starts from. */
    public synchronized void reset() {
        try {
            load(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Builds the state; balances and fund records come from replaying the seed's money events in date order. */
    void load(JSONObject s) throws Exception {
        for (List<?> l : List.of(users, loans, bids, transfers, charges, withdrawals, funds, bulletins, news, ads, banks,
                autoQueue, appointments, outbox)) l.clear();
        sessions.clear();
        tokens.clear();
        lastCaptcha = null;
        queueSeq = 0;
        bidding = s.getString("bidding");
        policy = s.getString("policy");
        fee = s.getDouble("fee");
        for (int i = 0; i < s.getJSONArray("ads").length(); i++) ads.add(s.getJSONArray("ads").getString(i));
        for (int i = 0; i < s.getJSONArray("banks").length(); i++) banks.add(s.getJSONArray("banks").getString(i));
        JSONArray a = s.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i), bank = j.optJSONObject("bank");
            User x = new User();
            x.username = j.getString("username");
            x.password = j.getString("password");
            x.tradePassword = j.optString("trade_password", null);
            x.email = j.getString("email");
            x.emailActive = j.optBoolean("email_active");
            x.mobile = j.optString("mobile", null);
            x.realName = j.optString("realname", null);
            x.idNumber = j.optString("id_number", null);
            x.sex = j.optString("sex", null);
            x.userType = j.getString("user_type");
            x.lastLogin = j.optString("last_login", "");
            x.auto = auto(j.optJSONObject("auto"));
            if (bank != null) {
                x.bankName = bank.getString("bank_name");
                x.bankProvince = bank.getString("bank_province");
                x.bankCity = bank.getString("bank_city");
                x.bankBranch = bank.getString("subbranch_bank");
                x.bankCard = bank.getString("bank_card_number");
            }
            users.add(x);
        }
        for (int i = 0; i < s.getJSONArray("auto_queue").length(); i++) join(user(s.getJSONArray("auto_queue").getString(i)));
        a = s.getJSONArray("loans");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Loan x = new Loan();
            x.id = j.getString("id");
            x.name = j.getString("name");
            x.amount = j.getDouble("amount");
            x.apr = j.getDouble("apr");
            x.duration = j.getDouble("duration");
            x.style = j.getInt("style");
            x.status = j.getString("status");
            x.order = j.getInt("order");
            x.min = j.getDouble("min");
            x.max = j.getDouble("max");
            x.addTime = j.getString("add_time");
            x.successTime = j.optString("success_time", null);
            x.paid = j.optInt("paid");
            x.info = j.getString("info");
            for (int k = 0; k < j.getJSONArray("materials").length(); k++) x.materials.add(j.getJSONArray("materials").getString(k));
            for (int k = 0; k < j.getJSONArray("bids").length(); k++) {
                JSONArray b = j.getJSONArray("bids").getJSONArray(k);
                addBid(x.id, b.getString(0), b.getDouble(1), b.getString(2));
            }
            loans.add(x);
        }
        // money events {date, user, delta, type}, replayed in date order
        List<Object[]> ev = new ArrayList<>();
        a = s.getJSONArray("charges");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Rec r = rec(charges, j.getString("user"), j.getString("date"));
            r.amount = j.getDouble("amount");
            r.type = j.getString("type");
            r.method = j.getString("method");
            ev.add(new Object[] {r.date, r.user, r.amount, "充值"});
        }
        a = s.getJSONArray("withdrawals");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Rec w = withdrawal(user(j.getString("user")), j.getDouble("amount"), j.getString("date"), j.getString("status"));
            ev.add(new Object[] {w.date, w.user, -(w.amount + w.fee), "提现"});
        }
        a = s.getJSONArray("transfers");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            List<Bid> of = new ArrayList<>();
            for (Bid b : bids) if (b.loan.equals(j.getString("loan")) && b.transfer == null) of.add(b);
            Transfer t = new Transfer();
            t.id = String.valueOf(transfers.size() + 1);
            t.bid = of.get(j.getInt("bid")).id;
            t.seller = of.get(j.getInt("bid")).user;
            t.price = j.getDouble("price");
            t.remark = j.getString("remark");
            t.addTime = j.getString("add_time");
            t.status = "offered";
            transfers.add(t);
            if (!j.has("buyer")) continue;
            sell(t, j.getString("buyer"), j.getString("buy_time"));
            ev.add(new Object[] {t.buyTime, t.buyer, -t.price, "购买债权"});
            ev.add(new Object[] {t.buyTime, t.seller, t.price, "转让债权"});
        }
        for (Bid b : bids) {
            Loan x = loan(b.loan);
            if (b.transfer == null) ev.add(new Object[] {b.time, b.user, -b.amount, "投标冻结"});
            for (int k = b.from + 1; k <= upto(b); k++) {
                double[] d = due(b, k - 1, k);
                ev.add(new Object[] {date(x, k), b.user, d[0] + d[1], "回款"});
            }
        }
        ev.sort((e1, e2) -> ((String) e1[0]).compareTo((String) e2[0]));
        for (Object[] e : ev) fund(user((String) e[1]), (String) e[3], (Double) e[2], (String) e[0]);
        a = s.getJSONArray("bulletins");
        for (int i = 0; i < a.length(); i++) bulletins.add(article(a.getJSONObject(i), i + 1));
        a = s.getJSONArray("news");
        for (int i = 0; i < a.length(); i++) news.add(article(a.getJSONObject(i), i + 1));
    }

    static Article article(JSONObject j, int id) throws JSONException {
        Article a = new Article();
        a.id = id;
        a.title = j.getString("title");
        a.date = j.getString("date");
        a.content = j.getString("content");
        a.author = j.optString("author", null);
        a.summary = j.optString("summary", null);
        a.image = j.optString("image", null);
        return a;
    }
}
