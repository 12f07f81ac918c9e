/*
 * Stand-in for the ksoap2 library's SoapFault (ksoap2 is not served by a registry): a fault the
 * server answered with.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String message) {
        super(message);
    }
}
