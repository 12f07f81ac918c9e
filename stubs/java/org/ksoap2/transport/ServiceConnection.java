/*
 * Stand-in for the ksoap2 library's ServiceConnection (ksoap2 is not served by a registry): the
 * HTTP connection a transport sends through, under the short member names the app's code uses.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ServiceConnection {
    /** The error stream, or null when the server reported no error. */
    InputStream a();

    /** The response headers as HeaderProperty items. */
    List b() throws IOException;

    /** The response body. */
    InputStream c() throws IOException;

    /** Sets a request header. */
    void d(String key, String value) throws IOException;

    /** Closes the connection. */
    void e() throws IOException;

    /** The request body. */
    OutputStream f() throws IOException;

    /** Sets the request method. */
    void g(String method) throws IOException;
}
