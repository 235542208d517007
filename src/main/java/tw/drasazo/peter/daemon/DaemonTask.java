/*
 * Runs one network job per instance: an HTTP file download, a TCP server, a TCP or raw-bytes
 * client, a one-shot UDP receive, or a single UDP send. Results reach an Android Handler as
 * Messages whose what is msgId and whose obj is a DaemonData. All constructors but the HTTP one
 * post their setup to main_handler, so sockets are created on that handler's thread, while each
 * SockInfo starts its own thread that reads, posts data and status, and finally posts STOP.
 * Outgoing writes also run on the handler thread through WriteData. The single outgoing connection
 * lives in infoClient; server-accepted and UDP listener connections live in sockList, locked on
 * itself, from which each connection removes itself when its reader ends.
 */
package tw.drasazo.peter.daemon;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

public class DaemonTask {
    public enum DataMode {BYTES,TCP,UDP,HTTP_FILE}
    public static final int SERVER_PORT_SIP = 1212;
    public static final int SERVER_PORT_SIP_CMD = 12401;
    public static final int SERVER_PORT_DAEMON = 12400;
    public static final int UDP_BROADCAST_DEVICE_LISTEN_PORT = 57600;
    public static final int TCP_DEVICE_LISTEN_PORT = 53504;
    public static final int TCP_CMS_LISTEN_PORT = 53760;
    public static final int UDP_CMS_LISTEN_PORT = 57856;

    Handler main_handler;
    /**
     * Connections from the TCP server or the UDP listener; guarded by synchronizing on the list
     * itself, filled by the accept thread or the handler thread and emptied entry by entry as each
     * reader thread calls removeConn.
     */
    ArrayList<SockInfo> sockList = new ArrayList<SockInfo>();
    /**
     * Written by the accept thread and read by close() on another thread, hence volatile; stays
     * null until the bind in initTcpServer succeeds.
     */
    volatile ServerSocket serverDaemon = null;
    volatile boolean closed = false;
    public String hostIp = null;
    /**
     * Every constructor except the HTTP one replaces this default.
     */
    public int hostPort = 1000;
    /**
     * Becomes Message.what on every message posted to main_handler, so the handler can tell tasks
     * apart.
     */
    int msgId = 0;
    DataMode dataMode = DataMode.BYTES;
    String hostData = null;
    /**
     * The one outgoing connection; while null, writeData(ip, data) falls back to the entries in
     * sockList.
     */
    SockInfo infoClient = null;
    /**
     * Starts the download at once on a new thread, without going through main_handler; the
     * finished File is posted as the message data.
     */
    public DaemonTask(Handler hd, int msgId, String ip, File file,String path) {
        dataMode =DataMode.HTTP_FILE;
        this.main_handler = hd;
        this.msgId=msgId;
        hostIp=ip;
        infoClient = new SockInfo(ip,file,path);
    }

