/*
 * StandInServer: a stand-in for the messaging server this client talks to.
 * It speaks only the subset of the wire format described in PROTOCOL.md (user info,
 * save own info, search, remove-me) and answers from its data file. It is not the real
 * server: no login, no presence, no messages; every reply is built from the data file
 * and the request.
 *
 * Run:  java stubs/StandInServer.java <port> [datafile]     (datafile defaults to stubs/users.txt)
 * Binds 127.0.0.1 only. The data file is read at start and rewritten after a save or a remove-me.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Serves the client's directory requests from an in-memory copy of the data file. main loads the
 * file, then gives each accepted socket its own thread running a Conn. Conn cuts frames that begin
 * with 0x2A and passes channel-2 bodies to snac, which sends family 21 subtype 2 to meta and
 * family 19 subtype 22 to removeMe. meta picks info, saveInfo or search by its subcode, and each
 * answers through reply with one or more framed records. All connections share the users map and
 * touch it only while holding its lock; saveInfo, and removeMe when it drops an entry, rewrite the
 * file under that lock. A connection's user number comes from its meta requests, so removeMe is
 * ignored until one has arrived.
 */
public class StandInServer {
    static final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    static Path dataFile;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/StandInServer.java <port> [datafile]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/users.txt");
        load();
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("listening on " + ss.getLocalPort());
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> new Conn(s).run()).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---- data file -------------------------------------------------------------------------

    static void load() throws IOException {
        Map<String, String> cur = null;
        for (String raw : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                cur = new LinkedHashMap<>();
                users.put(line.substring(1, line.length() - 1).trim(), cur);
            } else if (cur != null && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                cur.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
            }
        }
    }

    // Callers hold the users lock.
    static void save() {
        StringBuilder sb = new StringBuilder();
        sb.append("# Users for StandInServer (rewritten by it). One [number] section per user, then key=value.\n");
        sb.append("# interests=code:text;...  birthday=day.month.year  contacts=n,n  auth/webaware/online = 0|1\n");
        sb.append("# In values, \\n stands for a newline and \\\\ for a backslash.\n");
        for (Map.Entry<String, Map<String, String>> u : users.entrySet()) {
            sb.append("\n[").append(u.getKey()).append("]\n");
            for (Map.Entry<String, String> kv : u.getValue().entrySet())
                sb.append(kv.getKey()).append('=').append(escape(kv.getValue())).append('\n');
        }
        try {
            Files.write(dataFile, sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log("could not write " + dataFile + ": " + e);
        }
    }

    static String escape(String v) {
        return v.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n");
    }

    static String unescape(String v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(++i);
                sb.append(n == 'n' ? '\n' : n);
            } else sb.append(c);
        }
        return sb.toString();
    }

    static String get(Map<String, String> u, String k) {
        String v = u.get(k);
        return v == null ? "" : v;
    }

    static int num(Map<String, String> u, String k) {
        try { return Integer.parseInt(get(u, k).trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** interests=137:chess;134:films -> list of {code, text}, at most 4. */
    static List<String[]> interests(Map<String, String> u) {
        List<String[]> out = new ArrayList<>();
        for (String item : get(u, "interests").split(";")) {
            int c = item.indexOf(':');
            if (c > 0 && out.size() < 4) out.add(new String[] { item.substring(0, c).trim(), item.substring(c + 1) });
        }
        return out;
    }

    // ---- byte helpers ----------------------------------------------------------------------

    static class Malformed extends RuntimeException {
        Malformed(String m) { super(m); }
    }

    static class Reader {
        final byte[] b; int p;
        Reader(byte[] b) { this.b = b; }
        int remaining() { return b.length - p; }
        int u1() { need(1); return b[p++] & 0xFF; }
        int be2() { return (u1() << 8) | u1(); }
        long be4() { return ((long) be2() << 16) | be2(); }
        int le2() { return u1() | (u1() << 8); }
        long le4() { return le2() | ((long) le2() << 16); }
        byte[] bytes(int n) { need(n); byte[] r = Arrays.copyOfRange(b, p, p + n); p += n; return r; }
        void need(int n) { if (n < 0 || p + n > b.length) throw new Malformed("short data at " + p); }
    }

    static class Writer extends ByteArrayOutputStream {
        Writer b(int v) { write(v & 0xFF); return this; }
        Writer be2(int v) { return b(v >> 8).b(v); }
        Writer be4(long v) { return be2((int) (v >> 16)).be2((int) v); }
        Writer le2(int v) { return b(v).b(v >> 8); }
        Writer le4(long v) { return le2((int) v).le2((int) (v >> 16)); }
        Writer raw(byte[] d) { write(d, 0, d.length); return this; }
        Writer str(String s) { byte[] d = s.getBytes(StandardCharsets.UTF_8); return le2(d.length).raw(d); }
    }

    static String text(byte[] v) {
        String s = new String(v, StandardCharsets.UTF_8);
        while (s.endsWith("\0")) s = s.substring(0, s.length() - 1);
        return s;
    }

    // ---- one connection --------------------------------------------------------------------

    static class Conn {
        final Socket sock;
        OutputStream out;
        int seq = 1;
        long uin = -1; // the connection's user, learned from its meta requests

        Conn(Socket s) { sock = s; }

        void run() {
            try (Socket s = sock) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new BufferedOutputStream(s.getOutputStream());
                while (true) {
                    int start = in.read();
                    if (start < 0) return;
                    if (start != 0x2A) throw new Malformed("frame starts with " + start);
                    int channel = in.readUnsignedByte();
                    in.readUnsignedShort(); // client's seq
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    if (channel == 2) snac(new Reader(body));
                }
            } catch (Malformed e) {
                log("malformed frame (" + e.getMessage() + "), closing connection");
            } catch (IOException e) {
                // closed socket: end quietly
            }
        }

        void snac(Reader r) throws IOException {
            int family = r.be2(), subtype = r.be2(), flags = r.be2();
            long reqId = r.be4();
            if (flags == 0x8000) r.bytes(r.be2());
            if (family == 21 && subtype == 2) meta(r, reqId);
            else if (family == 19 && subtype == 22) removeMe(r);
            else log("ignored " + family + "/" + subtype);
        }

        void meta(Reader r, long reqId) throws IOException {
            if (r.be2() != 1) throw new Malformed("meta block without 00 01");
            r.be2();
            r.le2();
            uin = r.le4();
            int type = r.le2(), metaSeq = r.le2();
            if (type != 2000) { log("ignored meta type " + type + " from " + uin); return; }
            int sub = r.le2();
            if (sub == 1202) info(r, reqId, metaSeq);
            else if (sub == 3130) saveInfo(r, reqId, metaSeq);
            else if (sub == 1375) search(r, reqId, metaSeq);
            else log("ignored meta subcode " + sub + " from " + uin);
        }

        void reply(long reqId, int metaSeq, Writer data) throws IOException {
            byte[] d = data.toByteArray();
            Writer body = new Writer();
            body.be2(21).be2(3).be2(0).be4(reqId);
            body.be2(1).be2(10 + d.length).le2(8 + d.length).le4(uin).le2(2010).le2(metaSeq).raw(d);
            Writer flap = new Writer();
            flap.b(0x2A).b(2).be2(seq++).be2(body.size()).raw(body.toByteArray());
            flap.writeTo(out);
            out.flush();
        }

        void info(Reader r, long reqId, int metaSeq) throws IOException {
            long target = r.le4();
            Map<String, String> u;
            synchronized (users) {
                Map<String, String> found = users.get(Long.toString(target));
                u = found == null ? null : new LinkedHashMap<>(found);
            }
            if (u == null) {
                reply(reqId, metaSeq, new Writer().le2(250).b(0x32));
                log("info " + uin + " -> " + target + " (unknown, 1 reply)");
                return;
            }
            Writer w = new Writer().le2(200).b(10);
            for (String k : new String[] { "nick", "first", "last", "email", "city", "state", "phone", "fax", "address", "mobile" })
                w.str(get(u, k));
            if (target == uin)
                w.str("").le2(0).b(0).b(num(u, "auth") == 1 ? 0 : 1).b(num(u, "webaware") == 1 ? 1 : 0);
            reply(reqId, metaSeq, w);

            w = new Writer().le2(210).b(10);
            for (String k : new String[] { "workcity", "workstate", "workphone", "workfax", "workaddress", "workzip" })
                w.str(get(u, k));
            w.le2(0);
            for (String k : new String[] { "company", "department", "position" }) w.str(get(u, k));
            reply(reqId, metaSeq, w);

            int day = 0, month = 0, year = 0;
            String[] bd = get(u, "birthday").split("\\.");
            if (bd.length == 3) {
                try {
                    day = Integer.parseInt(bd[0].trim()); month = Integer.parseInt(bd[1].trim()); year = Integer.parseInt(bd[2].trim());
                } catch (NumberFormatException e) { day = month = year = 0; }
            }
            reply(reqId, metaSeq, new Writer().le2(220).b(10).le2(num(u, "age")).b(num(u, "gender"))
                    .str(get(u, "homepage")).le2(year).b(month).b(day));

            reply(reqId, metaSeq, new Writer().le2(230).b(10).str(get(u, "about")));

            List<String[]> ints = interests(u);
            w = new Writer().le2(240).b(10).b(ints.size());
            for (String[] i : ints) {
                int code;
                try { code = Integer.parseInt(i[0]); } catch (NumberFormatException e) { code = 0; }
                w.le2(code).str(i[1]);
            }
            reply(reqId, metaSeq, w);

            reply(reqId, metaSeq, new Writer().le2(250).b(10));
            log("info " + uin + " -> " + target + " (6 replies)");
        }

        void saveInfo(Reader r, long reqId, int metaSeq) throws IOException {
            Map<Integer, String> keys = Map.of(0x154, "nick", 0x140, "first", 0x14A, "last", 0x213, "homepage",
                    0x258, "about", 0x190, "city", 0x15E, "email");
            List<String> ints = new ArrayList<>();
            boolean sawInterest = false;
            synchronized (users) {
                Map<String, String> u = users.computeIfAbsent(Long.toString(uin), k -> new LinkedHashMap<>());
                while (r.remaining() > 0) {
                    int tag = r.le2();
                    byte[] v = r.bytes(r.le2());
                    if (keys.containsKey(tag)) {
                        u.put(keys.get(tag), text(v));
                    } else if (tag == 0x23A && v.length == 6) {
                        Reader b = new Reader(v);
                        int year = b.le2(), month = b.le2(), day = b.le2();
                        u.put("birthday", day + "." + month + "." + year);
                    } else if (tag == 0x17C && v.length == 1) {
                        u.put("gender", Integer.toString(v[0] & 0xFF));
                    } else if (tag >= 100 && tag <= 150) {
                        sawInterest = true;
                        String t = text(v).replace(";", ",");
                        if (!t.isEmpty() && ints.size() < 4) ints.add(tag + ":" + t);
                    }
                }
                if (sawInterest) u.put("interests", String.join(";", ints));
                save();
            }
            reply(reqId, metaSeq, new Writer().le2(3135).b(10));
            log("save " + uin);
        }

        void search(Reader r, long reqId, int metaSeq) throws IOException {
            long wantUin = -1;
            int ageMin = 0, ageMax = 0, gender = 0, onlineOnly = 0;
            Map<String, String> texts = new LinkedHashMap<>();
            Map<Integer, String> keys = Map.of(0x154, "nick", 0x140, "first", 0x14A, "last", 0x15E, "email",
                    0x190, "city", 0x226, "keywords");
            while (r.remaining() > 0) {
                int tag = r.le2();
                Reader v = new Reader(r.bytes(r.le2()));
                if (tag == 0x136 && v.remaining() == 4) wantUin = v.le4();
                else if (keys.containsKey(tag)) texts.put(keys.get(tag), text(v.b).toLowerCase(Locale.ROOT));
                else if (tag == 0x168 && v.remaining() == 4) { ageMin = v.le2(); ageMax = v.le2(); }
                else if (tag == 0x17C && v.remaining() == 1) gender = v.u1();
                else if (tag == 0x230 && v.remaining() == 1) onlineOnly = v.u1();
            }
            List<Map.Entry<String, Map<String, String>>> found = new ArrayList<>();
            synchronized (users) {
                for (Map.Entry<String, Map<String, String>> e : users.entrySet()) {
                    Map<String, String> u = e.getValue();
                    boolean ok = wantUin < 0 || e.getKey().equals(Long.toString(wantUin));
                    for (Map.Entry<String, String> t : texts.entrySet()) {
                        String hay;
                        if (t.getKey().equals("keywords")) {
                            StringBuilder sb = new StringBuilder(get(u, "about"));
                            for (String[] i : interests(u)) sb.append('\n').append(i[1]);
                            hay = sb.toString();
                        } else hay = get(u, t.getKey());
                        ok &= hay.toLowerCase(Locale.ROOT).contains(t.getValue());
                    }
                    int age = num(u, "age");
                    if (ageMin != 0 || ageMax != 0) ok &= age >= ageMin && (ageMax == 0 || age <= ageMax);
                    if (gender != 0) ok &= num(u, "gender") == gender;
                    if (onlineOnly == 1) ok &= num(u, "online") == 1;
                    if (ok) found.add(new AbstractMap.SimpleEntry<>(e.getKey(), new LinkedHashMap<>(u)));
                }
            }
            if (found.isEmpty()) {
                reply(reqId, metaSeq, new Writer().le2(430).b(0x32));
            }
            for (int i = 0; i < found.size(); i++) {
                boolean last = i == found.size() - 1;
                Map<String, String> u = found.get(i).getValue();
                Writer rec = new Writer().le4(Long.parseLong(found.get(i).getKey()));
                for (String k : new String[] { "nick", "first", "last", "email" }) rec.str(get(u, k));
                rec.b(num(u, "auth") == 1 ? 1 : 0).le2(num(u, "online") == 1 ? 1 : 0).b(num(u, "gender")).le2(num(u, "age"));
                Writer w = new Writer().le2(last ? 430 : 420).b(10).le2(rec.size()).raw(rec.toByteArray());
                if (last) w.le4(0);
                reply(reqId, metaSeq, w);
            }
            log("search from " + uin + ": " + found.size() + " found");
        }

        void removeMe(Reader r) {
            String target = new String(r.bytes(r.u1()), StandardCharsets.US_ASCII);
            if (uin < 0) {
                log("remove-me from " + target + "'s list ignored: this connection's user is not known yet");
                return;
            }
            String me = Long.toString(uin);
            boolean removed = false;
            synchronized (users) {
                Map<String, String> u = users.get(target);
                if (u != null) {
                    List<String> list = new ArrayList<>();
                    for (String c : get(u, "contacts").split(","))
                        if (!c.trim().isEmpty()) list.add(c.trim());
                    removed = list.remove(me);
                    if (removed) u.put("contacts", String.join(",", list));
                }
                if (removed) save();
            }
            log("remove-me " + me + " from " + target + "'s list" + (removed ? "" : " (was not on it)"));
        }
    }
}
