// The stand-in for the bank-branch download server that BeBankHelper calls (it can't be had here): a small HTTP
// server on 127.0.0.1 (a free port), started when a world with a "bebankserver" section loads; it serves the bank
// branches of the world then in use:
//   "bebankserver": [{"cnapNo": "102100099996", "subBankName": "...", "bankName": "...", "province": "北京市",
//                     "city": "北京市", "isOverTime": "0", "endLifeCycle": "2030-12-31", "updated": "2020-01-01"}]
// GET /eb_cloud_cnaps/download             the old interface: a GBK text file, a header of quoted names, then a
//                                          tab-separated line per branch: union number, bank, province, city,
//                                          updated, branch name, out of date
// GET /eb_cloud_cnaps/api/branches?since=yyyyMMdd&pageNo=N
//                                          the new interface: {"data": [branch, ...]} on one UTF-8 line, the
//                                          branches updated on or after since, PAGE_SIZE a page
// An entry with "count": N stands for N branches, numbered on from its cnapNo (the name gets the same number on);
// the new interface can't serve a page that holds an entry {"fails": true}: it answers with no body.
// Other paths answer 404 with an empty body. Where the world's "params" (or a "param" command) write
// "127.0.0.1:PORT", the server's port is put in.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BeBankServer {
    public static final String SECTION = "bebankserver";
    static final int PAGE_SIZE = 10000;
    private static final String[] OLD_COLUMNS = {"cnapNo", "bankName", "province", "city", "updated", "subBankName", "isOverTime"};
    private static HttpServer server;

    private BeBankServer() {
    }

    /** Starts the server (once a JVM) and points the world's params at it. */
    static synchronized void serve(World world) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", BeBankServer::handle);
            server.setExecutor(null);
            Thread t = new Thread(server::start);
            t.setDaemon(true);
            t.start();
        }
        JSONObject params = world.section("params");
        params.replaceAll((k, v) -> v instanceof String ? resolve((String) v) : v);
    }

    /** The text with this server's port where it says "127.0.0.1:PORT". */
    static String resolve(String text) {
        return server == null ? text : text.replace("127.0.0.1:PORT", "127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        List<Object> branches = branches(Host.get().world().list(SECTION));
        byte[] body;
        if (path.equals("/eb_cloud_cnaps/download")) {
            body = oldFile(branches).getBytes(Charset.forName("GBK"));
        } else if (path.equals("/eb_cloud_cnaps/api/branches")) {
            body = page(branches, query(x.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else {
            body = new byte[0];
        }
        x.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return q;
    }

    private static List<Object> branches(JSONArray section) {
        List<Object> all = new ArrayList<>();
        for (Object o : section) {
            JSONObject b = (JSONObject) o;
            if (!b.containsKey("count")) {
                all.add(b);
            }
            for (int i = 0; i < b.getIntValue("count"); i++) {
                JSONObject one = new JSONObject(new HashMap<>(b));
                one.put("cnapNo", String.valueOf(Long.parseLong(b.getString("cnapNo")) + i));
                one.put("subBankName", b.getString("subBankName") + i);
                all.add(one);
            }
        }
        return all;
    }

    private static String oldFile(List<Object> branches) {
        StringBuilder s = new StringBuilder("\"联行号\"\t\"银行类别\"\t\"省份\"\t\"城市\"\t\"更新日期\"\t\"行名\"\t\"过期\"\r\n");
        for (Object o : branches) {
            List<String> line = new ArrayList<>();
            for (String c : OLD_COLUMNS) {
                line.add(((JSONObject) o).getString(c) == null ? "" : ((JSONObject) o).getString(c));
            }
            s.append(String.join("\t", line)).append("\r\n");
        }
        return s.toString();
    }

    private static String page(List<Object> branches, Map<String, String> q) {
        String since = q.getOrDefault("since", "19700101");
        int pageNo = Integer.parseInt(q.getOrDefault("pageNo", "1"));
        List<Object> changed = new ArrayList<>();
        for (Object o : branches) {
            String updated = ((JSONObject) o).getString("updated");
            if (updated == null || updated.replace("-", "").compareTo(since) >= 0) {
                changed.add(o);
            }
        }
        int from = Math.min(changed.size(), (pageNo - 1) * PAGE_SIZE);
        List<Object> data = changed.subList(from, Math.min(changed.size(), from + PAGE_SIZE));
        if (data.stream().anyMatch(o -> ((JSONObject) o).getBooleanValue("fails"))) {
            return "";
        }
        JSONObject page = new JSONObject();
        page.put("data", data);
        return JSON.toJSONString(page);
    }
}
