/*
 * Stand-in for the device's SIP engine, the separate program that the app's CommSIPPrs drives on
 * TCP DaemonTask.SERVER_PORT_SIP_CMD (12401). It is no SIP stack: it only relays calls between
 * the clients connected to it, each known by the address it gives in Parameter_Setting (lip).
 * The text is SIPCmd's "tag=value" lines, and an empty line ends a command. Each request gets
 * its response (op + 1000, same seq); a Call_Making to a client's address becomes that client's
 * Incoming_Call_Event, and ringing, answer, reject, disconnect, modify, transfer and messages
 * become the other side's events (9003 media, 9004 call state, 9005 message, 9007 transfer,
 * 9008 modify request). Start it with start(port) or main([port]); stop() ends it.
 */
package tw.drasazo.sipengine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipEngine {
    public static final int DEFAULT_PORT = 12401;
    static final int LINE_NUM = 10;

    final ServerSocket server;
    final List<Client> clients = new ArrayList<Client>();
    final List<Leg> legs = new ArrayList<Leg>();

    /** One program connected to the engine. */
    class Client implements Runnable {
        final Socket s;
        String ip, user, ua;

        Client(Socket s) {
            this.s = s;
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                Map<String, String> m = new HashMap<String, String>();
                String line;
                while ((line = in.readLine()) != null) {
                    int e = line.indexOf('=');
                    if (e > 0) {
                        if (!m.containsKey(line.substring(0, e)))
                            m.put(line.substring(0, e), line.substring(e + 1));
                    } else if (line.isEmpty() && !m.isEmpty()) {
                        request(this, m);
                        m = new HashMap<String, String>();
                    }
                }
            } catch (IOException e) {
                // the client went away
            }
            drop(this);
        }

        String from() {
            return "\"" + user + "\" <sip:" + user + "@" + ip + ">";
        }
    }

    /** One side of a call: a client's line, its last media offer and the other side. */
    static class Leg {
        final Client c;
        final int lid;
        String mip, apf, vpf;
        Leg peer;

        Leg(Client c, int lid) {
            this.c = c;
            this.lid = lid;
        }

        void media(Map<String, String> m) {
            if (m.get("mip") != null) {
                mip = m.get("mip");
                apf = m.get("apf");
                vpf = m.get("vpf");
            }
        }
    }

    SipEngine(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Client c = new Client(server.accept());
                        synchronized (SipEngine.this) {
                            clients.add(c);
                        }
                        new Thread(c, "SipEngine-client").start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        }, "SipEngine").start();
    }

    public static SipEngine start(int port) throws IOException {
        return new SipEngine(port);
    }

    public synchronized void stop() {
        try {
            server.close();
            for (Client c : clients)
                c.s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    synchronized void request(Client c, Map<String, String> m) {
        int op = num(m.get("op"));
        int lid = num(m.get("lid"));
        if (op == 1003)
            lid = num(m.get("to").substring(0, m.get("to").indexOf(',')));
        send(c, "op", "" + (op + 1000), "seq", m.get("seq"), "lid", (lid < 0) ? null : "" + lid, "rc", "200");
        Leg leg = find(c, lid);
        Leg peer = (leg == null) ? null : leg.peer;
        switch (op) {
            case 1000: // Parameter_Setting; an address belongs to the last client that gives it
                for (Client o : clients) {
                    if (o.ip != null && o.ip.equals(m.get("lip")))
                        o.ip = null;
                }
                c.ip = m.get("lip");
                c.user = m.get("usr");
                c.ua = m.get("ua");
                break;
            case 1001: // Register_to_SIP_Proxy
                send(c, "op", "9001", "code", "200");
                break;
            case 1003: // Call_Making
                leg = new Leg(c, lid);
                leg.media(m);
                legs.add(leg);
                invite(leg, ip(m.get("to")));
                break;
            case 1004: // Incoming_Call_Answer
                if (peer != null) {
                    leg.media(m);
                    media(peer, leg);
                    state(peer, 2, 200);
                    media(leg, peer);
                    state(leg, 2, 200);
                }
                break;
            case 1005: // Incoming_Call_Reject_Forward
                if (leg != null) {
                    int rc = num(m.get("rc"));
                    close(leg, rc);
                    if (peer != null) {
                        if (rc == 302 && m.get("mto") != null)
                            invite(peer, ip(m.get("mto")));
                        else
                            close(peer, rc);
                    }
                }
                break;
            case 1006: // Incoming_Call_Ringing
                if (peer != null) {
                    leg.media(m);
                    state(peer, 1, 180);
                    if (m.get("mip") != null)
                        media(peer, leg);
                }
                break;
            case 1007: // Call_Modify
                if (peer != null) {
                    leg.media(m);
                    send(peer.c, "op", "9008", "lid", "" + peer.lid, "mip", leg.mip, "apf", leg.apf, "vpf", leg.vpf);
                }
                break;
            case 1011: // Call_Modify_Confirm
                if (peer != null) {
                    leg.media(m);
                    media(peer, leg);
                    media(leg, peer);
                }
                break;
            case 1008: // Call_Transfer: the peer is called to the target instead
                String to = ip(m.get("rto"));
                boolean ok = (peer != null) && (byIp(to) != null);
                send(c, "op", "9007", "lid", "" + lid, "state", ok ? "1" : "2");
                if (ok) {
                    leg.peer = null;
                    invite(peer, to);
                }
                break;
            case 1009: // Send_SIP_Message
                Client t = byIp(ip(m.get("to")));
                if (t != null)
                    send(t, "op", "9005", "from", c.from(), "msg", m.get("msg"));
                send(c, "op", "9006", "code", (t != null) ? "200" : "404");
                break;
            case 1010: // Call_Disconnect
                if (peer != null)
                    close(peer, 200);
                if (leg != null)
                    legs.remove(leg);
                send(c, "op", "9004", "lid", "" + lid, "state", "3", "cause", "200");
                break;
        }
    }

    /** The target client gets from's call on a free line of its own. */
    void invite(Leg from, String ip) {
        Client t = byIp(ip);
        int lid = -1;
        for (int i = 0; (t != null) && (lid < 0) && (i < LINE_NUM); i++) {
            if (find(t, i) == null)
                lid = i;
        }
        if (lid < 0) {
            close(from, (t == null) ? 404 : 486);
            return;
        }
        Leg to = new Leg(t, lid);
        legs.add(to);
        from.peer = to;
        to.peer = from;
        send(t, "op", "9002", "lid", "" + lid, "ua", from.c.ua, "from", from.c.from(),
                "mip", from.mip, "apf", from.apf, "vpf", from.vpf);
    }

    /**
     * The peer's media, as "state,remote port,local port,codec,payload type". The link reads the
     * peer's user agent from the call state before, so an answer must follow a ringing.
     */
    void media(Leg to, Leg of) {
        send(to.c, "op", "9003", "lid", "" + to.lid, "mip", of.mip,
                "apf", profile(of.apf, to.apf), "vpf", profile(of.vpf, to.vpf));
    }

    static String profile(String of, String to) {
        String[] a = (of == null) ? new String[]{"inactive", "0"} : of.split(",");
        String[] b = (to == null) ? new String[]{"inactive", "0"} : to.split(",");
        return a[0] + "," + a[1] + "," + b[1] + ",0,0";
    }

    void state(Leg leg, int state, int cause) {
        Leg p = leg.peer;
        send(leg.c, "op", "9004", "lid", "" + leg.lid, "state", "" + state, "cause", "" + cause,
                "ua", (p == null) ? null : p.c.ua);
    }

    void close(Leg leg, int cause) {
        legs.remove(leg);
        state(leg, 3, cause);
        leg.peer = null;
    }

    synchronized void drop(Client c) {
        clients.remove(c);
        for (Leg leg : new ArrayList<Leg>(legs)) {
            if (leg.c == c) {
                legs.remove(leg);
                if (leg.peer != null)
                    close(leg.peer, 200);
            }
        }
    }

    Leg find(Client c, int lid) {
        for (Leg leg : legs) {
            if (leg.c == c && leg.lid == lid)
                return leg;
        }
        return null;
    }

    Client byIp(String ip) {
        for (Client c : clients) {
            if (c.ip != null && c.ip.equals(ip))
                return c;
        }
        return null;
    }

    /** The address of "<sip:user@ip>", also after "line," in a Call_Making's to. */
    static String ip(String url) {
        int e = url.indexOf('>');
        return url.substring(url.indexOf('@') + 1, (e < 0) ? url.length() : e);
    }

    static int num(String v) {
        try {
            return Integer.parseInt(v);
        } catch (Exception e) {
            return -1;
        }
    }

    static void send(Client c, String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null)
                b.append(kv[i]).append('=').append(kv[i + 1]).append('\n');
        }
        b.append('\n');
        try {
            c.s.getOutputStream().write(b.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            // the client went away; its reader drops it
        }
    }
}
