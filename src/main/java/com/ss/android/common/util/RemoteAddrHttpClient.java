/*
 * An Apache HttpClient that records the remote IP of each request's connection in the execution
 * context. createHttpProcessor adds one shared interceptor to the default processor; before each
 * request is sent, the interceptor reads the connection from the context and stores its host
 * address under "x-snssdk.remoteaddr", where code holding the same context can read it after
 * execution.
 */
package com.ss.android.common.util;

import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

class RemoteAddrHttpClient extends DefaultHttpClient {
    
    /**
     * Holds no state, so one instance is shared by every client and every request.
     */
    final static RemoteAddrInterceptor INTERCEPTOR = new RemoteAddrInterceptor();
    
    public RemoteAddrHttpClient(HttpParams params) {
        super(params);
    }  
    
    @Override
    protected BasicHttpProcessor createHttpProcessor() {
        // The default processor is kept and the interceptor appended, so the standard request
        // interceptors still run before it.
        BasicHttpProcessor processor = super.createHttpProcessor();
        processor.addRequestInterceptor(INTERCEPTOR);
        return processor;
    }
    
    static class RemoteAddrInterceptor implements HttpRequestInterceptor {

        @Override
        public void process(HttpRequest request, HttpContext context) {
            if (request == null || context == null) {
                return;
            }
            
            try {                    
                // "http.connection" is the context key HttpClient uses for the current connection;
                // connections of other types are skipped.
                Object connection = context.getAttribute("http.connection");
                if (connection instanceof HttpInetConnection) {
                    HttpInetConnection httpConnection = (HttpInetConnection)connection;
                    String hostAddress = httpConnection.getRemoteAddress().getHostAddress();
                    // A null or empty address leaves the attribute unset or unchanged.
                    if (hostAddress != null && hostAddress.length() > 0) {
                        context.setAttribute("x-snssdk.remoteaddr", hostAddress);
                    }
                }
            } catch (Exception e) {
                // Exceptions, such as a null remote address, are logged and swallowed so the
                // request still proceeds.
                Logger.d("MyResponseInterceptor", "get remote address exception: " + e);
            }
        }
        
    }
}
