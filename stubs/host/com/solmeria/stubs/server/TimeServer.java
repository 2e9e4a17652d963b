package com.solmeria.stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the internet time servers that ServerDateManager asks for the date: the time
 * protocol (RFC 868) over TCP on 127.0.0.1 at a free port, answering the seconds since 1900 from
 * this machine's clock. Point the app at it with ServerDateManager.timeServers / timeServerPort.
 */
public class TimeServer implements Runnable {

    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private final ServerSocket socket;

    public TimeServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "time-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept(); OutputStream out = client.getOutputStream()) {
                long seconds = System.currentTimeMillis() / 1000 + SECONDS_1900_TO_1970;
                out.write(new byte[]{(byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds});
            } catch (IOException e) {
                // closed
            }
        }
    }
}
