/*
 * Sends a request string over a new TCP socket to a fixed host and port, reads one reply chunk and
 * closes the socket. The outcome is kept as a short status code, listed below, with the reply or
 * error text in response. sendRequest must run before getResponse, since both read the same
 * fields.
 */
package com.mx.aldador.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpChecker {

    private String host, lastError, response;
    private int port;
    /**
     * A single read takes at most 16384 bytes, so any longer reply is cut off.
     */
    private final int bufferSize = 16384;
    private short status;
    private int connectTimeout = (int) 30e3, readTimeout = (int) 30e3;

    /*
        0: connected OK
        1: UnknownHost
        2: ConnRefused
        3: NetUnreachable
        4: TimeOut
        5: UnknownError
        6: InvalidArgument
     */

    public TcpChecker(String host, int port){
        this.host = host;
        this.port = port;
        status = 0;
        response = null;
    }

    public void setConnectTimeout(int connectTimeout){
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout){
        this.readTimeout = readTimeout;
    }

    public final String getResponse(){
        return response;
    }

    public short sendRequest(String request){
        // With a null request nothing is sent, and the previous status and response are returned
        // unchanged.
        if (request != null) {

            int tempInt = 0;
            Socket socket = null;
            byte[] byte_buffer = new byte[bufferSize];
            // Only status is reset here, so if the read returns 0 or -1 the previous response
            // stays in place.
            status = 0;

            try {
                socket = new Socket();
                // Both timeouts are 30e3 = 30000 ms unless set otherwise.
                socket.connect(new InetSocketAddress(host, port), connectTimeout);
                socket.setSoTimeout(readTimeout);

                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                DataInputStream dis = new DataInputStream(socket.getInputStream());

                byte[] adOutbuf = new byte[request.length()];

                tempInt = 0;
                for (char adChar : request.toCharArray()) {
                    adOutbuf[tempInt] = (byte) adChar;
                    tempInt++;
                }

                dos.write(adOutbuf);
                dos.flush();

                // The half-second pause lets more of the reply arrive before the single read.
                Thread.sleep(500);

                tempInt = dis.read(byte_buffer);
                if (tempInt > 0) {
                    response = AppHelper.bytesToString(byte_buffer);
                    // Cuts the text to the bytes actually read; for example, 12 bytes read keeps
                    // the first 12 characters.
                    response = response.substring(0, tempInt);
                }

            } catch (UnknownHostException e) {
                status = 1;
                response = lastError = e.toString();
                e.printStackTrace();
            } catch (IOException e) {
                lastError = e.toString();
                response = lastError;

                // The checks are tried in order on the exception text, and the first match wins;
                // unmatched IOExceptions get status 5 and keep the raw text.
                if (lastError.contains("ECONNREFUSED") || lastError.contains("refused")) {
                    status = 2;
                    response = lastError = "** TCP - Connection refused";
                } else if (lastError.contains("ENETUNREACH") || lastError.contains("unreach")) {
                    status = 3;
                    response = lastError = "** TCP - Network unreachable";
                } else if (lastError.contains("Timeout")) {
                    status = 4;
                    response = lastError = "** TCP - TimeOut";
                } else if (lastError.contains("EINVAL")) {
                    status = 6;
                    response = lastError = "** TCP - Invalid argument";
                } else {
                    status = 5;
                }

                e.printStackTrace();
            } catch (Exception e) {
                // Any other exception, including an InterruptedException from the sleep, is
                // reported as status 5.
                status = 5;
                response = lastError = e.toString();
                e.printStackTrace();
            } finally {
                // The socket is closed in every case, and errors from close are ignored.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {}
                }
            }
        }

        return status;
    }

}