    /**
     * Server-side setup: UDP adds a listener that binds port and waits for one datagram; TCP
     * starts the accept thread. Other modes only set fields.
     */
    public DaemonTask(DataMode dm, Handler hd, int msgId, int port) {
        this.main_handler = hd;
        this.msgId = msgId;
        dataMode = dm;
        hostPort = port;
        // Setup runs later on main_handler's thread, so the listener or server does not exist yet
        // when the constructor returns.
        this.main_handler.post(new Runnable(){
            @Override
            public void run() {
                switch(dataMode){

                    case UDP: {

                        synchronized (sockList) {
                            sockList.add(new SockInfo(dataMode,hostPort));
                        }
                        break;
                    }
                    case TCP:
                        initTcpServer();
                        break;
                }
            }
        });
    }
    /**
     * Client setup for TCP or BYTES. The connection is opened on main_handler's thread, and until
     * that posted runnable has run, infoClient is null and writeData(Object) drops its data.
     */
    public DaemonTask(DataMode dm,Handler hd,int msgId,String ip,int port){
        this.main_handler = hd;
        this.msgId=msgId;
        dataMode = dm;
        hostIp = ip;
        hostPort = port;
        this.main_handler.post(new Runnable(){
            @Override
            public void run() {
                switch(dataMode){
                    case TCP:
                        infoClient=new SockInfo(dataMode,hostIp,hostPort);
                        break;
                    case BYTES:
                        infoClient=new SockInfo(dataMode,hostIp,hostPort);
                        break;
                }
            }
        });
    }
    /**
     * Like the client constructor, but data is either sent at once as one UDP datagram or, for
     * TCP, written once the connection's reader thread has started. For UDP, data must be non-null
     * because getBytes is called on it.
     */
    public DaemonTask(DataMode dm,Handler hd,int msgId,String ip,int port,String data){
        this.main_handler = hd;
        this.msgId=msgId;
        dataMode = dm;
        hostIp = ip;
        hostPort = port;
        hostData= data;
        Log.d("DaemonTask","DataMode:"+dm+",ip:"+ip+",port:"+port+"data:"+data);
        this.main_handler.post(new Runnable(){
            @Override
            public void run() {
                switch(dataMode){
                    case TCP:
                        infoClient=new SockInfo(dataMode,hostIp,hostPort);
                        break;
                    case BYTES:
                        infoClient=new SockInfo(dataMode,hostIp,hostPort);
                        break;
                    case UDP:

                        // udpSend reports SEND_FINISH or CONNECT_ERROR under hostIp.
                        udpSend(hostIp,hostPort,hostData.getBytes());
                        break;
                    case HTTP_FILE:
                        infoClient = new SockInfo(dataMode,hostIp,hostPort);
                        break;
                }
            }
        });
    }
    public void writeData(Object data){
        if(infoClient!=null)
            infoClient.writeData(data);
    }
    /**
     * Sends to every listed connection whose peer address equals ip, so two server connections
     * from one host both get the data; ip must be non-null because equals is called on it. When an
     * outgoing connection exists, ip is ignored.
     */
    public void writeData(String ip,Object data){
        if(infoClient==null){
            synchronized (sockList) {
                Iterator<SockInfo> it = sockList.iterator();
                while(it.hasNext()) {
                    SockInfo info = it.next();
                    if (ip.equals(info.host_ip))
                        info.writeData(data);
                }
            }
            return;
        }
        writeData(data);
    }
    /**
     * Only requests shutdown: each SockInfo.close posts its work to main_handler, so sockets close
     * after this returns. Holding the sockList lock through the loop works because info.close only
     * posts; reader threads calling removeConn wait for the lock.
     */
    public void close(){
        closed = true;
        try {
            if(serverDaemon!=null)
                serverDaemon.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(infoClient!=null)
            infoClient.close();
        synchronized (sockList) {
            Iterator<SockInfo> it = sockList.iterator();
            while(it.hasNext()) {
                SockInfo info = it.next();
                info.close();
            }
        }
    }
    /**
     * Message.obtain sets the target handler and what = msgId; the handler receives a DaemonData
     * carrying this task, the peer address and the payload.
     */
    void sendData(String ip,Object data){
        Message m= Message.obtain(main_handler,msgId);
        m.obj = new DaemonData(this,ip,data);
        main_handler.sendMessage(m);
    }
    void sendData(String ip, DaemonData.DaemonStatus ds){
        Message m= Message.obtain(main_handler,msgId);
        m.obj = new DaemonData(this,ip,ds);
        main_handler.sendMessage(m);
    }
    /**
     * Status without a peer address, used by WriteData after a TCP send.
     */
    void sendData(DaemonData.DaemonStatus ds){
        Message m= Message.obtain(main_handler,msgId);
        m.obj = new DaemonData(this,ds);
        main_handler.sendMessage(m);
    }
    /**
     * Blocks in accept on its own thread, and each accepted socket gets a SockInfo with its own
     * reader thread. The loop ends only through an IOException, caused either by close() closing
     * serverDaemon or by a failed bind before TCP_SERVER_START is posted.
     */
    void  initTcpServer(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("Daemon", "Server Start!");
                    Socket s;
                    serverDaemon = new ServerSocket(hostPort);
                    // A close() that came before the bind found no socket to close.
                    if (closed)
                        serverDaemon.close();
                    sendData(null, DaemonData.DaemonStatus.TCP_SERVER_START);

                    while (true) {
                        s = serverDaemon.accept();
                        synchronized (sockList) {
                            sockList.add(new SockInfo(dataMode, s));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d("Daemon", "Server Stop!");
            }
        }).start();
    }
    /**
     * Opens a new socket per call. A socket creation failure posts CONNECT_ERROR; a lookup or send
     * failure posts nothing. Status goes out under hostIp, not the ip argument.
     */
    void udpSend(String ip,int port,byte[] data){
        DatagramSocket sckUdpOut = null;
        DatagramPacket dp_tx;
        try {
            sckUdpOut =new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
            sendData(hostIp, DaemonData.DaemonStatus.CONNECT_ERROR);
            return;
        }
        try {
            InetAddress serverAddr =InetAddress.getByName(ip);
            dp_tx = new DatagramPacket(data, data.length, serverAddr, port);

            // Only this exact limited-broadcast string turns on SO_BROADCAST; any other address is
            // sent without it.
            if(ip.compareTo("255.255.255.255")==0)
                sckUdpOut.setBroadcast(true);
            sckUdpOut.send(dp_tx);
        } catch (IOException e) {
            e.printStackTrace();
            sckUdpOut.close();
            return;
        }
        sckUdpOut.close();
        sendData(hostIp, DaemonData.DaemonStatus.SEND_FINISH);
        return;
    }
    /**
     * One connection in one of four forms chosen by the constructor: TCP stream, raw TCP bytes,
     * one-shot UDP listener or HTTP download. Each form runs a thread that posts what it receives
     * and finally posts STOP.
     */
    class SockInfo{
        Socket sckTcp = null;
        DataInputStream sckTcpIn = null;
        DataOutputStream sckTcpOut =null;
        boolean ready = false;
        /**
         * Set by close(); only the BYTES polling loop checks it.
         */
        boolean loopCancel = false;
        /**
         * Lock the BYTES reader waits on between polls; close() notifies it to cut the 200 ms wait
         * short.
         */
        Object objDelay = new Object();
        String host_ip = null;
        DataMode dataMode = DataMode.BYTES;
        DatagramSocket sckUdpIn = null;
        int host_port;
        File file;
        String httpPath;
        /**
         * Outgoing connection. TCP connects to the outer hostIp and hostPort, which the callers
         * set to the same values as ip and port, with a 500 ms connect timeout on the calling
         * thread.
         */
        SockInfo(DataMode dm,String ip,int port){
            dataMode=dm;
            host_ip = ip;
            host_port = port;
            switch(dm){
                case TCP:
                    try {

                        Socket socket = new Socket();
                        SocketAddress remoteaddr = new InetSocketAddress(hostIp, hostPort);
                        socket.connect(remoteaddr, 500);
                        createTcpMode(socket);
                        // break leaves the switch on success; any exception falls through to the
                        // CONNECT_ERROR report below.
                        break;
                    } catch (UnknownHostException e) {

                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sendData(hostIp, DaemonData.DaemonStatus.CONNECT_ERROR);
                    return;
                case BYTES:
                    createTcpBytesMode(ip,port);
                    break;
            }
        }
        /**
         * UDP listener on port; host_ip stays null until a datagram arrives, so writeData(ip,
         * data) cannot match it before then.
         */
        SockInfo(DataMode dm, int port){
            dataMode=dm;

            host_port = port;
            createUdpMode();
        }
        SockInfo(DataMode dm,Socket s){
            dataMode=dm;
            createTcpMode(s);
        }
        SockInfo(String ip, File file, String path){
            dataMode =DataMode.HTTP_FILE;
            this.host_ip=ip;
            this.host_port =0;
            httpPath = path;
            this.file = file;
            new Thread(new Runnable(){
                @Override
                public void run() {
                    URL url = null;
                    HttpURLConnection urlConn = null;
                    OutputStream out = null;
                    InputStream input = null;
                    int byteread = 0;
                    byte[] buffer = new byte[1024*8];
                    int bytetotal = 0;
                    long bytesum = 0;
                    boolean bfinish = false;
                    try{
                        url = new URL("http://"+host_ip+httpPath);
                        urlConn = (HttpURLConnection)url.openConnection();
                        urlConn.setRequestMethod("GET");

                        urlConn.setDoOutput(false);

                        // Connecting and each read give up after 3 seconds, which ends in
                        // CONNECT_ERROR.
                        urlConn.setConnectTimeout(3 * 1000);
                        urlConn.setReadTimeout(3 * 1000);

                        urlConn.setRequestProperty("Connection", "Keep-Alive");
                        urlConn.setRequestProperty("Charset", "UTF-8");

                        // The body is saved as it comes, so it is asked for uncompressed.
                        urlConn.setRequestProperty("Accept-Encoding", "identity");
                        urlConn.connect();
                        // Is -1 when the server sends no length; it is only logged, never compared
                        // with bytesum.
                        bytetotal = urlConn.getContentLength(); //獲到檔案的大小
                        input = urlConn.getInputStream();
                        if(file.exists())
                            file.delete();
                        out = new FileOutputStream(file);
                        Log.d("Daemon","Start http:"+host_ip+",path::"+httpPath);
                        // Copies in chunks of up to 8 KB until end of stream; a read timeout
                        // throws and leaves the partial file on disk.
                        while((byteread = input.read(buffer)) != -1){
                            out.write(buffer, 0, byteread);
                            bytesum += byteread;
                        }
                        out.flush();
                        Log.d("Daemon","httpsize:"+bytetotal+","+":"+bytesum);
                        bfinish = true;
                    }
                    catch(MalformedURLException e){
                        e.printStackTrace();
                        sendData(hostIp, DaemonData.DaemonStatus.CONNECT_ERROR);
                    }
                    catch(IOException e){
                        e.printStackTrace();
                        sendData(hostIp, DaemonData.DaemonStatus.CONNECT_ERROR);
                    }
                    finally{
                        if(out!=null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if(input !=null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if(urlConn!=null)
                            urlConn.disconnect();
                    }
                    // The File is posted only after a complete copy; STOP follows in every case,
                    // after CONNECT_ERROR on failure. close() here only sets loopCancel, since
                    // HTTP_FILE has no case there.
                    if (bfinish)
                        sendData(host_ip, file);
                    close();
                    sendData(host_ip, DaemonData.DaemonStatus.STOP);
                    Log.d("Daemon","Stop:"+host_ip+",port:"+host_port);

                }
            }).start();


        }
        /**
         * Raw byte connection with no connect timeout, opened on main_handler's thread when
         * reached from the posted setup; it uses the outer hostIp and hostPort.
         */
        void createTcpBytesMode(String ip, int port){
            try {
                sckTcp = new Socket(hostIp, hostPort);
                sckTcp.setSoTimeout(1000);
                sckTcp.setKeepAlive(true);
            } catch (UnknownHostException e) {

                e.printStackTrace();
                sendData(hostIp, DaemonData.DaemonStatus.CONNECT_ERROR);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                sendData(hostIp, DaemonData.DaemonStatus.CONNECT_ERROR);
                return;
            }
            Log.d("Daemon","connect to Host ip:"+host_ip+",port:"+host_port);
            new Thread(new Runnable(){
                @Override
                public void run() {
                    int totalAvaliable=0;
                    Log.d("Daemon","Start:"+host_ip+",port:"+host_port);
                    try {
                        sckTcpIn =
                                new DataInputStream(new BufferedInputStream(
                                        sckTcp.getInputStream()));
                        sckTcpOut= new DataOutputStream(new BufferedOutputStream(
                                sckTcp.getOutputStream()));
                        sendData(host_ip, DaemonData.DaemonStatus.START);
                        // Polls every 200 ms instead of blocking in read: each pass drains what is
                        // buffered, so 300 bytes that arrived together are posted as one 300-byte
                        // array, and bursts may be split or joined.
                        while(!loopCancel){
                            synchronized(objDelay) {
                                try {
                                    objDelay.wait(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            while((totalAvaliable = sckTcpIn.available())>0){
                                byte[] bytes = new byte[totalAvaliable];
                                sckTcpIn.readFully(bytes);
                                sendData(host_ip, bytes);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reached after close() sets loopCancel or closes the socket under a read;
                    // calling close() again is tolerated because closeTcpSocket checks for null.
                    close();
                    removeConn();
                    sendData(host_ip, DaemonData.DaemonStatus.STOP);
                    Log.d("Daemon","Stop:"+host_ip+",port:"+host_port);
                }
            }).start();

        }
        /**
         * Stream connection used both for a client socket and for a server-accepted one; host_ip
         * and host_port come from the socket's peer.
         */
        void createTcpMode(Socket socket){
            sckTcp = socket;
            host_ip = sckTcp.getInetAddress().getHostAddress();
            host_port = sckTcp.getPort();
            Log.d("Daemon","connect to Host ip(b):"+host_ip+",port:"+host_port);
            new Thread(new Runnable(){
                @Override
                public void run() {
                    Log.d("Daemon","Start:"+host_ip+",port:"+host_port);
                    byte[] buf = new byte[8192];
                    int len;
                    try {
                        sckTcpIn =
                                new DataInputStream(new BufferedInputStream(
                                        sckTcp.getInputStream()));
                        sckTcpOut= new DataOutputStream(new BufferedOutputStream(
                                sckTcp.getOutputStream()));
                        // With a 3 s read timeout, a peer that stays silent for 3 s ends the
                        // connection with TIMEOUT, then STOP.
                        sckTcp.setSoTimeout(3000);
                        sckTcp.setKeepAlive(true);
                        sendData(host_ip, DaemonData.DaemonStatus.START);
                        // Resolves to SockInfo.writeData, so the initial data is queued on
                        // main_handler after the streams exist; for server-accepted sockets
                        // hostData is null.
                        if(hostData!=null)
                            writeData(hostData);
                        // Each read posts its bytes decoded with the platform default charset, so
                        // message boundaries are not kept; end of stream (-1) ends the loop.
                        while ((len = sckTcpIn.read(buf)) > 0) {
                            sendData(host_ip, new String(buf,0,len));
                        }
                    } catch(SocketTimeoutException e){
                        e.printStackTrace();
                        sendData(host_ip, DaemonData.DaemonStatus.TIMEOUT);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    close();
                    removeConn();
                    sendData(host_ip, DaemonData.DaemonStatus.STOP);
                    Log.d("Daemon","Stop:"+host_ip+",port:"+host_port);
                }
            }).start();

        }
        /**
         * Receives a single datagram and then shuts the listener down, so each listener handles
         * one message.
         */
        void createUdpMode(){
            new Thread(new Runnable(){
                @Override
                public void run() {
                    Log.d("Daemon","Start:"+host_ip+",port:"+host_port);
                    byte[] buf = new byte[8192];
                    DatagramPacket dp_rx;
                    boolean bReceiveError = false;
                    String strData;

                    dp_rx = new DatagramPacket(buf, buf.length);
                    try {
                        // No receive timeout is set, so the thread waits until a datagram arrives
                        // or close() closes the socket.
                        sckUdpIn = new DatagramSocket(host_port);
                    } catch (SocketException e) {

                        e.printStackTrace();
                        return;
                    }
                    sendData(host_ip, DaemonData.DaemonStatus.START);

                    try {
                        sckUdpIn.receive(dp_rx);
                        // Replaces host_ip with the sender's address, which later messages carry.
                        host_ip = dp_rx.getAddress().getHostAddress();
                    } catch(SocketTimeoutException e){
                        e.printStackTrace();
                        sendData(host_ip, DaemonData.DaemonStatus.TIMEOUT);
                    }catch (IOException e) {
                        e.printStackTrace();
                        bReceiveError = true;
                    }
                    Log.d("Daemon","Udp Rcv Success:"+host_ip+",port:"+host_port);

                  if(bReceiveError==false) {
                      // Only getLength() bytes are decoded, so a 12-byte datagram reads buf[0..11]
                      // and ignores the rest of the 8192-byte buffer.
                      strData = new String(buf, 0,  dp_rx.getLength());
                      sendData(host_ip, strData);
                  }
                    close();
                    removeConn();
                    sendData(host_ip, DaemonData.DaemonStatus.STOP);
                    Log.d("Daemon","Stop:"+host_ip+",port:"+host_port);
                }
            }).start();

        }
        /**
         * Hands the write to main_handler's thread, where posted writes run one at a time in
         * posting order.
         */
        public void writeData(Object data){
            main_handler.post(new WriteData(data));
        }
        /**
         * Runs on main_handler's thread. BYTES expects a byte[] and TCP a String; another type
         * throws ClassCastException, which is not caught here. UDP and HTTP_FILE write nothing. A
         * connection that never came up posts SEND_ERROR.
         */
        class WriteData implements Runnable{
            Object data;
            WriteData(Object o){
                data = o;
            }
            @Override
            public void run() {
                try {
                    if (sckTcpOut == null && (dataMode == DataMode.BYTES || dataMode == DataMode.TCP))
                        throw new IOException("not connected");
                    switch(dataMode){
                        case BYTES:
                            sckTcpOut.write((byte[]) data);
                            sckTcpOut.flush();
                            break;
                        case TCP:
                            String strSend = (String)data;
                            sckTcpOut.write((strSend.getBytes()));
                            sckTcpOut.flush();
                            // Sleeps on main_handler's thread, so other posted work waits those 10
                            // ms as well.
                            sendDelay();
                            sendData(DaemonData.DaemonStatus.SEND_FINISH);
                            break;

                    }

                } catch (IOException e) {
                    // Errors report the outer hostIp and hostPort rather than this connection's
                    // peer.
                    Log.e("DeamonTask","Send Error, ip:"+hostIp+",port:"+hostPort);
                    e.printStackTrace();
                    sendData(hostIp, DaemonData.DaemonStatus.SEND_ERROR);
                }
            }
            void sendDelay(){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Removal uses identity; infoClient is never in sockList, so for it this does nothing.
         */
        void removeConn(){
            if(sockList !=null) {
                synchronized (sockList) {
                    if (sockList.remove(this))
                        Log.d("SockInfo","remove list:"+hostIp);
                }
            }
        }
        /**
         * Does its work on main_handler's thread. For BYTES, loopCancel is set before the notify,
         * so the reader finds it set when it wakes and leaves its loop before the socket closes.
         * For TCP, closing the socket makes the blocked read throw, which ends the reader.
         */
        synchronized void close(){
            DaemonTask.this.main_handler.post(new Runnable() {
                @Override
                public void run() {
                    loopCancel = true;
                    switch (dataMode) {
                        case BYTES:
                            synchronized (objDelay) {
                                objDelay.notify();
                            }
                            closeTcpSocket();

                            break;
                        case TCP:
                            closeTcpSocket();
                            break;
                        case UDP:
                            // Closing the socket makes the blocked receive throw, which marks a
                            // receive error and ends the listener thread.
                            if (sckUdpIn != null)
                                sckUdpIn.close();
                            break;
                    }
                }
            });
        }
        /**
         * Nulling sckTcp lets a second close, such as the one in the reader's own cleanup, skip
         * it.
         */
        void closeTcpSocket(){
            try {
                if(sckTcp!=null)
                    sckTcp.close();
                sckTcp =null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Pairs an action string with the DataMode used for it; notDef has an empty action and BYTES.
     */
    public enum CmsEvent {
        deviceInfo("deviceInfo",DataMode.TCP),
        notDef("",DataMode.BYTES);
        String action;
        DataMode mode;
        CmsEvent(String s, DataMode m){
            action = s;
            mode = m;
        }
    }
}
