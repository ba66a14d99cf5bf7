/*
 * A background thread that wakes about once a second, reports to its handler when no usable
 * network interface is up, asks the handler to ping on a counter, and treats too long a gap since
 * Notifications.lastActiveTime as a missing pong. pongReceived and OnMissingPong's result switch
 * the ping interval between the normal value and a short retry value. The handler must be set
 * before start, since run calls it without a null check.
 */
package com.oblafen.smartPos;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

	public class PingPong extends Thread {
		private int SLEEP = 120;
		private int pingInterval = SLEEP;

		public static boolean STOP = true;
		boolean error = false;
		
		boolean active = true;
		
		public boolean isActive(){
			return active;
		}
		public void setActive(boolean active){
			this.active= active;
		}

		public interface PingPongHandler {
			public void OnInterfaceError();

			public void DoPing();
			
			public boolean OnMissingPong();
		}

		PingPongHandler pingPongHandler = null;

		public void setPingPongHandler(PingPongHandler pingPongHandler) {
			this.pingPongHandler = pingPongHandler;
		}
		
		public void pongReceived(){
			// Restores the normal interval after a failed missing-pong check shortened it to 10.
			pingInterval = SLEEP;
		}
		
	    public boolean isConnectedToNetwork() {
	        Enumeration<NetworkInterface> interfaceEnumeration = null;
	        
			try {
				interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
	        
	        if (interfaceEnumeration == null)
	        	return false;

	        while(interfaceEnumeration.hasMoreElements()) {
	        	
	            NetworkInterface each = interfaceEnumeration.nextElement();
				try {
					
					// Only a non-virtual, non-loopback interface that is up counts; an exception
					// on one interface moves on to the next.
					if(each.isVirtual() || each.isLoopback() || !each.isUp())
						continue;
					
					return true;
				} catch (SocketException e) {
					e.printStackTrace();
				}
	        }
	        return false;
	    }

		public void run() {
			setName("PingPong");
			int ct = 0;
			
			do {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// While inactive, the timestamp is refreshed every tick, so the missing-pong check
				// below cannot fire.
				if(!isActive())
					Notifications.lastActiveTime = System.currentTimeMillis();
				
				if(!isConnectedToNetwork())
					pingPongHandler.OnInterfaceError();
				
				// Ticks are about one second apart and ct must exceed pingInterval, so with SLEEP 120
				// a ping goes out roughly every 121 s.
				if (ct > pingInterval) {
					ct = 0;
					pingPongHandler.DoPing();
				}
				
				// no activity for longer than the ping interval plus 30 s: retry sooner if the handler fails
				if(System.currentTimeMillis() - Notifications.lastActiveTime > 
				(pingInterval*1000 + 30000)){
					// With the interval at 120 the gap limit is 150000 ms; a false result drops it
					// to 10, giving pings about every 11 s and a 40 s limit.
					if (!pingPongHandler.OnMissingPong())
								pingInterval = 10;
					else
						pingInterval = SLEEP;
					ct = 0;
				}
				ct++;
			} while (!error);
		}
	}
