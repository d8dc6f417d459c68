// Stand-in for the maker's account server: sign-in, register, binds, SMS codes, password reset, real-name,
// account deletion. Every reply is the envelope {resultCode, resultInfo, datum}; a login's datum is the login datum.
package com.dalvadex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AccountRoutes {

    static final String QUICK = "/Native/AjaxQuickLoginSDK.ashx";
    static final String REG = "/Native/AjaxRegSDKHandler.ashx";
    static final String REALNAME = "/Wbsrv/Check_Login_RealNameAuth.aspx";

    static final int TYPE_GUEST = 10;
    static final int TYPE_ACCOUNT = 1;
    static final int TYPE_PHONE = 2;
    static final int TYPE_FLASH = 3;

    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");
    /** The carrier token of the Shanyan stand-in: syt_<the phone number>_<16 hex>. */
    private static final Pattern FLASH_TOKEN = Pattern.compile("syt_(1[3-9]\\d{9})_[0-9a-f]{16}");
    private static final Pattern MD5 = Pattern.compile("[0-9a-fA-F]{32}");

    private final Store store;

    private AccountRoutes(Store store) {
        this.store = store;
    }

    static void register(StubServer s) {
        AccountRoutes r = new AccountRoutes(s.store);
        s.route(QUICK, "guestlogin", r::guestLogin);
        s.route(QUICK, "accountlogin", r::accountLogin);
        s.route(QUICK, "checktoken", r::checkToken);
        s.route(QUICK, "phonecodelogin", r::phoneCodeLogin);
        s.route(QUICK, "flashlogin", r::flashLogin);
        s.route(QUICK, "oauthlogin", r::oauthLogin);
        s.route(QUICK, "accountbind", r::accountBind);
        s.route(QUICK, "mobilecodebind", r::mobileCodeBind);
        s.route(QUICK, "oauthbind", r::oauthBind);
        s.route(QUICK, "getbindchannel", r::bindChannels);
        s.route(QUICK, "sendphonecode", r::sendPhoneCode);
        s.route(QUICK, "checkphonecode", r::checkPhoneCode);
        s.route(QUICK, "cancellogoff", r::cancelLogoff);
        s.route(REG, "accountreg", r::accountReg);
        s.route(REG, "resetpwd", r::resetPwd);
        s.route(REG, "idcard", r::idCard);
        s.route(REALNAME, "gettokenauthnative", r::tokenAuth);
    }

    // ---- the login datum and the login reply, shared by every sign-in path ----

    /** The login datum of an account signed in with token (LoginReturn keys + userinfo.indulge). */
    static JsonObject datum(Store.Account a, String token) {
        JsonObject userinfo = new JsonObject();
        userinfo.addProperty("nickname", a.nickname);
        userinfo.addProperty("headimgurl", a.avatar);
        userinfo.add("indulge", RealName.indulge(a));
        JsonObject d = new JsonObject();
        d.addProperty("accountid", a.id);
        d.addProperty("account", a.shown());
        d.addProperty("showAccount", a.shown());
        d.addProperty("token", token);
        d.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        d.addProperty("logintype", String.valueOf(a.loginType));
        d.add("userinfo", userinfo);
        return d;
    }

    /** Signs the account in (a new token unless one is given) and answers by its state: 11036, 11035, 11004 or 10000. */
    private Reply login(Store.Account a, int loginType, String token) {
        if (a.destroyed) {
            return Reply.fail(Codes.DESTROYED, "该账号已注销");
        }
        a.loginType = loginType;
        JsonObject d = datum(a, token != null ? token : store.issueToken(a));
        if (a.pendingDeletion) {
            return Reply.envelope(Codes.PENDING_DELETION, "该账号正在注销中，是否撤销注销并继续登录？", d);
        }
        if (a.activationCode != null) {
            return Reply.envelope(Codes.NOT_ACTIVATED, "账号未激活，请输入激活码", d);
        }
        return Reply.ok("登录成功", d);
    }

    private static JsonArray channelArray(Store store, Store.Account a) {
        JsonArray arr = new JsonArray();
        if (a != null) {
            for (String[] c : store.channels(a)) {
                JsonObject o = new JsonObject();
                o.addProperty("channel", c[0]);
                o.addProperty("account", c[1]);
                o.addProperty("accountid", c[2]);
                arr.add(o);
            }
        }
        return arr;
    }

    private static Reply tokenInvalid() {
        return Reply.fail(Codes.TOKEN_INVALID, "登录已失效，请重新登录");
    }

    // ---- sign-in ----

    private Reply guestLogin(Request req) {
        String device = req.param("mobileinfo");
        if (device.isEmpty()) {
            return Reply.fail(Codes.BAD_PARAM, "缺少设备信息");
        }
        Store.Account g;
        synchronized (store) {
            g = store.guestOf(device);
            if (g == null) {
                g = store.newAccount(true, device);
            }
        }
        if (g.boundTo != null) {
            return Reply.envelope(Codes.GUEST_BOUND, "该游客账号已绑定，请使用绑定的账号登录", channelArray(store, store.byId(g.boundTo)));
        }
        return login(g, TYPE_GUEST, null);
    }

    private Reply accountLogin(Request req) {
        Store.Account a = store.byNameOrPhone(req.param("username"));
        if (a == null) {
            return Reply.fail(Codes.NO_ACCOUNT, "账号不存在");
        }
        if (a.pwdMd5 == null || !a.pwdMd5.equalsIgnoreCase(req.param("userpwd"))) {
            return Reply.fail(Codes.WRONG_PASSWORD, "账号或密码错误");
        }
        return login(a, TYPE_ACCOUNT, null);
    }

    private Reply checkToken(Request req) {
        String token = req.param("token");
        Store.Account a = store.checkToken(req.param("accountid"), token);
        if (a == null) {
            return tokenInvalid();
        }
        if (a.guest && a.boundTo != null) {
            return Reply.envelope(Codes.GUEST_BOUND, "该游客账号已绑定，请使用绑定的账号登录", channelArray(store, store.byId(a.boundTo)));
        }
        return login(a, a.loginType, token);
    }

    private Reply phoneCodeLogin(Request req) {
        String mobile = req.param("mobile");
        if (!PHONE.matcher(mobile).matches()) {
            return Reply.fail(Codes.BAD_PARAM, "手机号格式不正确");
        }
        if (!store.takeSms("login", mobile, req.param("phonecode"))) {
            return Reply.fail(Codes.WRONG_SMS_CODE, "验证码错误或已失效");
        }
        return login(store.phoneAccount(mobile), TYPE_PHONE, null);
    }

    /** One-tap login: the carrier's token names the phone number. */
    private Reply flashLogin(Request req) {
        Matcher m = FLASH_TOKEN.matcher(req.param("flashtoken"));
        if (!m.matches()) {
            return Reply.fail(Codes.BAD_PARAM, "一键登录凭证无效");
        }
        // The phone number is read straight out of the token text and no carrier service is asked;
        // a real one-tap login token is opaque, and the server trades it with the carrier's
        // service for the number.
        return login(store.phoneAccount(m.group(1)), TYPE_FLASH, null);
    }

    private Reply oauthLogin(Request req) {
        Oauth o = Oauth.read(req);
        if (o == null) {
            return Reply.fail(Codes.BAD_PARAM, "第三方授权信息无效");
        }
        Store.Account a = store.oauthAccount(o.channel, o.openid);
        o.copyProfile(a);
        return login(a, o.type, null);
    }

    // ---- binds: a guest is bound to the target account (and signs in with it from then on);
    // any other account gets the phone / third-party id added to itself ----

    private Reply bound(Store.Account caller, Store.Account target, int loginType) {
        if (caller.guest) {
            if (caller.boundTo != null && !caller.boundTo.equals(target.id)) {
                return Reply.fail(Codes.ALREADY_BOUND, "该游客账号已绑定其他账号");
            }
            caller.boundTo = target.id;
        } else if (caller != target) {
            return Reply.fail(Codes.ALREADY_BOUND, "该账号已被其他账号绑定");
        }
        return login(target, loginType, null);
    }

    private Reply accountBind(Request req) {
        Store.Account g = store.checkToken(req.param("guestid"), req.param("token"));
        if (g == null) {
            return tokenInvalid();
        }
        if (!g.guest) {
            return Reply.fail(Codes.BAD_PARAM, "当前账号不是游客账号");
        }
        Store.Account a = store.byNameOrPhone(req.param("username"));
        if (a == null) {
            return Reply.fail(Codes.NO_ACCOUNT, "账号不存在");
        }
        if (a.pwdMd5 == null || !a.pwdMd5.equalsIgnoreCase(req.param("userpwd"))) {
            return Reply.fail(Codes.WRONG_PASSWORD, "账号或密码错误");
        }
        return bound(g, a, TYPE_ACCOUNT);
    }

    private Reply mobileCodeBind(Request req) {
        Store.Account caller = store.checkToken(req.param("guestid"), req.param("token"));
        if (caller == null) {
            return tokenInvalid();
        }
        String mobile = req.param("mobile");
        if (!PHONE.matcher(mobile).matches()) {
            return Reply.fail(Codes.BAD_PARAM, "手机号格式不正确");
        }
        if (!store.takeSms("link", mobile, req.param("phonecode"))) {
            return Reply.fail(Codes.WRONG_SMS_CODE, "验证码错误或已失效");
        }
        synchronized (store) {
            if (caller.guest) {
                return bound(caller, store.phoneAccount(mobile), TYPE_PHONE);
            }
            Store.Account holder = store.byPhone(mobile);
            if (holder == null) {
                caller.phone = mobile;
            }
            return bound(caller, holder == null ? caller : holder, TYPE_PHONE);
        }
    }

    private Reply oauthBind(Request req) {
        Store.Account caller = store.checkToken(req.param("guestid", "accountid"), req.param("token"));
        if (caller == null) {
            return tokenInvalid();
        }
        Oauth o = Oauth.read(req);
        if (o == null) {
            return Reply.fail(Codes.BAD_PARAM, "第三方授权信息无效");
        }
        synchronized (store) {
            Store.Account target;
            if (caller.guest) {
                target = store.oauthAccount(o.channel, o.openid);
            } else {
                Store.Account holder = store.byOauth(o.channel, o.openid);
                if (holder == null) {
                    caller.oauth.put(o.channel, o.openid);
                }
                target = holder == null ? caller : holder;
            }
            o.copyProfile(target);
            return bound(caller, target, o.type);
        }
    }

    /** The channels the guest's bound account (or a real account itself) can sign in with; [] for an unbound guest. */
    private Reply bindChannels(Request req) {
        Store.Account a = store.checkToken(req.param("guestid", "accountid"), req.param("token"));
        if (a == null) {
            return Reply.fail(Codes.QUERY_REFUSED, "登录已失效，请重新登录");
        }
        Store.Account target = a.guest ? store.byId(a.boundTo) : a;
        return Reply.ok("查询成功", channelArray(store, target));
    }

    // ---- SMS codes, password reset ----

    private Reply sendPhoneCode(Request req) {
        String mobile = req.param("mobile");
        String type = req.param("type");
        String phone;
        if ("chpwd".equals(type)) {
            Store.Account a = store.byNameOrPhone(mobile);
            if (a == null) {
                return Reply.fail(Codes.NO_ACCOUNT, "账号不存在");
            }
            if (a.phone == null) {
                return Reply.fail(Codes.BAD_PARAM, "该账号未绑定手机，无法找回密码");
            }
            phone = a.phone;
        } else if ("login".equals(type) || "link".equals(type)) {
            if (!PHONE.matcher(mobile).matches()) {
                return Reply.fail(Codes.BAD_PARAM, "手机号格式不正确");
            }
            phone = mobile;
        } else {
            return Reply.fail(Codes.BAD_PARAM, "未知的验证码类型");
        }
        store.sendSms(phone, type, mobile);
        return Reply.ok("验证码已发送", new JsonPrimitive(Store.maskPhone(phone)));
    }

    private Reply checkPhoneCode(Request req) {
        String mobile = req.param("mobile");
        String type = req.has("type") ? req.param("type") : "chpwd";
        Store.Account a = store.byNameOrPhone(mobile);
        if (a == null) {
            return Reply.fail(Codes.NO_ACCOUNT, "账号不存在");
        }
        if (!store.takeSms(type, mobile, req.param("phonecode"))) {
            return Reply.fail(Codes.WRONG_SMS_CODE, "验证码错误或已失效");
        }
        return Reply.ok("验证成功", new JsonPrimitive(store.issueResetToken(a)));
    }

    private Reply resetPwd(Request req) {
        String pwd = req.param("userpwd");
        if (!MD5.matcher(pwd).matches()) {
            return Reply.fail(Codes.BAD_PARAM, "密码格式不正确");
        }
        Store.Account a = store.takeResetToken(req.param("token"));
        if (a == null || a != store.byNameOrPhone(req.param("account"))) {
            return Reply.fail(Codes.BAD_RESET_TOKEN, "验证已失效，请重新获取验证码");
        }
        a.pwdMd5 = pwd.toLowerCase(Locale.ROOT);
        return Reply.ok("密码修改成功", null);
    }

    // ---- register, deletion ----

    /**
     * Registers a name. Name rules of this stand-in: "logoff..." is created pending deletion (11035 at sign-in),
     * "destroyed..." is created deleted (11036), "activate..." needs the activation code printed on the console (11004 / 20).
     */
    private Reply accountReg(Request req) {
        String name = req.param("username").trim();
        String pwd = req.param("userpwd");
        if (name.length() < 3 || !MD5.matcher(pwd).matches()) {
            return Reply.fail(Codes.BAD_PARAM, "账号至少3位，密码不能为空");
        }
        Store.Account a;
        synchronized (store) {
            if (store.byNameOrPhone(name) != null) {
                return Reply.fail(Codes.NAME_TAKEN, "该账号已被注册");
            }
            a = store.newAccount(false, null);
            a.name = name;
            a.pwdMd5 = pwd.toLowerCase(Locale.ROOT);
        }
        String lower = name.toLowerCase(Locale.ROOT);
        a.pendingDeletion = lower.startsWith("logoff");
        a.destroyed = lower.startsWith("destroyed");
        if (lower.startsWith("activate")) {
            a.activationCode = Store.randomHex(4).toUpperCase(Locale.ROOT);
            StubServer.log("activation code for account " + a.id + " (" + name + "): " + a.activationCode);
        }
        JsonObject d = new JsonObject();
        d.addProperty("accountid", a.id);
        d.addProperty("account", a.name);
        return Reply.ok("注册成功", d);
    }

    private Reply cancelLogoff(Request req) {
        Store.Account a = store.checkToken(req.param("accountid"), req.param("token"));
        if (a == null) {
            return tokenInvalid();
        }
        if (a.destroyed) {
            return Reply.fail(Codes.DESTROYED, "该账号已注销");
        }
        boolean was = a.pendingDeletion;
        a.pendingDeletion = false;
        return Reply.ok(was ? "已撤销注销" : "账号状态正常", null);
    }

    // ---- real-name ----

    private Reply idCard(Request req) {
        Store.Account a = store.checkToken(req.param("userid"), req.param("token"));
        if (a == null) {
            return tokenInvalid();
        }
        String name = req.param("acName").trim();
        String card = req.param("acCard").trim().toUpperCase(Locale.ROOT);
        if (name.length() < 2) {
            return Reply.fail(Codes.BAD_PARAM, "请输入真实姓名");
        }
        if (!RealName.validIdCard(card)) {
            return Reply.fail(Codes.BAD_ID_CARD, "身份证号码格式不正确");
        }
        if (a.idCard == null) {
            a.realName = name;
            a.idCard = card;
        }
        JsonObject d = new JsonObject();
        d.addProperty("isAdult", RealName.isMinor(a) ? 0 : 1);
        d.addProperty("age", RealName.age(a));
        return Reply.ok(a.idCard.equals(card) ? "实名认证成功" : "该账号已实名认证", d);
    }

    private Reply tokenAuth(Request req) {
        String token = req.param("token");
        Store.Account a = store.checkToken(req.param("accountid"), token);
        if (a == null) {
            return tokenInvalid();
        }
        return Reply.ok("查询成功", datum(a, token));
    }

    /** A JSON member as text, "" when absent or not a plain value. */
    static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    /** A third-party sign-in: channel id -> channel name, and the player's id in that channel. */
    static final class Oauth {
        final int type;
        final String channel;
        final String openid;
        final JsonObject data;

        private Oauth(int type, String channel, String openid, JsonObject data) {
            this.type = type;
            this.channel = channel;
            this.openid = openid;
            this.data = data;
        }

        static Oauth read(Request req) {
            int type;
            JsonObject data;
            try {
                type = Integer.parseInt(req.param("channel"));
                data = JsonParser.parseString(req.param("oauthdata")).getAsJsonObject();
            } catch (RuntimeException e) {
                return null;
            }
            String openid = str(data, "openid");
            if (openid.isEmpty()) {
                openid = str(data, "unionid");
            }
            if (openid.isEmpty()) {
                openid = str(data, "code");
            }
            if (openid.isEmpty()) {
                return null;
            }
            String channel = type == 3029 ? "taptap" : type == 3004 ? "qq" : type == 3005 ? "wechat" : String.valueOf(type);
            return new Oauth(type, channel, openid, data);
        }

        void copyProfile(Store.Account a) {
            if (!str(data, "name").isEmpty()) {
                a.nickname = str(data, "name");
            }
            if (!str(data, "avatar").isEmpty()) {
                a.avatar = str(data, "avatar");
            }
        }
    }
}
