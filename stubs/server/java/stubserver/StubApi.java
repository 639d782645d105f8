// Stub server standing in for the app's back end (the API host and the mobile web pages), which
// cannot be had here. This file is its state, kept in memory and loaded from stubs/data (relative
// to the working directory) at start: users (with the heads they choose) and sessions, pictures
// and their favours, sliders, material categories and materials, download counts and received
// uploads. Every answer is computed from that state and the request.
package stubserver;

import static stubserver.StubServer.html;
import static stubserver.StubServer.json;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.esc;

import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class StubApi {

    static final Path DATA = Paths.get("stubs", "data");
    /** Page sizes; SucaiActivity asks for the next label page as loaded / 9. */
    static final int PIC_PAGE = 4, LABEL_PAGE = 9, TYPE_PAGE = 4;
    static final Set<String> NUMERIC = Set.of("gender", "viewcount", "commentcount", "xoffset", "yoffset",
            "isshapeperson");

    static Properties app;
    static Map<String, Map<String, String>> users;
    static List<Map<String, String>> pics, sliders, cats, sucais;
    /** Picture uuid to the uuids of the users who favour it. */
    static Map<String, Set<String>> favors;
    /** Session to user uuid. */
    static Map<String, String> sessions;
    /** Material uuid to its download count. */
    static Map<String, Integer> downloads;
    /** Path to a picture received by publishpic or uppic. */
    static Map<String, byte[]> uploads;
    static List<String> uppicTargets;
    static int seq;

    /** Times /api/addsucaidownloadcount counted the material with this uuid. */
    public static synchronized int downloadCount(String uuid) {
        return downloads.getOrDefault(uuid, 0);
    }

    /** The shareto value of every picture received by /api/uppic, in order. */
    public static synchronized List<String> uppicTargets() {
        return new ArrayList<>(uppicTargets);
    }

    /** Drops all changes (sessions, favours, uploads, deletes, counts) and reloads stubs/data. */
    public static synchronized void reset() {
        try {
            users = new LinkedHashMap<>();
            for (Map<String, String> u : rows("users.tsv")) {
                users.put(u.get("uuid"), u);
            }
            pics = rows("pics.tsv");
            favors = new HashMap<>();
            for (Map<String, String> p : pics) {
                Set<String> f = new LinkedHashSet<>();
                for (String u : p.remove("favoredby").split(",")) {
                    if (!u.isEmpty()) {
                        f.add(u);
                    }
                }
                favors.put(p.get("uuid"), f);
                p.put("path", "/img/" + p.get("uuid") + ".png");
            }
            sliders = rows("sliders.tsv");
            cats = rows("cats.tsv");
            sucais = rows("sucais.tsv");
            app = new Properties();
            try (Reader in = Files.newBufferedReader(DATA.resolve("app.properties"), StandardCharsets.UTF_8)) {
                app.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sessions = new HashMap<>();
        downloads = new HashMap<>();
        uploads = new HashMap<>();
        uppicTargets = new ArrayList<>();
        seq = 0;
    }

    /** A tab-separated file: '#' lines are comments, the first other line names the columns. */
    static List<Map<String, String>> rows(String file) throws IOException {
        List<Map<String, String>> out = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (head == null) {
                head = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) {
                row.put(head[i], i < cells.length ? cells[i] : "");
            }
            out.add(row);
        }
        return out;
    }

    static synchronized Res route(Req r) {
        String path = r.path;
        if (path.startsWith("/mobile/")) {
            return page(r);
        }
        if (path.matches("/(img|thumb)/[\\w-]+\\.png")) {
            Path f = DATA.resolve("img").resolve(path.substring(path.lastIndexOf('/') + 1));
            try {
                return Files.exists(f) ? new Res(200, "image/png", Files.readAllBytes(f)) : notFound();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (uploads.containsKey(path)) {
            return new Res(200, "image/png", uploads.get(path));
        }
        Map<String, String> me = user(r.p("session"));
        String meId = me == null ? null : me.get("uuid");
        switch (path) {
            case "/api/anonymous":
                return ok(withLaunch(r, obj("uuid", "", "nickname", "游客")));
            case "/api/sessionupdate":
                if (me == null) {
                    return fail("登录已过期，请重新登录");
                }
                Map<String, Object> su = userJson(r, me);
                su.put("session", r.p("session"));
                return ok(withLaunch(r, su));
            case "/api/login":
                for (Map<String, String> u : users.values()) {
                    if (u.get("name").equals(r.p("user")) && u.get("password").equals(r.p("password"))) {
                        String s = UUID.randomUUID().toString().replace("-", "");
                        sessions.put(s, u.get("uuid"));
                        Map<String, Object> m = userJson(r, u);
                        m.put("session", s);
                        return ok(withLaunch(r, m));
                    }
                }
                return fail("用户名或密码错误");
            case "/api/homelist": {
                List<Map<String, String>> home = new ArrayList<>();
                for (Map<String, String> p : sorted(false)) {
                    if ("1".equals(p.get("recommand"))) {
                        home.add(p);
                    }
                }
                List<Object> sl = new ArrayList<>();
                for (Map<String, String> s : sliders) {
                    String img = r.url("/img/" + s.get("uuid") + ".png");
                    sl.add(obj("uuid", s.get("uuid"), "name", s.get("name"), "picurl", img, "thumburl", img,
                            "targeturl", s.get("targeturl").replace("{base}", r.url(""))));
                }
                return ok(obj("pics", picList(r, page(home, r.page(), PIC_PAGE), meId), "sliders", sl));
            }
            case "/api/recommlist":
                if (!r.p("catname").equals("newest") && !r.p("catname").equals("hot")) {
                    return fail("没有这个分类");
                }
                return ok(obj("pics", picList(r, page(sorted(r.p("catname").equals("hot")), r.page(), PIC_PAGE), meId)));
            case "/api/sethead":
                if (me == null) {
                    return fail("请先登录");
                }
                me.put("head_pic", r.p("head"));
                return ok(obj());
            case "/api/picfavor": {
                if (me == null) {
                    return fail("请先登录");
                }
                Set<String> f = favors.get(r.p("uuid"));
                if (f == null) {
                    return fail("图片不存在");
                }
                if (!f.remove(meId)) {
                    f.add(meId);
                }
                return ok(obj("favored", f.contains(meId) ? 1 : 0, "favorcount", f.size()));
            }
            case "/api/delpic": {
                if (me == null) {
                    return fail("请先登录");
                }
                Map<String, String> p = pic(r.p("uuid"));
                if (p == null) {
                    return fail("图片不存在");
                }
                if (!p.get("owner").equals(meId)) {
                    return fail("只能删除自己的图片");
                }
                pics.remove(p);
                favors.remove(p.get("uuid"));
                uploads.remove(p.get("path"));
                return ok(obj("uuid", p.get("uuid")));
            }
            case "/api/publishpic": {
                if (me == null) {
                    return fail("请先登录");
                }
                List<String> parts = new ArrayList<>();
                for (String name : r.files.keySet()) {
                    if (name.matches("pic\\d+")) {
                        if (!md5(r.files.get(name)).equalsIgnoreCase(r.p("sig" + name.substring(3)))) {
                            return fail("图片校验失败");
                        }
                        parts.add(name);
                    }
                }
                if (parts.isEmpty()) {
                    return fail("没有收到图片");
                }
                parts.sort(Comparator.comparingInt(n -> Integer.parseInt(n.substring(3))));
                List<Object> added = new ArrayList<>();
                for (String name : parts) {
                    String uuid = "up" + (++seq);
                    Map<String, String> p = new LinkedHashMap<>();
                    p.put("uuid", uuid);
                    p.put("owner", meId);
                    p.put("name", r.p("name"));
                    p.put("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                    p.put("recommand", "0");
                    p.put("picfrom", r.p("from"));
                    p.put("viewcount", "0");
                    p.put("commentcount", "0");
                    p.put("path", "/upload/" + uuid + ".png");
                    uploads.put(p.get("path"), r.files.get(name));
                    pics.add(p);
                    favors.put(uuid, new LinkedHashSet<>());
                    added.add(picJson(r, p, meId));
                }
                return ok(obj("pics", added));
            }
            case "/api/uppic": {
                byte[] img = r.files.get("scimage");
                if (img == null) {
                    return fail("没有收到图片");
                }
                if (!md5(img).equalsIgnoreCase(r.p("sig"))) {
                    return fail("图片校验失败");
                }
                String p = "/upload/share" + (++seq) + ".png";
                uploads.put(p, img);
                uppicTargets.add(r.p("shareto"));
                return ok(obj("picurl", r.url(p)));
            }
            case "/api/subcat": {
                String catid = r.p("catid"), catname = r.p("catname");
                if (catid.isEmpty() && catname.isEmpty()) {
                    return fail("缺少分类");
                }
                List<Object> l = new ArrayList<>();
                for (Map<String, String> c : cats) {
                    if (catid.isEmpty() ? c.get("parent").isEmpty() && c.get("catname").equals(catname)
                            : c.get("parent").equals(catid)) {
                        l.add(copy(c, "parent"));
                    }
                }
                return ok(obj("subcats", l));
            }
            case "/api/catsucai": {
                String catid = r.p("catid"), catname = r.p("catname");
                if (catid.isEmpty() && catname.isEmpty()) {
                    return fail("缺少分类");
                }
                List<Map<String, String>> all = new ArrayList<>();
                for (Map<String, String> s : sucais) {
                    if (catid.isEmpty() ? s.get("sucaitype").equals(catname) : s.get("catid").equals(catid)) {
                        all.add(s);
                    }
                }
                int size = catid.isEmpty() ? TYPE_PAGE : LABEL_PAGE;
                return sucaiList(r, page(all, r.page(), size), (r.page() + 1) * size >= all.size());
            }
            case "/api/catrecomm":
            case "/api/catrandomsucai": {
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> s : sucais) {
                    if (s.get("sucaitype").equals(r.p("catname"))
                            && (path.equals("/api/catrandomsucai") || s.get("recomm").equals("1"))) {
                        l.add(s);
                    }
                }
                if (path.equals("/api/catrandomsucai")) {
                    Collections.shuffle(l);
                }
                return sucaiList(r, l, true);
            }
            case "/api/addsucaidownloadcount":
                for (Map<String, String> s : sucais) {
                    if (s.get("uuid").equals(r.p("uuid"))) {
                        return ok(obj("uuid", r.p("uuid"), "downloadcount", downloads.merge(r.p("uuid"), 1, Integer::sum)));
                    }
                }
                return fail("素材不存在");
            default:
                break;
        }
        if (path.startsWith("/api/homepage/")) {
            Map<String, String> u = user(path.substring("/api/homepage/".length()));
            if (u == null) {
                return fail("请先登录");
            }
            return ok(obj("user", userJson(r, u), "pics", picList(r, page(own(u), r.page(), PIC_PAGE), u.get("uuid"))));
        }
        if (path.startsWith("/api/picfavors/")) {
            Set<String> f = favors.get(path.substring("/api/picfavors/".length()));
            if (f == null) {
                return fail("图片不存在");
            }
            List<Object> l = new ArrayList<>();
            for (String id : f) {
                l.add(userJson(r, users.get(id)));
            }
            return ok(obj("users", l, "count", f.size()));
        }
        if (path.startsWith("/api/")) {
            Res res = fail("没有这个接口");
            res.status = 404;
            return res;
        }
        return notFound();
    }

    static Res ok(Map<String, Object> m) {
        Map<String, Object> all = obj("success", 1);
        all.putAll(m);
        return json(all);
    }

    static Res fail(String tip) {
        return json(obj("success", 0, "tip", tip));
    }

    static Res notFound() {
        Res res = html("没有这个页面", "");
        res.status = 404;
        return res;
    }

    static Map<String, String> user(String session) {
        String id = sessions.get(session);
        return id == null ? null : users.get(id);
    }

    static Map<String, String> pic(String uuid) {
        for (Map<String, String> p : pics) {
            if (p.get("uuid").equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    /** The row's non-empty cells except skip, numbers for the numeric columns. */
    static Map<String, Object> copy(Map<String, String> row, String... skip) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : row.entrySet()) {
            String v = e.getValue();
            if (!v.isEmpty() && !Arrays.asList(skip).contains(e.getKey())) {
                m.put(e.getKey(), !NUMERIC.contains(e.getKey()) ? v
                        : v.contains(".") ? (Object) Double.valueOf(v) : (Object) Long.valueOf(v));
            }
        }
        return m;
    }

    /** The head a user chose on the profile page, else the user's own picture. */
    static String head(Req r, Map<String, String> u) {
        return u.getOrDefault("head_pic", r.url("/img/" + u.get("uuid") + ".png"));
    }

    static Map<String, Object> userJson(Req r, Map<String, String> u) {
        Map<String, Object> m = copy(u, "password");
        m.put("head_pic", head(r, u));
        int favorcount = 0;
        List<Map<String, String>> mine = own(u);
        for (Map<String, String> p : mine) {
            favorcount += favors.get(p.get("uuid")).size();
        }
        m.put("piccount", mine.size());
        m.put("favorcount", favorcount);
        m.put("followcount", 0);
        m.put("fanscount", 0);
        m.put("userstate", 1);
        m.put("istpnew", 0);
        return m;
    }

    static Map<String, Object> withLaunch(Req r, Map<String, Object> m) {
        m.put("launchimg", r.url(app.getProperty("launchimg")));
        m.put("launchlink", r.url(app.getProperty("launchlink")));
        m.put("launchtitle", app.getProperty("launchtitle"));
        return m;
    }

    static Map<String, Object> picJson(Req r, Map<String, String> p, String viewer) {
        Map<String, String> owner = users.get(p.get("owner"));
        Set<String> f = favors.get(p.get("uuid"));
        Map<String, Object> m = copy(p, "owner", "path");
        m.put("picurl", r.url(p.get("path")));
        m.put("thumburl", r.url(p.get("path")));
        m.put("uname", owner.get("nickname"));
        m.put("uhead", head(r, owner));
        m.put("picstate", 1);
        m.put("favorcount", f.size());
        m.put("favored", f.contains(viewer) ? 1 : 0);
        return m;
    }

    static List<Object> picList(Req r, List<Map<String, String>> l, String viewer) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> p : l) {
            out.add(picJson(r, p, viewer));
        }
        return out;
    }

    /** All pictures, newest first (later added first within a minute), or the most favoured first. */
    static List<Map<String, String>> sorted(boolean hot) {
        List<Map<String, String>> l = new ArrayList<>(pics);
        Collections.reverse(l);
        l.sort(Comparator.comparing((Map<String, String> p) -> p.get("ctime")).reversed());
        if (hot) {
            l.sort(Comparator.comparingInt((Map<String, String> p) -> -favors.get(p.get("uuid")).size()));
        }
        return l;
    }

    static List<Map<String, String>> own(Map<String, String> u) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> p : sorted(false)) {
            if (p.get("owner").equals(u.get("uuid"))) {
                l.add(p);
            }
        }
        return l;
    }

    /** Page n (from 0) of size items. */
    static <T> List<T> page(List<T> all, int n, int size) {
        int from = (int) Math.min(all.size(), (long) n * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static Res sucaiList(Req r, List<Map<String, String>> l, boolean last) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> s : l) {
            Map<String, Object> m = copy(s, "recomm");
            m.put("imagepath", r.url("/img/" + s.get("id") + ".png"));
            m.put("uthumb", r.url("/thumb/" + s.get("id") + ".png"));
            m.put("previewimg", r.url("/thumb/" + s.get("id") + ".png"));
            m.put("specialType", 0);
            m.put("state", 1);
            m.put("downloadcount", downloads.getOrDefault(s.get("uuid"), 0));
            out.add(m);
        }
        return ok(obj("sucais", out, "nomore", last ? "1" : "0"));
    }

    static String md5(byte[] b) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- web pages under /mobile/: plain HTML, with the functions the app calls in them ----

    /** post(path, body, done): a form POST to the server; done gets the parsed answer. */
    static final String POST = "<script>function post(path,body,done){var x=new XMLHttpRequest();x.open('POST',path);"
            + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
            + "x.onload=function(){done(JSON.parse(x.responseText),x.responseText);};x.send(body);}</script>";

    /** The form and the third-party sign-ins send what they have to /api/login; the app gets the user. */
    static final String LOGIN = "<form onsubmit=\"return login()\" method=\"post\" action=\"/api/login\">"
            + "<p>用户名 <input id=\"user\" name=\"user\"></p><p>密码 <input id=\"password\" name=\"password\""
            + " type=\"password\"></p><p><button type=\"submit\">登录</button></p></form><p id=\"tip\"></p>"
            + "<p><a href=\"WsJs://qqlogin\">QQ登录</a> <a href=\"WsJs://wxlogin\">微信登录</a>"
            + " <a href=\"WsJs://weibologin\">微博登录</a></p>" + POST + "<script>"
            + "function send(body){post('/api/login',body,function(r,text){if(r.success==1){"
            + "location.href='WsJs://login?param='+encodeURIComponent(text);}"
            + "else{document.getElementById('tip').textContent=r.tip;}});}"
            + "function login(){send('from=web&user='+encodeURIComponent(document.getElementById('user').value)"
            + "+'&password='+encodeURIComponent(document.getElementById('password').value));return false;}"
            + "function third(from,r){var b='from='+from;for(var k in r)b+='&'+k+'='+encodeURIComponent(r[k]);send(b);}"
            + "function onQQLogin(r){third('qq',r);}function onWxLogin(r){third('wx',r);}"
            + "function onWeiboLogin(r){third('weibo',r);}</script>";

    static Res page(Req r) {
        String[] seg = r.path.substring("/mobile/".length()).split("/", 2);
        String arg = seg.length > 1 ? seg[1] : "";
        Map<String, String> me = user(r.p("session"));
        String meId = me == null ? null : me.get("uuid");
        String who = me == null ? "<p>未登录，<a href=\"/mobile/login\">登录</a></p>"
                : "<p><img id=\"head\" src=\"" + head(r, me) + "\" width=\"48\"> "
                + esc(me.get("nickname")) + "</p>";
        switch (seg[0]) {
            case "login":
                return html("登录", LOGIN);
            case "setting":
                return html("设置", who + "<p>推送：<span id=\"push\"></span> <button onclick=\"push()\">切换</button></p>"
                        + "<p>缓存：<span id=\"cache\"></span> <a href=\"WsJs://clearcache\">清除缓存</a></p>"
                        + "<p><a href=\"WsJs://opensetdetail\">个人资料</a></p><p><a href=\"WsJs://openfavored\">我赞过的</a></p>"
                        + "<p><a href=\"WsJs://openfeedback\">意见反馈</a></p><p><a href=\"WsJs://logout\">退出登录</a></p>"
                        + "<script>var off;function setPushSetting(o){off=o;document.getElementById('push').textContent=o?'已关闭':'已开启';}"
                        + "function push(){location.href='WsJs://pushsetting?param='+!off;setPushSetting(!off);}"
                        + "function setCacheSize(s){document.getElementById('cache').textContent=s;}</script>");
            case "setdetail":
                return html("个人资料", who + "<p><a href=\"WsJs://openheadselect\">更换头像</a></p>" + POST
                        + "<script>function setheadurl(u){var h=document.getElementById('head');if(h)h.src=u;"
                        + "post('/api/sethead',location.search.substring(1)+'&head='+encodeURIComponent(u),function(r){"
                        + "if(r.success==1)location.href='WsJs://userinfochange';});}</script>");
            case "selecthead": {
                StringBuilder sb = new StringBuilder();
                for (String id : users.keySet()) {
                    sb.append("<img src=\"").append(r.url("/img/" + id + ".png")).append("\" width=\"64\" onclick=\"pick(this.src)\"> ");
                }
                return html("选择头像", sb.toString() + "<script>function pick(u){"
                        + "location.href='WsJs://selecthead?param='+encodeURIComponent(JSON.stringify(u));}</script>");
            }
            case "favored": {
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> p : sorted(false)) {
                    if (favors.get(p.get("uuid")).contains(meId)) {
                        l.add(p);
                    }
                }
                return html("我赞过的", who + "<div id=\"list\">" + picsHtml(r, l) + "</div>"
                        + "<script>function setEditState(s){document.getElementById('list').className=s?'edit':'';}</script>");
            }
            case "homepage":
                return html("我的主页", who + (me == null ? "" : picsHtml(r, own(me))));
            case "home":
            case "recomm": {
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> p : sorted(arg.equals("hot"))) {
                    if (seg[0].equals("recomm") || "1".equals(p.get("recommand"))) {
                        l.add(p);
                    }
                }
                return html(arg, picsHtml(r, l));
            }
            case "picdetail":
            case "piccomment": {
                Map<String, String> p = pic(arg);
                if (p == null) {
                    return notFound();
                }
                Map<String, Object> j = picJson(r, p, meId);
                return html(p.get("name"), "<p><img src=\"" + j.get("picurl") + "\" width=\"240\"></p><p>"
                        + esc((String) j.get("uname")) + " " + p.get("ctime") + "</p><p>" + j.get("favorcount") + " 赞"
                        + ((Integer) j.get("favored") == 1 ? "（已赞）" : "") + "，" + p.get("commentcount") + " 条评论</p>");
            }
            case "reslist": {
                StringBuilder sb = new StringBuilder();
                for (Map<String, String> s : sucais) {
                    if (s.get("sucaitype").equals(arg) && (r.p("catid").isEmpty() || r.p("catid").equals(s.get("catid"))
                            || r.p("catid").equals(s.get("subtype")))) {
                        sb.append("<img src=\"").append(r.url("/thumb/" + s.get("id") + ".png")).append("\" width=\"80\" title=\"")
                                .append(esc(s.get("desc"))).append("\"> ");
                    }
                }
                return html(arg, sb.toString());
            }
            case "sharepage": {
                StringBuilder to = new StringBuilder("<p>");
                String[] names = { "meimeng", "社区", "wxfriend", "微信好友", "wxpublic", "朋友圈", "qq", "QQ", "qzone", "QQ空间",
                        "weibo", "微博" };
                for (int i = 0; i < names.length; i += 2) {
                    to.append("<label><input type=\"checkbox\" name=\"to\" value=\"").append(names[i])
                            .append(i == 0 ? "\" checked>" : "\">").append(names[i + 1]).append("</label> ");
                }
                return html("分享发布", who + "<p><input id=\"msg\" placeholder=\"说点什么\"></p><div id=\"pics\"></div>" + to
                        + "</p><p><button onclick=\"publish()\">发布</button></p>"
                        + "<p id=\"state\"></p><script>function addSharePic(src){var i=document.createElement('img');"
                        + "i.src=src;i.width=120;document.getElementById('pics').appendChild(i);}"
                        + "function publish(){var t=[],c=document.getElementsByName('to');"
                        + "for(var i=0;i<c.length;i++)if(c[i].checked)t.push(c[i].value);"
                        + "location.href='WsJs://publishshare?param='+encodeURIComponent(JSON.stringify([t.join(','),"
                        + "document.getElementById('msg').value]));}"
                        + "function mmpublishsuccess(){document.getElementById('state').textContent='发布成功';}</script>");
            }
            default:
                return notFound();
        }
    }

    static String picsHtml(Req r, List<Map<String, String>> l) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> p : l) {
            sb.append("<p><a href=\"/mobile/picdetail/").append(p.get("uuid")).append("\"><img src=\"")
                    .append(r.url(p.get("path"))).append("\" width=\"120\"></a> ").append(esc(p.get("name")))
                    .append(" ").append(favors.get(p.get("uuid")).size()).append(" 赞</p>");
        }
        return sb.length() == 0 ? "<p>没有图片</p>" : sb.toString();
    }
}
