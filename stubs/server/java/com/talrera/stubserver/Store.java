// Part of the restaurant API server stand-in: the state in memory, seeded from server-data.json, and the work of each call.
package com.talrera.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in server part: the restaurant API's state (seeded from server-data.json) and the work of
 * each call. Order times are local to the server; "day" in the data is an offset from today.
 */
final class Store {

    static final String FILES_URL = "http://api.example/files/";
    static final int PAGE_SIZE = 10;

    private static final DateTimeFormatter ORDER_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US);
    private static final DateTimeFormatter CHAT_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter CHAT_TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ADDED_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter UK_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private final List<Map<String, Object>> restaurants, users, statuses, customers, orders, chats;
    private final File filesDir;
    private int nextChatContentId = 1, nextChatSessionId = 1;

    @SuppressWarnings("unchecked")
    Store(Map<String, Object> data, File filesDir) throws IOException {
        this.filesDir = filesDir;
        restaurants = (List<Map<String, Object>>) data.get("restaurants");
        users = (List<Map<String, Object>>) data.get("users");
        statuses = (List<Map<String, Object>>) data.get("orderStatuses");
        customers = (List<Map<String, Object>>) data.get("customers");
        orders = (List<Map<String, Object>>) data.get("orders");
        chats = (List<Map<String, Object>>) data.get("chats");

        LocalDate today = LocalDate.now();
        for (Map<String, Object> o : orders) {
            o.put("at", today.plusDays(i(o, "day")).atTime(LocalTime.parse(s(o, "time"))));
        }
        filesDir.mkdirs();
        for (Map<String, Object> r : restaurants) seedImage(s(r, "logo"));
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        for (Map<String, Object> chat : chats) {
            nextChatSessionId = Math.max(nextChatSessionId, i(chat, "chatSessionId") + 1);
            for (Map<String, Object> m : messages(chat)) {
                m.put("chatContentId", nextChatContentId++);
                m.put("at", now.minusSeconds(60L * i(m, "minutesAgo")));
                if (m.containsKey("image")) {
                    seedImage(s(m, "image"));
                    m.put("file", FILES_URL + s(m, "image"));
                    m.put("chatType", 1);
                } else {
                    m.put("content", Base64.getEncoder().encodeToString(s(m, "text").getBytes(StandardCharsets.UTF_8)));
                }
            }
        }
    }

    /** Runs one RestaurantAPI.asmx method; null when there is no such method. */
    synchronized Map<String, Object> call(String method, Map<String, String> p) {
        switch (method) {
            case "loginSmartApp": return login(p);
            case "logoutSmartApp": return logout(p);
            case "getOrderListForDeliveryAppV1": return orderList(p, false);
            case "getPreviousOrderListForDeliveryApp": return orderList(p, true);
            case "getOrdersInfoForDeliveryApp": return orderInfo(p);
            case "updateOrderStatusForDeliveryApp": return updateStatus(p);
            case "userChatMessage": return chatMessage(p);
            case "getChatUserList": return chatUserList(p);
            case "getCustomerDetailByQRCode": return customerByQrCode(p);
            case "earnStamp": return loyalty(p, "noOfStamp", "earnPoint", false, "stamp");
            case "stampRedeem": return loyalty(p, "noOfStamp", "redeemPoint", true, "stamp");
            case "earnAddRewardPoint": return loyalty(p, "rewardPoints", "addPoint", false, "reward point");
            case "redeemRewardPoint": return loyalty(p, "rewardPoints", "redeemPoint", true, "reward point");
            default: return null;
        }
    }

    // ---- login ----

    private Map<String, Object> login(Map<String, String> p) {
        for (Map<String, Object> u : users) {
            if (s(u, "userName").equalsIgnoreCase(p.getOrDefault("userName", "").trim())
                    && s(u, "password").equals(p.get("password"))) {
                u.put("deviceToken", p.getOrDefault("deviceToken", ""));
                Map<String, Object> detail = map("userId", u.get("userId"), "userName", u.get("userName"),
                        "firstname", u.get("firstname"), "lastname", u.get("lastname"), "email", u.get("email"));
                Map<String, Object> r = restaurant(i(u, "restaurantId"));
                return reply("success", map("userId", u.get("userId"), "userType", u.get("userType"),
                        "restaurantId", u.get("restaurantId"), "restaurantLogo", FILES_URL + s(r, "logo"), "userDetail", detail));
            }
        }
        return reply("error", "Invalid user name or password.");
    }

    private Map<String, Object> logout(Map<String, String> p) {
        Map<String, Object> u = find(users, "userId", num(p.get("userId")));
        if (u == null) return reply("error", "User not found.");
        u.remove("deviceToken");
        return reply("success", "You have been logged out successfully.");
    }

    // ---- orders ----

    /**
     * orderStatus 5: today's orders, 2: pending (not completed or cancelled), 1: completed,
     * 3: cancelled, 0: all. The current list holds today's orders (pending: of any day), the
     * previous list the earlier days', a page of PAGE_SIZE below lastOrderId at a time.
     */
    private Map<String, Object> orderList(Map<String, String> p, boolean previous) {
        int restaurantId = num(p.get("restaurantId")), filter = num(p.get("orderStatus")), lastOrderId = num(p.get("lastOrderId"));
        String search = p.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        LocalDate today = LocalDate.now();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> o : orders) {
            if (i(o, "restaurantId") != restaurantId) continue;
            boolean isToday = !((LocalDateTime) o.get("at")).toLocalDate().isBefore(today);
            int operation = i(status(i(o, "statusId")), "operation");
            boolean keep = previous ? !isToday : isToday || filter == 2;
            switch (filter) {
                case 1: keep &= operation == 1; break;
                case 2: keep &= operation == 0; break;
                case 3: keep &= operation == 2; break;
                default:
            }
            if (keep && orderNo(o).toLowerCase(Locale.ROOT).contains(search)) found.add(o);
        }
        found.sort(Comparator.comparingInt((Map<String, Object> o) -> i(o, "orderId")).reversed());
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> o : found) {
            if (previous && lastOrderId > 0 && i(o, "orderId") >= lastOrderId) continue;
            if (previous && rows.size() == PAGE_SIZE) break;
            rows.add(orderRow(o));
        }
        if (!previous) return reply("success", map("orderList", rows));
        return reply("success", map("TotalCnt", found.size(), "orderListPreviousDay", rows));
    }

    private Map<String, Object> orderRow(Map<String, Object> o) {
        Map<String, Object> c = find(customers, "customerId", i(o, "customerId"));
        Map<String, Object> r = restaurant(i(o, "restaurantId"));
        Map<String, Object> st = status(i(o, "statusId"));
        return map("orderId", o.get("orderId"), "orderNo", orderNo(o),
                "restaurantName", r.get("restaurantName"), "locationName", r.get("locationName"),
                "customerName", c.get("firstname"), "fullName", s(c, "firstname") + " " + s(c, "lastname"),
                "contactNo", c.get("phone"), "netTotal", netTotal(o), "currencycode", r.get("currencycode"),
                "orderstatustitle", st.get("orderStatusTitle"), "orderstatusId", o.get("statusId"),
                "suborderstatusId", o.get("subStatusId"), "deliverydriverId", o.get("driverId"),
                "paymentMode", o.get("paymentMode"), "paymentStatus", o.get("paymentStatus"), "orderType", o.get("orderType"),
                "isNewOrder", i(o, "statusId") == 1 ? 1 : 0, "isCancelOrder", i(st, "operation") == 2 ? 1 : 0,
                "contactTime", o.get("contactTime"), "note", o.get("note"),
                "orderdate", ((LocalDateTime) o.get("at")).format(ORDER_DATE));
    }

    private Map<String, Object> orderInfo(Map<String, String> p) {
        Map<String, Object> o = find(orders, "orderId", num(p.get("OrderId")));
        if (o == null) return reply("error", "Order not found.");
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> it : list(o, "items")) {
            List<Object> options = new ArrayList<>();
            for (Map<String, Object> op : list(it, "options")) {
                options.add(map("labelText", op.get("labelText"), "parameterId", op.get("parameterId"), "type", op.get("type"), "price", op.get("price")));
            }
            items.add(map("itemname", it.get("itemname"), "qty", it.get("qty"),
                    "price", map("type", it.get("type"), "price", it.get("price")), "OptionList", options,
                    "totalprice", itemTotal(it), "discount", o.get("discount"), "deliveryCharges", o.get("deliveryCharges"),
                    "cardCharge", o.get("cardCharge"), "nettotal", netTotal(o), "isOfferType", o.get("isOfferType")));
        }
        Map<String, Object> address = map("deliveryaddress", "", "deliveryaddress1", "", "deliveryaddresslandmark", "",
                "deliveryaddresscity", "", "deliveryaddresszipcode", "", "latitude", "0", "longitude", "0");
        if ("Delivery".equals(o.get("orderType"))) {
            address.putAll(cast(find(customers, "customerId", i(o, "customerId")).get("address")));
        }
        List<Object> statusList = new ArrayList<>();
        List<Object> drivers = new ArrayList<>();
        for (Map<String, Object> u : users) {
            if (i(u, "userType") == 3 && i(u, "restaurantId") == i(o, "restaurantId")) {
                drivers.add(map("userId", u.get("userId"), "firstName", u.get("firstname")));
            }
        }
        for (Map<String, Object> st : statuses) {
            List<Object> types = new ArrayList<>();
            for (Object t : (List<?>) st.get("userType")) types.add(map("userType", t));
            statusList.add(map("orderStatusId", st.get("orderStatusId"), "orderStatusTitle", st.get("orderStatusTitle"),
                    "operation", st.get("operation"), "showdeliverydriver", st.get("showdeliverydriver"),
                    "subStatus", st.get("subStatus"), "deliveryDriverList", drivers, "userType", types));
        }
        List<Object> history = new ArrayList<>();
        for (Map<String, Object> h : list(o, "history")) {
            Map<String, Object> st = status(i(h, "statusId"));
            Map<String, Object> sub = find(list(st, "subStatus"), "orderStatusId", i(h, "subStatusId"));
            Map<String, Object> driver = find(users, "userId", i(h, "driverId"));
            history.add(map("orderStatus", st.get("orderStatusTitle"), "orderSubStatus", sub == null ? "" : sub.get("orderStatusTitle"),
                    "deliveryDriverFname", driver == null ? "" : driver.get("firstname")));
        }
        return reply("success", map("orderedItems", items, "orderedOffers", o.get("offers"), "deliveryAddress", address,
                "getOrderStatusList", statusList, "orderStatusHistory", history));
    }

    private Map<String, Object> updateStatus(Map<String, String> p) {
        Map<String, Object> o = find(orders, "orderId", num(p.get("orderId")));
        if (o == null) return reply("error", "Order not found.");
        int statusId = num(p.get("orderstatusId")), subId = num(p.get("suborderstatusId")), driverId = num(p.get("deliverydriverId"));
        Map<String, Object> st = find(statuses, "orderStatusId", statusId);
        if (st == null) return reply("error", "Invalid order status.");
        if (subId != 0 && find(list(st, "subStatus"), "orderStatusId", subId) == null) return reply("error", "Invalid order sub status.");
        if (driverId != 0 && find(users, "userId", driverId) == null) return reply("error", "Invalid delivery driver.");
        o.put("statusId", statusId);
        o.put("subStatusId", subId);
        o.put("driverId", driverId);
        list(o, "history").add(map("statusId", statusId, "subStatusId", subId, "driverId", driverId));
        return reply("success", "Order " + orderNo(o) + " is now " + st.get("orderStatusTitle") + ".");
    }

    private String orderNo(Map<String, Object> o) {
        return s(restaurant(i(o, "restaurantId")), "orderPrefix") + o.get("orderId");
    }

    private static double itemTotal(Map<String, Object> it) {
        double unit = d(it, "price");
        for (Map<String, Object> op : list(it, "options")) unit += d(op, "price");
        return round(unit * i(it, "qty"));
    }

    private static double netTotal(Map<String, Object> o) {
        double total = d(o, "deliveryCharges") + d(o, "cardCharge") - d(o, "discount");
        for (Map<String, Object> it : list(o, "items")) total += itemTotal(it);
        return round(total);
    }

    // ---- chat ----

    /** Stores a non-empty text and replies with the session's messages after lastAddedDate. */
    private Map<String, Object> chatMessage(Map<String, String> p) {
        Map<String, Object> chat = session(p);
        if (chat == null) return reply("error", "Customer not found.");
        if (!p.getOrDefault("content", "").isEmpty() && i(chat, "isChatActive") == 1) {
            addMessage(chat, p, "");
        }
        int viewer = num(p.get("sender"));
        Instant after = Instant.EPOCH;
        try {
            after = Instant.from(ADDED_DATE.parse(p.getOrDefault("lastAddedDate", "")));
        } catch (RuntimeException e) {
            // empty or unknown: everything
        }
        List<Object> list = new ArrayList<>();
        String lastAdded = p.getOrDefault("lastAddedDate", "");
        for (Map<String, Object> m : messages(chat)) {
            if (((Instant) m.get("at")).isAfter(after)) {
                list.add(messageJson(chat, m, viewer));
                lastAdded = ADDED_DATE.format((Instant) m.get("at"));
            }
        }
        return reply("success", map("chatSessionId", String.valueOf(chat.get("chatSessionId")),
                "isChatActive", chat.get("isChatActive"), "isChatActiveMessage", chat.get("isChatActiveMessage"),
                "lastAddedDate", lastAdded, "isPaging", 0, "chatList", list));
    }

    /** userChat.ashx: stores the uploaded image as a chat message (the reply is not wrapped in "d"). */
    synchronized Map<String, Object> uploadChatImage(Map<String, String> p, String fileName, byte[] bytes) throws IOException {
        Map<String, Object> chat = session(p);
        if (chat == null) return reply("error", "Customer not found.");
        if (bytes == null) return reply("error", "No file received.");
        if (i(chat, "isChatActive") != 1) return reply("error", chat.get("isChatActiveMessage"));
        String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".jpg";
        String name = "chat-" + nextChatContentId + ext;
        Files.write(new File(filesDir, name).toPath(), bytes);
        Map<String, Object> m = addMessage(chat, p, FILES_URL + name);
        List<Object> list = new ArrayList<>();
        list.add(messageJson(chat, m, num(p.get("sender"))));
        return reply("success", map("chatSessionId", String.valueOf(chat.get("chatSessionId")), "chatList", list));
    }

    private Map<String, Object> chatUserList(Map<String, String> p) {
        int restaurantId = num(p.get("restaurantId"));
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> chat : chats) {
            if (i(chat, "restaurantId") == restaurantId && !messages(chat).isEmpty()) mine.add(chat);
        }
        mine.sort(Comparator.comparing((Map<String, Object> c) -> (Instant) messages(c).get(messages(c).size() - 1).get("at")).reversed());
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> chat : mine) {
            Map<String, Object> c = find(customers, "customerId", i(chat, "customerId"));
            rows.add(map("customerId", c.get("customerId"), "name", s(c, "firstname") + " " + s(c, "lastname"),
                    "locationId", chat.get("locationId"), "chatSessionId", String.valueOf(chat.get("chatSessionId"))));
        }
        return reply("success", map("chatUserList", rows));
    }

    /** The chat by chatSessionId, else the restaurant's chat with the receiver, else a new one. */
    private Map<String, Object> session(Map<String, String> p) {
        Map<String, Object> chat = find(chats, "chatSessionId", num(p.get("chatSessionId")));
        if (chat != null) return chat;
        int restaurantId = num(p.get("restaurantId")), customerId = num(p.get("receiver"));
        for (Map<String, Object> c : chats) {
            if (i(c, "restaurantId") == restaurantId && i(c, "customerId") == customerId) return c;
        }
        if (find(customers, "customerId", customerId) == null) return null;
        chat = map("chatSessionId", nextChatSessionId++, "restaurantId", restaurantId, "customerId", customerId,
                "locationId", p.getOrDefault("locationId", "1"), "isChatActive", 1, "isChatActiveMessage", "", "messages", new ArrayList<>());
        chats.add(chat);
        return chat;
    }

    private Map<String, Object> addMessage(Map<String, Object> chat, Map<String, String> p, String file) {
        List<Map<String, Object>> list = messages(chat);
        // millisecond times, as lastAddedDate carries them; each later than the one before
        Instant at = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        if (!list.isEmpty() && !at.isAfter((Instant) list.get(list.size() - 1).get("at"))) {
            at = ((Instant) list.get(list.size() - 1).get("at")).plusMillis(1);
        }
        Map<String, Object> m = map("chatContentId", nextChatContentId++, "from", (long) num(p.get("sender")), "at", at,
                "chatType", num(p.get("chatType")), "content", p.getOrDefault("content", ""),
                "file", file, "localLink", p.getOrDefault("localLink", ""));
        list.add(m);
        return m;
    }

    /** A message as the viewer (a staff user) gets it: customer messages are addressed to the viewer. */
    private Map<String, Object> messageJson(Map<String, Object> chat, Map<String, Object> m, int viewer) {
        Map<String, Object> customer = find(customers, "customerId", i(chat, "customerId"));
        boolean fromCustomer = "customer".equals(m.get("from"));
        Map<String, Object> staff = find(users, "userId", fromCustomer ? viewer : i(m, "from"));
        String staffName = staff == null ? "" : s(staff, "firstname");
        Instant at = (Instant) m.get("at");
        return map("chatContentId", m.get("chatContentId"), "chatSessionId", String.valueOf(chat.get("chatSessionId")),
                "chatType", m.getOrDefault("chatType", 0),
                "sender", fromCustomer ? customer.get("customerId") : m.get("from"),
                "receiver", fromCustomer ? viewer : customer.get("customerId"),
                "senderName", fromCustomer ? customer.get("firstname") : staffName,
                "receiverName", fromCustomer ? staffName : customer.get("firstname"),
                "content", m.getOrDefault("content", ""), "file", m.getOrDefault("file", ""),
                "localLink", m.getOrDefault("localLink", ""), "isUploading", "0", "isExists", 0,
                "createDate", CHAT_DATE.format(at), "createTime", CHAT_TIME.format(at), "lastAddedDate", ADDED_DATE.format(at));
    }

    // ---- loyalty ----

    private Map<String, Object> customerByQrCode(Map<String, String> p) {
        int restaurantId = num(p.get("restaurantId"));
        for (Map<String, Object> c : customers) {
            if (i(c, "restaurantId") == restaurantId && s(c, "qrCode").equalsIgnoreCase(p.getOrDefault("qrCode", "").trim())) {
                List<Object> list = new ArrayList<>();
                list.add(customerJson(c));
                return reply("1", map("customerDetail", list));
            }
        }
        return reply("0", "No customer found for this code.");
    }

    /** Adds or takes away stamps or reward points (field) and says so in "ukdate". */
    private Map<String, Object> loyalty(Map<String, String> p, String field, String amountKey, boolean redeem, String unit) {
        Map<String, Object> c = find(customers, "customerId", num(p.get("customerId")));
        if (c == null || i(c, "restaurantId") != num(p.get("restaurantId"))) return reply("0", "Customer not found.");
        int amount = num(p.get(amountKey));
        if (amount <= 0) return reply("0", "Please enter a valid number of " + unit + "s.");
        int balance = i(c, field);
        if (redeem && amount > balance) return reply("0", "Not enough " + unit + "s to redeem.");
        balance += redeem ? -amount : amount;
        c.put(field, balance);
        Map<String, Object> r = reply("1", map("customerDetails", customerJson(c)));
        r.put("ukdate", amount + " " + unit + (amount == 1 ? "" : "s") + (redeem ? " redeemed" : " added") + " for "
                + c.get("firstname") + " on " + LocalDateTime.now().format(UK_DATE) + ". Balance: " + balance + ".");
        return r;
    }

    private static Map<String, Object> customerJson(Map<String, Object> c) {
        return map("customerId", c.get("customerId"), "firstname", c.get("firstname"), "lastname", c.get("lastname"),
                "emailId", c.get("emailId"), "phone", c.get("phone"), "qrCode", c.get("qrCode"),
                "noOfStamp", c.get("noOfStamp"), "rewardPoints", c.get("rewardPoints"));
    }

    // ---- helpers ----

    /** A small PNG (no text, so no fonts are needed) for logos and seeded chat images. */
    private void seedImage(String name) throws IOException {
        File f = new File(filesDir, name);
        if (f.exists()) return;
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(20, 20, 56, 56);
        g.dispose();
        ImageIO.write(img, "png", f);
    }

    private Map<String, Object> restaurant(int id) {
        return find(restaurants, "restaurantId", id);
    }

    private Map<String, Object> status(int id) {
        return find(statuses, "orderStatusId", id);
    }

    private static Map<String, Object> reply(String status, Object result) {
        return map("status", status, "result", result);
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, int value) {
        for (Map<String, Object> m : list) {
            if (i(m, key) == value) return m;
        }
        return null;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.get(key);
    }

    private static List<Map<String, Object>> messages(Map<String, Object> chat) {
        return list(chat, "messages");
    }

    private static String s(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    private static int i(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).intValue() : num(v == null ? null : v.toString());
    }

    private static double d(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    /** A request value as an int ("12", "12.0", " 12 "); 0 when missing or not a number. */
    static int num(String v) {
        try {
            return new BigDecimal(v.trim()).intValue();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
