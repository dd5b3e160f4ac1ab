package com.alderel.test;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class MyWebSocketServer extends WebSocketServer {

    public MyWebSocketServer(int port) {
        super(new InetSocketAddress(port));
    }

    @Override
    public void onOpen(WebSocket webSocket, ClientHandshake handshake) {
        System.out.println("onOpen="+handshake.hashCode());
    }

    @Override
    public void onClose(WebSocket webSocket, int i, String s, boolean b) {
        System.out.println("onClose.");
    }

    @Override
    public void onMessage(WebSocket webSocket, String s) {
        System.out.println("onMessage="+s);
        scsk_comm_protocol m=new scsk_comm_protocol();
        webSocket.send(m.getResponse(s));
    }

    @Override
    public void onError(WebSocket webSocket, Exception e) {
        System.out.println("onError.");
    }

    @Override
    public void onStart() {
        System.out.println("Hello,WebSocket.");
    }
}
