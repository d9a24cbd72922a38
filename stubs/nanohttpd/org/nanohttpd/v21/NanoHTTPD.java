package org.nanohttpd.v21;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the NanoHTTPD 2.1 API (fi.iki.elonen:nanohttpd:2.1.x, not served here) that both
 * LocalServer classes extend: the 5-argument serve, public Response constructors and start/stop.
 * It hands every request on to org.nanohttpd:nanohttpd:2.3.1. A null Response becomes a 500, as in 2.1.
 */
public abstract class NanoHTTPD {

    public enum Method { GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK }

    public static class Response {
        public enum Status { OK }

        final fi.iki.elonen.NanoHTTPD.Response response;

        public Response(String html) {
            response = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(html);
        }

        public Response(Status status, String mimeType, InputStream data) {
            response = fi.iki.elonen.NanoHTTPD.newChunkedResponse(fi.iki.elonen.NanoHTTPD.Response.Status.valueOf(status.name()), mimeType, data);
        }
    }

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
                NanoHTTPD.Response r = NanoHTTPD.this.serve(session.getUri(), NanoHTTPD.Method.valueOf(session.getMethod().name()),
                        session.getHeaders(), session.getParms(), new HashMap<String, String>());
                return r == null ? null : r.response;
            }
        };
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public abstract Response serve(String uri, Method method, Map<String, String> header,
                                   Map<String, String> parms, Map<String, String> files);
}
