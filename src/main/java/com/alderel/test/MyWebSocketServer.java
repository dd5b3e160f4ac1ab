/*
 * Runs a WebSocket server on the port given as the first command-line argument. Each text message
 * goes to a new scsk_comm_protocol, and its JSON reply is sent back on the same connection. Open,
 * close, error and start events are only printed to standard output.
 */
package com.alderel.test;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/*
 * @brief 示例服务端
 */
public class MyWebSocketServer extends WebSocketServer 
{
	public MyWebSocketServer(int port ) 
	{
        super( new InetSocketAddress( port ) );
   }
	
    @Override
    public void onClose( WebSocket conn, int code, String reason, boolean remote ) 
    {
    	System.out.println("onClose.");
     }

     @Override
     public void onError( WebSocket conn, Exception ex ) 
     {
    	 System.out.println("onError.");
     }

     @Override
     public void onMessage( WebSocket conn, String message ) 
     {
			System.out.println("onMessage="+ message );
			// A new dispatcher is made per message, so no state carries between messages or
			// connections.
			scsk_comm_protocol myProtocol = new scsk_comm_protocol();
			String res = myProtocol.getResponse(message);
			conn.send(res);
     }

     @Override
     public void onOpen( WebSocket conn, ClientHandshake handshake ) 
     {
    	  System.out.println("onOpen=" + handshake.hashCode());
     }

     @Override
     public void onStart() 
     {
    	 System.out.println( "Hello,WebSocket." );
     }

     public static void main( String[] args )
     {
    	 // A missing args[0] throws ArrayIndexOutOfBoundsException, and non-numeric text throws
    	 // NumberFormatException.
    	 new MyWebSocketServer( Integer.parseInt( args[0] ) ).start();
     }
}
