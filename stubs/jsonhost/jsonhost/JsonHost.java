package jsonhost;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the servers of the notice feature, whose hosts are fixed in the code:
 * update.example and test-host.example (the notice JSON and pages, appinformationOrg/consts) and
 * mbaas.api.nifcloud.com (the NCMB public file with the URL list, appinformation/consts). It is a
 * static server answering as an HTTP proxy on 127.0.0.1: "GET http://host/path" and
 * "CONNECT host:443" (TLS with the self-signed jsonhost.p12, which the JVM must trust through
 * javax.net.ssl.trustStore) both serve the file root/host/path. The app reaches it through
 * -Dhttp.proxyHost/-Dhttp.proxyPort and -Dhttps.proxyHost/-Dhttps.proxyPort.
 * Run alone: java -cp target/classes jsonhost.JsonHost PORT ROOT (ROOT as stubs/jsonhost/www).
 */
public class JsonHost {

    private final ServerSocket server;
    private final File root;
    private final SSLContext tls;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        Thread.currentThread().join();
    }

    /** Serves root on 127.0.0.1:port until stop. */
    public static JsonHost start(int port, File root) throws Exception {
        return new JsonHost(port, root);
    }

    private JsonHost(int port, File root) throws Exception {
        this.root = root;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "fotoclip".toCharArray();
        try (InputStream in = new FileInputStream(new File(System.getProperty("javax.net.ssl.trustStore")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> handle(s));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void handle(Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] request = readHead(in);
            String host;
            String path;
            if (request[0].equals("CONNECT")) {
                host = request[1].split(":")[0];
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
                ssl.setUseClientMode(false);
                in = new BufferedInputStream(ssl.getInputStream());
                out = ssl.getOutputStream();
                path = URI.create(readHead(in)[1]).getPath();
            } else {
                URI uri = URI.create(request[1]);
                host = uri.getHost();
                path = uri.getPath();
            }
            File file = new File(root, host + path);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            String type = path.endsWith(".json") ? "application/json" : "text/html";
            String head = (file.isFile() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                    + "\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes("US-ASCII"));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the request line and headers; returns the request line's method and target. */
    private static String[] readHead(InputStream in) throws IOException {
        String first = null;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            if (c != '\n') {
                if (c != '\r') line.write(c);
                continue;
            }
            if (line.size() == 0) break;
            if (first == null) first = line.toString("US-ASCII");
            line.reset();
        }
        return first.split(" ");
    }
}
