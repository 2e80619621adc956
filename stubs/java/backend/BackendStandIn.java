/*
 * Stand-in for the app's backend: the HTTP API under app/api (with the payment, ad and error-log
 * hosts that DynamicBaseUrlInterceptor and CommonProtocol name) and the app-server websocket. The
 * real servers are not rebuilt. This one listens on loopback only, keeps in memory what the app
 * posts (users, devices, settings, alert records, orders, feedback, files) and answers in the
 * envelope BaseProtocol reads: {code, message, data}. A camera's own calls to the backend (bind,
 * online state, alerts with a snapshot and, from a camera with cloud storage, a clip that it keeps
 * as a cloud recording) come in under dev/; a camera that binds with its port gets the app's
 * settings forwarded to it (the P2P server's code 301) and its answer is what the app is told.
 * Each change is pushed to the owner's websocket as the
 * message type WebSocketUtil turns into an EventBus event. Point the app at it with the system
 * property v720.server (DynamicBaseUrlInterceptor.SERVER_PROPERTY) set to url().
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import standin.CameraStandIn;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStandIn {
    private static final String WEB_SOCKET_PATH = "/app/api/webSocket";
    private static final int NOT_LOGGED_IN = 1200;

    private final NioEventLoopGroup group = new NioEventLoopGroup(2);
    private Channel serverChannel;
    private final Gson gson = new Gson();

    /** phone → user; each user: userId, token, phone, pwd, userName, and what the app set. */
    public final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** devicesCode → device, as the device list returns it; "owners" lists the userIds. */
    public final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    /** alert records, newest last */
    public final List<Map<String, Object>> alerts = new ArrayList<>();
    /** Cloud recordings that cameras uploaded: devicesCode, uuid, mp4FileName, mp4FileUrl, uploadTime and videoLong (ms). */
    public final List<Map<String, Object>> cloudVideos = new ArrayList<>();
    public final List<Map<String, Object>> orders = new ArrayList<>();
    public final List<Map<String, Object>> feedback = new ArrayList<>();
    /** Each user's points ledger, newest last: userId, createTime and either point + notes (earned) or itemId + devId (exchanged). */
    public final List<Map<String, Object>> points = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** The camera firmware on offer, as the service's staff publish it (null: none). */
    public String latestFirmware;
    /** How often the home screen's feed ad is refreshed, in ms (a setting of the service). */
    public String feedAdRefreshMillis = "60000";
    /** The help pages as the service's staff enter them: each app's FAQ menu, and the articles by id. */
    public final Map<String, List<Map<String, Object>>> problemMenus = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> problemCourses = new LinkedHashMap<>();
    /** The app's newest release as the service's staff enter it (isUpdate, platform, wgtUrl, pkgUrl, remark); none by default. */
    public Map<String, Object> appRelease;
    /** The detection models as the service's staff enter them: each for a chipType and type (0 human, 12 pet), with where it downloads from (url, urlPort, fileName). */
    public final List<Map<String, Object>> detectionModels = new ArrayList<>();
    /** every request, as "METHOD path", in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<Channel, String> sockets = new HashMap<>();
    private final Map<String, String> shareCodes = new HashMap<>();

    public static BackendStandIn start(int port) throws InterruptedException {
        BackendStandIn server = new BackendStandIn();
        server.serverChannel = new ServerBootstrap().group(server.group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(32 << 20),
                                new WebSocketServerProtocolHandler(WEB_SOCKET_PATH, null, true, 65536, false, true),
                                server.new Handler());
                    }
                }).bind("127.0.0.1", port).sync().channel();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public void stop() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend stand-in at " + server.url());
        server.serverChannel.closeFuture().sync();
    }

    private class Handler extends SimpleChannelInboundHandler<Object> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                String uri = ((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestUri();
                Map<String, Object> user = byToken(param(new QueryStringDecoder(uri).parameters(), "token"));
                synchronized (BackendStandIn.this) {
                    sockets.put(ctx.channel(), user == null ? "" : (String) user.get("userId"));
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            synchronized (BackendStandIn.this) {
                sockets.remove(ctx.channel());
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof TextWebSocketFrame) {
                if ("ping".equals(((TextWebSocketFrame) msg).text())) {
                    ctx.writeAndFlush(new TextWebSocketFrame("{\"wsType\":\"heart\"}"));
                }
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            QueryStringDecoder uri = new QueryStringDecoder(req.uri());
            String path = uri.path().replaceFirst("^/+", "");
            requests.add(req.method() + " " + path);
            FullHttpResponse response;
            if (path.startsWith("files/") && files.containsKey(path.substring(6))) {
                response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                        Unpooled.wrappedBuffer(files.get(path.substring(6))));
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream");
            } else {
                Object reply;
                synchronized (BackendStandIn.this) {
                    reply = answer(path, new Request(req, uri));
                }
                response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                        Unpooled.copiedBuffer(gson.toJson(reply), StandardCharsets.UTF_8));
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            }
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response);
        }
    }

    /** Query parameters, the JSON body and uploaded files of one request. */
    private class Request {
        final Map<String, List<String>> query;
        final String token;
        final JsonObject body;
        final List<FileUpload> uploads = new ArrayList<>();

        Request(FullHttpRequest req, QueryStringDecoder uri) throws Exception {
            query = uri.parameters();
            token = req.headers().get(HttpHeaderNames.AUTHORIZATION, "");
            String type = req.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
            JsonObject json = new JsonObject();
            if (type.startsWith("multipart/")) {
                HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(req);
                for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                    if (data instanceof FileUpload) {
                        uploads.add((FileUpload) data);
                    }
                }
            } else if (req.content().readableBytes() > 0) {
                json = JsonParser.parseString(req.content().toString(StandardCharsets.UTF_8)).getAsJsonObject();
            }
            body = json;
        }

        String q(String name) {
            return param(query, name);
        }
    }

    private static String param(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private Map<String, Object> byToken(String token) {
        for (Map<String, Object> user : users.values()) {
            if (user.get("token").equals(token)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> envelope(int code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> ok(Object data) {
        return envelope(200, "success", data);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Routes one request; paths without their own rule are kept in requests and accepted. */
    private Object answer(String path, Request r) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (path) {
            case "app/api/ApiAppUser/register":
                if (users.containsKey(r.q("phone"))) {
                    return envelope(500, "手机号已注册", null);
                }
                Map<String, Object> created = map("userId", UUID.randomUUID().toString(), "token", UUID.randomUUID().toString(),
                        "phone", r.q("phone"), "pwd", r.q("pwd"), "userName", r.q("phone"), "app", r.q("app"));
                users.put(r.q("phone"), created);
                return ok(publicUser(created));
            case "app/api/ApiAppUser/login":
                Map<String, Object> known = users.get(r.q("phone"));
                if (known == null || !known.get("pwd").equals(r.q("pwd"))) {
                    return envelope(500, "账号或密码错误", null);
                }
                known.put("token", UUID.randomUUID().toString());
                return ok(publicUser(known));
            case "dev/bind":
            case "dev/status":
            case "dev/alert":
                return deviceSide(name, r);
            case "api/isOnline":
                Map<String, Object> probed = devices.get(r.q("id"));
                return ok(probed == null ? "0" : probed.get("isOnline"));
        }
        if (!path.startsWith("app/api/") || name.startsWith("lottery")) {
            return ok(null);
        }
        Map<String, Object> user = byToken(r.token);
        // the batches sold without cloud storage are asked for before any sign-in
        if (user == null && !path.contains("payApi/") && !path.contains("ApiCloudStorageServer") && !name.equals("getDoNotCloudBatch")) {
            return envelope(NOT_LOGGED_IN, "未登录或登录已过期", null);
        }
        String userId = user == null ? "" : (String) user.get("userId");
        if (path.equals("app/api/ApiAppVersion/getNewVersion")) {
            return ok(appRelease);
        }
        Map<String, Object> device = devices.get(r.q("devicesCode"));
        switch (name) {
            case "getRefreshDate":
                // the user's record with the service's refresh interval of the home screen's feed ad
                Map<String, Object> userInfo = publicUser(user);
                userInfo.put("refreshDateAndroid", feedAdRefreshMillis);
                return ok(userInfo);
            case "reName":
                user.put("userName", r.q("newName"));
                return ok(null);
            case "setLangage":
            case "setTimeZone":
            case "setCID":
                user.put(name, r.query.values().iterator().next().get(0));
                return ok(null);
            case "usePoint":
                // every item of the welfare page costs 50 points
                int balance = ((Number) user.getOrDefault("point", 0)).intValue();
                if (balance < 50) {
                    return envelope(500, "积分不足", null);
                }
                user.put("point", balance - 50);
                points.add(map("userId", userId, "createTime", System.currentTimeMillis(), "itemId", r.q("itemId"), "devId", r.q("devId")));
                return ok(null);
            case "uniAdNotify":
                // the sign-in's rewarded ad was watched: the sign-in's 10 points
                user.put("point", ((Number) user.getOrDefault("point", 0)).intValue() + 10);
                points.add(map("userId", userId, "createTime", System.currentTimeMillis(), "point", 10, "notes", "签到视频广告激励"));
                return ok(null);
            case "getPointInfo":
                // the balance, and all the points the user has earned
                int earned = 0;
                for (Map<String, Object> entry : pointsOf(userId, true, new JsonObject())) {
                    earned += ((Number) entry.get("point")).intValue();
                }
                return ok(map("point", user.getOrDefault("point", 0), "totalPoints", earned));
            case "getDevicesListByType":
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> d : devices.values()) {
                    if (((List<?>) d.get("owners")).contains(userId)) {
                        list.add(withUnread(d));
                    }
                }
                return ok(list);
            case "getDeviceByCode":
                return device == null ? envelope(500, "device not found", null) : ok(withUnread(device));
            case "reNameDevice":
                if (device == null) {
                    return envelope(500, "device not found", null);
                }
                device.put("devicesName", r.q("newName"));
                return ok(null);
            case "unbindDevices":
                for (Map<String, Object> d : devices.values()) {
                    if (d.get("id").equals(r.q("devicesId"))) {
                        ((List<?>) d.get("owners")).remove(userId);
                    }
                }
                return ok(null);
            case "createShareVideo": // a share link's code: a share code of the device, as the link carries it
            case "getShareCode":
                String code = String.valueOf(100000 + shareCodes.size());
                shareCodes.put(code, r.q("devicesId"));
                return ok(code);
            case "shareDevices":
                String sharedId = shareCodes.get(r.q("shareCode"));
                for (Map<String, Object> d : devices.values()) {
                    if (d.get("id").equals(sharedId)) {
                        addOwner(d, userId);
                        return ok(null);
                    }
                }
                return envelope(500, "share code not found", null);
            case "sendSetting":
                if (device == null) {
                    return envelope(500, "device offline", null);
                }
                JsonObject setting = JsonParser.parseString(r.q("json")).getAsJsonObject();
                if (device.containsKey("cameraPort")) {
                    // the camera takes the setting and answers with what it now holds
                    setting = relay(device, setting);
                    if (setting == null) {
                        return envelope(500, "device offline", null);
                    }
                }
                Map<String, Object> info = new LinkedHashMap<>();
                for (String key : setting.keySet()) {
                    if (!key.equals("code") && !key.equals("devTarget") && !key.equals("status")) {
                        info.put(key, setting.get(key).isJsonPrimitive() ? setting.get(key).getAsString() : setting.get(key));
                    }
                }
                // the device's state, as the camera reported it, takes each setting it now holds
                keepState(device, setting);
                ((Map<String, Object>) device.get("settings")).putAll(info);
                info.put("devicesCode", device.get("devicesCode"));
                push(device, "mqttUpdateDevInfo", info);
                return ok(null);
            case "getDevCloudStorage":
                return device == null ? envelope(500, "device not found", null) : ok(map("isOpen", paid(device) || prized(device) ? 1 : 0, "endTime", device.getOrDefault("prizeEnd", 0L)));
            case "getDevServiceDays":
                if (device == null) {
                    return envelope(500, "device not found", null);
                }
                // the days of records that the device's service keeps: its paid package's (7 or 30), 3 without one
                int serviceDays = 3;
                for (Map<String, Object> order : orders) {
                    if (paidFor(order, device) && order.get("productId") != null) {
                        serviceDays = Integer.parseInt(((String) order.get("productId")).replaceAll("\\D", ""));
                    }
                }
                Map<String, Object> days = ok(serviceDays);
                days.put("payType", "0");
                days.put("cloudStorage", map("spaceTotal", "0", "endTime", device.getOrDefault("prizeEnd", 0L), "isOpen", paid(device) || prized(device) ? 1 : 0));
                return days;
            case "getDevSer":
                // the AI super-resolution service: the end time that a paid order for the device carries, none otherwise
                for (Map<String, Object> order : orders) {
                    if (device != null && paidFor(order, device) && order.get("endTime") != null) {
                        return ok(map("endTime", order.get("endTime")));
                    }
                }
                return ok(null);
            case "mqttIsOnline":
                // the app reads whose state it is from the message, and any data as online
                return envelope(200, r.q("devicesCode"), device != null && "1".equals(device.get("isOnline")) ? "1" : null);
            case "getActiveInfo":
                // the prize draw: 7 days of cloud storage, to be claimed up to 3 times
                return ok(map("pid", "cloud7", "asset", 7, "count", user.getOrDefault("claims", 0), "maxCount", 3,
                        "activeTime", System.currentTimeMillis(), "his", new ArrayList<>()));
            case "useActiveItem":
                // the drawn prize onto the chosen device of the user's: cloudN opens its cloud storage for N more days, pointsN gives the user N points
                java.util.regex.Matcher prize = java.util.regex.Pattern.compile("(cloud|points)(\\d+)").matcher(r.q("pid"));
                if (!prize.matches()) {
                    return envelope(1000, "no prize drawn", null);
                }
                if ((Integer) user.getOrDefault("claims", 0) >= 3) {
                    return envelope(1600, "the prize has been claimed", null);
                }
                if (device == null || !((List<?>) device.get("owners")).contains(userId)) {
                    return envelope(1004, "not the user's device", null);
                }
                user.put("claims", (Integer) user.getOrDefault("claims", 0) + 1);
                int amount = Integer.parseInt(prize.group(2));
                if (prize.group(1).equals("points")) {
                    user.put("point", ((Number) user.getOrDefault("point", 0)).intValue() + amount);
                    points.add(map("userId", userId, "createTime", System.currentTimeMillis(), "point", amount, "notes", "抽奖奖品"));
                } else {
                    device.put("prizeEnd", Math.max(System.currentTimeMillis(), (Long) device.getOrDefault("prizeEnd", 0L)) + amount * 86_400_000L);
                }
                return ok(null);
            case "getDoNotCloudBatch":
                return ok(new ArrayList<>());
            case "getNewVersion":
                if (device == null) {
                    return envelope(500, "device not found", null);
                }
                return ok(map("update", latestFirmware != null && !latestFirmware.equals(device.get("version")), "versionId", latestFirmware));
            case "getSettingList":
                return device == null ? envelope(500, "device not found", null) : ok(device.get("alertSettings"));
            case "modify":
                for (Map<String, Object> d : devices.values()) {
                    for (Map<String, Object> alertSetting : (List<Map<String, Object>>) d.get("alertSettings")) {
                        if (alertSetting.get("id").equals(r.q("id"))) {
                            alertSetting.put("alert", "1".equals(r.q("isAlert")));
                            if (!r.q("settingParam").isEmpty()) {
                                alertSetting.put("settingParam", r.q("settingParam"));
                            }
                            return ok(null);
                        }
                    }
                }
                return envelope(500, "setting not found", null);
            case "mdfDevVersion":
                if (device == null) {
                    return envelope(500, "device not found", null);
                }
                device.put("version", r.q("versionId"));
                // the camera, updated a moment later, reports its new firmware, which its state then holds
                Map<String, Object> updated = map("devicesCode", device.get("devicesCode"), "version", r.q("versionId"));
                JsonObject firmware = new JsonObject();
                firmware.addProperty("version", r.q("versionId"));
                group.schedule(() -> {
                    synchronized (BackendStandIn.this) {
                        keepState(device, firmware);
                        push(device, "mqttUpdateDevInfo", updated);
                    }
                }, 1, java.util.concurrent.TimeUnit.SECONDS);
                push(device, "wsDevUpdateSuccess", updated);
                return ok(null);
            case "getLiveViewCfg":
            case "getA9VideoConf":
                return device == null ? envelope(500, "device not found", null) : ok(device.get("serverInfo"));
            case "getViewDate":
                // the days with cloud recordings of the device, as yyyy-MM-dd
                java.util.Set<String> viewDays = new java.util.TreeSet<>();
                for (Map<String, Object> video : cloudVideos) {
                    if (video.get("devicesCode").equals(r.q("devicesCode"))) {
                        viewDays.add(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date((Long) video.get("uploadTime"))));
                    }
                }
                List<Map<String, Object>> dayList = new ArrayList<>();
                for (String day : viewDays) {
                    dayList.add(map("days", day));
                }
                return ok(dayList);
            case "search":
                if (path.contains("ApiVideoFile")) {
                    return page(cloudVideosOf(r.body), r.body);
                }
                if (path.contains("ApiAlertRecord")) {
                    return page(alertsOf(userId, r.body), r.body);
                }
                if (path.contains("ApiSysOrder")) {
                    return page(ordersOf(userId, r.body), r.body);
                }
                if (path.contains("ApiProductInfo")) {
                    return page(productsOf(r.body), r.body);
                }
                if (path.contains("ApiAppUserPoints")) {
                    return page(pointsOf(userId, path.contains("PointsGains"), r.body), r.body);
                }
                return page(new ArrayList<>(), r.body);
            case "unifiedMessage":
            case "searchA9":
                return page(alertsOf(userId, r.body), r.body);
            case "getUnReadNum":
            case "getAllUnReadNum":
            case "getDevUnReadNum":
                int unread = 0;
                for (Map<String, Object> a : alerts) {
                    boolean mine = device == null ? a.get("userId").equals(userId) : a.get("devicesCode").equals(device.get("devicesCode"));
                    if (mine && "0".equals(a.get("isRead"))) {
                        unread++;
                    }
                }
                return ok(unread);
            case "readRecord":
            case "readBydev":
            case "removeAlert":
                for (Map<String, Object> a : new ArrayList<>(alerts)) {
                    if (a.get("id").equals(r.q("id")) || a.get("devicesCode").equals(r.q("devicesCode"))) {
                        if (name.equals("removeAlert")) {
                            alerts.remove(a);
                        } else {
                            a.put("isRead", "1");
                        }
                    }
                }
                return ok(null);
            case "createGoogleOrder":
            case "getWxPayInfo":
            case "getAliPayInfo":
            case "getPayPalInfo":
            case "lakalaCreateOrder":
                // the order keeps its way of payment as the order list reads it
                String way = Map.of("createGoogleOrder", "googlePlay", "getWxPayInfo", "微信", "getAliPayInfo", "支付宝").getOrDefault(name, name);
                return ok(payment(name, newOrder(userId, r.q("productId"), r.q("devicesCode"), way)));
            case "reGetWxPayInfo":
            case "reGetAlPayInfo":
            case "reGetPayPalInfo":
                for (Map<String, Object> order : orders) {
                    if (order.get("id").equals(r.q("orderId"))) {
                        return ok(payment(name, order));
                    }
                }
                return envelope(500, "order not found", null);
            case "googlePalyNotify":
            case "purchasesSubscriptionsGet":
            case "purchasesProductsGet":
                // Google Play can't be asked here, so no purchase is ever verified: orders stay unpaid.
                return envelope(500, "purchase not verified", null);
            case "uploadFile":
                if (r.uploads.isEmpty()) {
                    return envelope(500, "no file", null);
                }
                try {
                    String fileName = UUID.randomUUID() + "_" + r.uploads.get(0).getFilename();
                    files.put(fileName, r.uploads.get(0).get());
                    return ok("files/" + fileName);
                } catch (java.io.IOException e) {
                    return envelope(500, e.getMessage(), null);
                }
            case "getModle":
                for (Map<String, Object> model : detectionModels) {
                    if (model.get("chipType").equals(r.q("chipType")) && model.get("type").equals(r.q("type"))) {
                        return ok(model);
                    }
                }
                return envelope(500, "no model for this chip type", null);
            case "getMenuByLanguageName":
                return ok(problemMenus.getOrDefault(r.q("app"), new ArrayList<>()));
            case "getById":
                Map<String, Object> course = problemCourses.get(r.q("id"));
                return course == null ? envelope(500, "not found", null) : ok(course);
            case "sendFeedback":
                Map<String, Object> item = gson.fromJson(r.body, Map.class);
                item.put("userId", userId);
                feedback.add(item);
                return ok(null);
        }
        return ok(null);
    }

    private Map<String, Object> publicUser(Map<String, Object> user) {
        Map<String, Object> data = new LinkedHashMap<>(user);
        data.remove("pwd");
        return data;
    }

    private Map<String, Object> withUnread(Map<String, Object> device) {
        int unread = 0;
        for (Map<String, Object> a : alerts) {
            if (a.get("devicesCode").equals(device.get("devicesCode")) && "0".equals(a.get("isRead"))) {
                unread++;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>(device);
        data.remove("owners");
        data.put("unReadNum", map("alert", unread));
        return data;
    }

    private void addOwner(Map<String, Object> device, String userId) {
        List<Object> owners = (List<Object>) device.get("owners");
        if (!owners.contains(userId)) {
            owners.add(userId);
        }
    }

    /** What a camera reports to the backend: bind to a user, its online state, an alert. */
    private Object deviceSide(String name, Request r) {
        String code = r.q("devicesCode");
        Map<String, Object> device = devices.get(code);
        if (name.equals("bind")) {
            boolean exists = device != null && ((List<?>) device.get("owners")).contains(r.q("userId"));
            if (device == null) {
                device = newDevice(code, r.q("devicesName"), r.q("devicesType"), r.q("remark"), r.q("userId"));
            }
            if (!r.q("port").isEmpty()) {
                device.put("cameraPort", Integer.parseInt(r.q("port")));
                // the camera stand-in is also its P2P server: the live config points there
                ((Map<String, Object>) device.get("serverInfo")).put("tcpPort", device.get("cameraPort"));
                if (r.q("remark").isEmpty()) {
                    // a camera that binds without its state is asked for it: it answers the time sync (code 4) with its state
                    JsonObject ask = new JsonObject();
                    ask.addProperty("code", 4);
                    JsonObject state = relay(device, ask);
                    if (state != null) {
                        keepState(device, state);
                    }
                }
            }
            addOwner(device, r.q("userId"));
            push(device, exists ? "wsDevicesBindExists" : "wsDevicesBind", map("devicesCode", code, "userId", r.q("userId"),
                    "devType", device.get("devicesType"), "data", map("devicesCode", code, "devicesName", device.get("devicesName"))));
            return ok(device.get("id"));
        }
        if (device == null) {
            return envelope(500, "device not found", null);
        }
        if (name.equals("status")) {
            device.put("isOnline", r.q("status"));
            push(device, "mqttUpdateDevStatus", map("device", code, "status", Integer.parseInt(r.q("status"))));
            return ok(null);
        }
        String content = r.q("content");
        String uuid = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        if (!r.uploads.isEmpty()) {
            // the camera's snapshot: the record's thumbnail; its clip ("video", from a camera with cloud
            // storage): a cloud recording of the camera, which the record plays
            Map<String, Object> media = new LinkedHashMap<>();
            try {
                for (FileUpload upload : r.uploads) {
                    String fileName = UUID.randomUUID() + "_" + upload.getFilename();
                    files.put(fileName, upload.get());
                    boolean clip = upload.getName().equals("video");
                    media.put(clip ? "mp4FileUrl" : "thumbnailFileUrl", url() + "/files/" + fileName);
                    if (clip) {
                        cloudVideos.add(map("devicesCode", code, "uuid", uuid, "mp4FileName", fileName, "mp4FileUrl", media.get("mp4FileUrl"),
                                "uploadTime", now, "videoLong", Integer.parseInt(r.q("videoLong"))));
                    }
                }
            } catch (IOException e) {
                return envelope(500, e.getMessage(), null);
            }
            content = gson.toJson(media);
        }
        Map<String, Object> alert = map("id", String.valueOf(alerts.size() + 1), "uuid", uuid,
                "devicesCode", code, "alertType", r.q("alertType"), "recordType", r.q("recordType"), "title", r.q("title"),
                "content", content, "isRead", "0", "createTime", now);
        for (Object owner : (List<?>) device.get("owners")) {
            Map<String, Object> copy = new LinkedHashMap<>(alert);
            copy.put("userId", owner);
            alerts.add(copy);
        }
        push(device, "DoorBellAlert", alert);
        if (!r.q("img").isEmpty()) {
            push(device, "DoorBellImg", map("devicesCode", code, "img", r.q("img")));
        }
        return ok(alert.get("id"));
    }

    /** A device as a camera's first bind makes it, with the alert settings the service keeps for it. */
    private Map<String, Object> newDevice(String code, String name, String type, String remark, String userId) {
        Map<String, Object> device = map("id", code, "devicesCode", code, "devicesName", name,
                "devicesType", type, "isOnline", "1", "remark", remark, "serverType", "udp",
                // its manage server, which answers api/isOnline, is this one
                "serverInfo", map("host", "127.0.0.1", "managePort", ((InetSocketAddress) serverChannel.localAddress()).getPort(), "tcpPort", 0, "uid", code,
                        "pwd", UUID.randomUUID().toString(), "tarPwd", UUID.randomUUID().toString(), "domain", "127.0.0.1"),
                "devicesManageId", userId, "bindTime", String.valueOf(System.currentTimeMillis()), "settings", new LinkedHashMap<>(), "owners", new ArrayList<>());
        // the alert settings the service keeps for each camera, all off at first
        List<Map<String, Object>> alertSettings = new ArrayList<>();
        for (String alertType : new String[]{"app推送", "低电警报", "设置密码"}) {
            alertSettings.add(map("id", code + "-" + alertSettings.size(), "settingType", alertType, "alert", false));
        }
        device.put("alertSettings", alertSettings);
        devices.put(code, device);
        return device;
    }

    /**
     * Starts with what staff and other users entered (the run's data file): "helpMenus" (each app's FAQ
     * menu), "helpArticles" (by id), "appRelease", "cameraFirmware", "detectionModels", and "users", each with its phone, pwd,
     * userName and "devices" (devicesCode, devicesName, devicesType, the shareCode its owner made and the battery it last reported).
     */
    public synchronized void load(JsonObject data) {
        Map<String, Object> all = gson.fromJson(data, Map.class);
        if (all.containsKey("helpMenus")) problemMenus.putAll((Map<String, List<Map<String, Object>>>) all.get("helpMenus"));
        if (all.containsKey("helpArticles")) problemCourses.putAll((Map<String, Map<String, Object>>) all.get("helpArticles"));
        if (all.containsKey("appRelease")) appRelease = (Map<String, Object>) all.get("appRelease");
        if (all.containsKey("cameraFirmware")) latestFirmware = (String) all.get("cameraFirmware");
        detectionModels.addAll((List<Map<String, Object>>) all.getOrDefault("detectionModels", new ArrayList<>()));
        for (Map<String, Object> entered : (List<Map<String, Object>>) all.getOrDefault("users", new ArrayList<>())) {
            String userId = UUID.randomUUID().toString();
            users.put((String) entered.get("phone"), map("userId", userId, "token", UUID.randomUUID().toString(), "phone", entered.get("phone"),
                    "pwd", entered.get("pwd"), "userName", entered.get("userName"), "app", "v720"));
            for (Map<String, Object> d : (List<Map<String, Object>>) entered.getOrDefault("devices", new ArrayList<>())) {
                String code = (String) d.get("devicesCode");
                Map<String, Object> device = newDevice(code, (String) d.get("devicesName"), (String) d.get("devicesType"), "", userId);
                // no camera runs behind it here: offline, with the battery it last reported
                device.put("isOnline", "0");
                device.put("battery", ((Number) d.getOrDefault("battery", 0)).intValue());
                addOwner(device, userId);
                if (d.containsKey("shareCode")) shareCodes.put((String) d.get("shareCode"), code);
            }
        }
    }

    /** Takes what the camera answered (less the answer's code, target and status) into the device's state, its remark. */
    private static void keepState(Map<String, Object> device, JsonObject answer) {
        String kept = (String) device.get("remark");
        JsonObject state = kept == null || kept.isEmpty() ? new JsonObject() : JsonParser.parseString(kept).getAsJsonObject();
        for (String key : answer.keySet()) {
            if (!key.equals("code") && !key.equals("devTarget") && !key.equals("status")) {
                state.add(key, answer.get(key));
            }
        }
        device.put("remark", state.toString());
        if (answer.has("battery")) device.put("battery", answer.get("battery").getAsInt());
    }

    /** Forwards a setting to the device's camera on loopback as the P2P server does (code 301) and returns its answer (null: none). */
    private JsonObject relay(Map<String, Object> device, JsonObject setting) {
        JsonObject forward = new JsonObject();
        forward.addProperty("code", 301);
        forward.addProperty("target", (String) device.get("devicesCode"));
        forward.add("content", setting);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), (Integer) device.get("cameraPort"))) {
            socket.setSoTimeout(3000);
            socket.getOutputStream().write(CameraStandIn.Frame.encode(0, forward.toString().getBytes(StandardCharsets.UTF_8)));
            CameraStandIn.Frame answer = CameraStandIn.Frame.read(new DataInputStream(socket.getInputStream()));
            return answer == null ? null : JsonParser.parseString(new String(answer.payload, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("content");
        } catch (IOException e) {
            return null;
        }
    }

    /** Sends one websocket message to every socket of the device's owners. */
    private void push(Map<String, Object> device, String wsType, Map<String, Object> data) {
        Map<String, Object> message = new LinkedHashMap<>(data);
        message.put("wsType", wsType);
        String text = gson.toJson(message);
        for (Map.Entry<Channel, String> socket : sockets.entrySet()) {
            if (((List<?>) device.get("owners")).contains(socket.getValue())) {
                socket.getKey().writeAndFlush(new TextWebSocketFrame(text));
            }
        }
    }

    private List<Map<String, Object>> alertsOf(String userId, JsonObject search) {
        JsonObject condition = search.has("condition") && search.get("condition").isJsonObject() ? search.getAsJsonObject("condition") : new JsonObject();
        String code = condition.has("devicesCode") ? condition.get("devicesCode").getAsString() : "";
        long start = search.has("startDate") ? search.get("startDate").getAsLong() : 0;
        long end = search.has("endDate") && search.get("endDate").getAsLong() > 0 ? search.get("endDate").getAsLong() : Long.MAX_VALUE;
        List<Map<String, Object>> found = new ArrayList<>();
        for (int i = alerts.size() - 1; i >= 0; i--) {
            Map<String, Object> a = alerts.get(i);
            long time = (Long) a.get("createTime");
            if (a.get("userId").equals(userId) && (code.isEmpty() || code.equals(a.get("devicesCode"))) && time >= start && time <= end) {
                found.add(a);
            }
        }
        return found;
    }

    /** The user's earned or exchanged points between the search's dates, newest first. */
    private List<Map<String, Object>> pointsOf(String userId, boolean earned, JsonObject search) {
        long start = search.has("startDate") ? search.get("startDate").getAsLong() : 0;
        long end = search.has("endDate") && search.get("endDate").getAsLong() > 0 ? search.get("endDate").getAsLong() : Long.MAX_VALUE;
        List<Map<String, Object>> found = new ArrayList<>();
        for (int i = points.size() - 1; i >= 0; i--) {
            Map<String, Object> entry = points.get(i);
            long time = (Long) entry.get("createTime");
            if (entry.get("userId").equals(userId) && entry.containsKey("notes") == earned && time >= start && time <= end) {
                found.add(entry);
            }
        }
        return found;
    }

    private List<Map<String, Object>> cloudVideosOf(JsonObject search) {
        JsonObject condition = search.has("condition") && search.get("condition").isJsonObject() ? search.getAsJsonObject("condition") : new JsonObject();
        String code = condition.has("devicesCode") ? condition.get("devicesCode").getAsString() : "";
        long start = search.has("startDate") ? search.get("startDate").getAsLong() : 0;
        long end = search.has("endDate") && search.get("endDate").getAsLong() > 0 ? search.get("endDate").getAsLong() : Long.MAX_VALUE;
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> video : cloudVideos) {
            long time = (Long) video.get("uploadTime");
            if (code.equals(video.get("devicesCode")) && time >= start && time <= end) {
                found.add(video);
            }
        }
        return found;
    }

    private List<Map<String, Object>> ordersOf(String userId, JsonObject search) {
        JsonObject condition = search.has("condition") && search.get("condition").isJsonObject() ? search.getAsJsonObject("condition") : new JsonObject();
        List<Map<String, Object>> found = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Map<String, Object> order = orders.get(i);
            boolean match = order.get("userId").equals(userId);
            for (String key : new String[]{"id", "state", "devicesCode", "orderType"}) {
                String wanted = condition.has(key) ? condition.get(key).getAsString() : "";
                match &= wanted.isEmpty() || wanted.equals(String.valueOf(order.get(key)));
            }
            if (match) {
                found.add(order);
            }
        }
        return found;
    }

    /** One page of a list, in the paging fields the app's list beans read. */
    private static Map<String, Object> page(List<Map<String, Object>> all, JsonObject search) {
        int pageNum = Math.max(1, search.has("pageNum") ? search.get("pageNum").getAsInt() : 1);
        int pageSize = Math.max(1, search.has("pageSize") ? search.get("pageSize").getAsInt() : 10);
        int from = Math.min(all.size(), (pageNum - 1) * pageSize);
        int to = Math.min(all.size(), from + pageSize);
        return ok(map("list", new ArrayList<>(all.subList(from, to)), "total", all.size(), "pageNum", pageNum,
                "pageSize", pageSize, "hasNextPage", to < all.size(), "isLastPage", to >= all.size()));
    }

    /** The packages on sale for each shop the app asks, 7 and 30 days each: rolling cloud storage (android, google) and AI super-resolution (aihd_android, aihd_google). */
    private static List<Map<String, Object>> productsOf(JsonObject search) {
        JsonObject condition = search.has("condition") && search.get("condition").isJsonObject() ? search.getAsJsonObject("condition") : new JsonObject();
        List<Map<String, Object>> found = new ArrayList<>();
        for (String app : new String[]{"android", "google", "aihd_android", "aihd_google"}) {
            boolean ai = app.startsWith("aihd");
            for (int days : new int[]{7, 30}) {
                Map<String, Object> product = map("id", app + days, "app", app, "productName", days + (ai ? "天AI超分" : "天滚动存储"), "shelfState", "1",
                        "devicesType", "monitor2", "isSub", "0", "price", days == 7 ? 1.99 : 5.99, "origPrice", days == 7 ? 2.99 : 7.99,
                        "productInfo", "{\"goodsID\":\"" + (ai ? "aihd" : "cloud") + days + "\",\"days\":" + days + ",\"month\":1}",
                        "language", "{\"productNameEn\":{\"name\":\"" + days + " days\",\"titleText\":\"" + days + "-day " + (ai ? "AI super resolution" : "rolling cloud storage")
                                + "\",\"days\":" + days + ",\"desc\":\"" + (ai ? "AI super resolution" : "Cloud storage") + "\"}}");
                boolean match = true;
                for (String key : new String[]{"app", "productName", "shelfState"}) {
                    String wanted = condition.has(key) ? condition.get(key).getAsString() : "";
                    match &= wanted.isEmpty() || wanted.equals(product.get(key));
                }
                if (match) {
                    found.add(product);
                }
            }
        }
        return found;
    }

    /** Whether any order for the device is paid (states 1, 2, 6); none is here, as no payment is verified. */
    private boolean paid(Map<String, Object> device) {
        for (Map<String, Object> order : orders) {
            if (paidFor(order, device)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a prize of the draw keeps the device's cloud storage open. */
    private static boolean prized(Map<String, Object> device) {
        return (Long) device.getOrDefault("prizeEnd", 0L) > System.currentTimeMillis();
    }

    /** An order is paid once its state is 1, 2 or 6. */
    private static boolean paidFor(Map<String, Object> order, Map<String, Object> device) {
        return order.get("devicesCode").equals(device.get("devicesCode")) && "1 2 6".contains((String) order.get("state"));
    }

    /** An unpaid order of the product, with its name, languages, price and Play product as the shop sells it. */
    private Map<String, Object> newOrder(String userId, String productId, String devicesCode, String way) {
        Map<String, Object> order = map("id", String.valueOf(System.nanoTime()), "userId", userId, "productId", productId,
                "devicesCode", devicesCode, "state", "0", "orderType", way, "createTime", System.currentTimeMillis());
        for (Map<String, Object> product : productsOf(new JsonObject())) {
            if (product.get("id").equals(productId)) {
                for (String key : new String[]{"productName", "language", "productInfo", "isSub"}) {
                    order.put(key, product.get(key));
                }
                // the shop's prices are in US dollars
                order.put("orderAmount", String.valueOf(product.get("price")));
                order.put("orderAmountUsd", String.valueOf(product.get("price")));
            }
        }
        orders.add(order);
        return order;
    }

    /** What each way of paying needs to go on: WeChat's parameters, an order id, or a pay page. */
    private Object payment(String way, Map<String, Object> order) {
        String id = (String) order.get("id");
        if (way.contains("Wx")) {
            return map("appid", "wx-stand-in", "partnerid", "stand-in", "prepayid", "prepay-" + id, "package", "Sign=WXPay",
                    "noncestr", UUID.randomUUID().toString(), "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", id);
        }
        if (way.startsWith("lakala")) {
            return map("orderId", id, "payUrl", url() + "/pay/" + id);
        }
        if (way.contains("PayPal")) {
            return url() + "/pay/" + id;
        }
        return id;
    }
}
