/*
 * Tracks device connectivity and reacts when it changes. start records the current NetworkStatus
 * and registers one broadcast receiver for connectivity actions, and stop unregisters it. A fresh
 * snapshot is stored through setLatestStatus, after which the static handleNetworkChange promotes
 * it to currentStatus, compares it with the previous status and classifies the change as a
 * NetworkChangeEvent. Most events clear the shared session, and losing the connection only logs.
 * Handlers that registered as listeners are sent a message by notifyListeners.
 */
package com.quavenia.im.chat.common.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.network.NetworkStatus.ConnectionState;
import com.quavenia.im.chat.common.network.NetworkStatus.NetworkChangeEvent;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

import java.util.HashMap;

public final class NetworkService{
	
	/**
	 * currentStatus is the last handled status and latestStatus the newest snapshot;
	 * handleNetworkChange dereferences both, so start and setLatestStatus must run before it.
	 */
	private NetworkStatus currentStatus;
	private NetworkStatus latestStatus;
	private boolean started = false;
	/**
	 * Each handler maps to the message code it will receive, always 1 here; adding the same
	 * handler twice keeps a single entry.
	 */
	private HashMap<Handler, Integer> listeners = new HashMap<Handler, Integer>();
	private NetworkChangeReceiver receiver;
	private final String tag = "netservice";
	public NetworkService(){
	}
	
	/**
	 * Static and works on the instance held by JXCoreService, not on any NetworkService a caller
	 * might have built itself.
	 */
	public static void handleNetworkChange(){
		NetworkService ns = JXCoreService.getNetworkService();
		NetworkStatus oldState = ns.currentStatus;
		NetworkStatus newState = ns.latestStatus;
		// The swap happens before the comparison, so even an unchanged snapshot becomes the new
		// baseline.
		ns.currentStatus = newState;
		if(oldState.isSameAs(newState)){
			JXLog.d(Module.network, ns.tag, "changed", "network not changed!");
			return;
		}
		
		ConnectionState newConnectionState = newState.getState();
		int newType = newState.getType();
		// Only logs; which event is chosen is decided by the switch below.
		if(NetworkStatus.TYPE_WIFI != newType){
			JXLog.d(Module.network, ns.tag, "changed", "network changed to not wifi");
		}
		//change network
		NetworkChangeEvent evt = null;
		// No event comes from DISCONNECTED to DISCONNECTED or from CONNECTED to the same transport
		// with nothing that matters changed. For example, mobile GPRS to mobile LTE fails isSameAs
		// because mobileType differs, reaches the MOBILE to MOBILE branch, logs an error and
		// raises no event.
		switch (oldState.getState()) {
		case DISCONNECTED:
			if(ConnectionState.CONNECTED == newConnectionState){
				//disconnected --> connected
				evt = NetworkChangeEvent.DISCONNECTED_TO_CONNECTED;
			}
			break;
		case CONNECTED:
			if(ConnectionState.DISCONNECTED == newConnectionState){
				//connected --> disconnected
				evt = NetworkChangeEvent.CONNECTED_TO_DISCONNECTED;
			}else if(ConnectionState.CONNECTED == newConnectionState){
				switch (oldState.getType()) {
				case NetworkStatus.TYPE_MOBILE:
					if(NetworkStatus.TYPE_WIFI == newType){
						evt = NetworkChangeEvent.MOBILE_TO_WIFI;
					}else if(NetworkStatus.TYPE_MOBILE == newType){
						String msg = String.format("network changed MOBILE_TO_MOBILE: \nfrom %s\nto %s", oldState, newState);
						JXLog.e(Module.network, ns.tag, "changed", msg);
					}
					break;
				case NetworkStatus.TYPE_WIFI:
					if(NetworkStatus.TYPE_WIFI == newType){
						// Two Wi-Fi snapshots that differ only in SSID raise WIFI_SSID_CHANGED; an
						// equal SSID here means only state or mobileType differed, and no event is
						// raised.
						if(!oldState.getSsid().equals(newState.getSsid())){
							evt = NetworkChangeEvent.WIFI_SSID_CHANGED;
						}
					}else if(NetworkStatus.TYPE_MOBILE == newType){
						evt = NetworkChangeEvent.WIFI_TO_MOBILE;
					}
					break;
				default:
					break;
				}
			}
			break;

		default:
			break;
		}
		

		// The session is cleared for every event except CONNECTED_TO_DISCONNECTED, so a new
		// network or a reconnect starts from a fresh session.
		if(null != evt){
			JXLog.d(Module.network, ns.tag, "switchevt", "network changed event " + evt.name());
			switch (evt) {
			case DISCONNECTED_TO_CONNECTED:
				JXLog.d(Module.network, ns.tag, "switchevt", "network connectoin connected");
				JXEntityFactory.getInstance().getSession().clearSession();
				break;
			case CONNECTED_TO_DISCONNECTED:
				JXLog.d(Module.network, ns.tag, "switchevt", "network connection disconnected");
				break;
			case WIFI_TO_MOBILE:
				JXLog.d(Module.network, ns.tag, "switchevt", "network from wifi to mobile");
				JXEntityFactory.getInstance().getSession().clearSession();
				break;
			case MOBILE_TO_WIFI:
				JXLog.d(Module.network, ns.tag, "switchevt", "network from mobile to wifi");
				JXEntityFactory.getInstance().getSession().clearSession();
				break;
			case WIFI_SSID_CHANGED:
				JXLog.d(Module.network, ns.tag, "switchevt", "wifi ssid changed");
				JXEntityFactory.getInstance().getSession().clearSession();
				break;
			default:
				break;
			}
		} 
		
	}
	
	/**
	 * When the network has changed, notify handlers which are in the listeners.
	 */
	public final void addListener(Handler handler){
		listeners.put(handler, 1);
	}
	
	/**
	 * Set the newly obtained network status.
	 */
	public final void setLatestStatus(NetworkStatus newStatus){
		latestStatus = newStatus;
	}
	
	/**
	 * With no active network the baseline is DISCONNECTED. The receiver is registered only once,
	 * but calling start again still re-reads the baseline. It always returns true.
	 */
	public final boolean start(){
		Context context = JXApplication.getInstance().getContext();
		ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(null == networkInfo){
			this.currentStatus = new NetworkStatus(ConnectionState.DISCONNECTED);
		}else{
			this.currentStatus = new NetworkStatus(context, networkInfo);
		}
		//start receiver
		if(null == receiver){
			receiver = new NetworkChangeReceiver();
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			JXApplication.getInstance().getContext().registerReceiver(receiver, filter);
		}
		started = true;
		return true;
	}
	
	public final void removeListener(Handler handler){
		listeners.remove(handler);
	}
	
	/**
	 * Returns false without touching the receiver if start has not run since the last stop.
	 */
	public final boolean stop(){
		if(!started){
			JXLog.w(Module.network, tag, "stop", "network did not started successfully.");
			return false;
		}
		if(null != receiver){
			JXApplication.getInstance().getContext().unregisterReceiver(receiver);
			receiver = null;
		}
		started = false;
		return true;
	}

	/**
	 * Each handler gets one message whose what is its mapped code (1), obtained with the handler
	 * as its target.
	 */
	public final void notifyListeners(){
		for(Handler handleItem : listeners.keySet()){
			handleItem.sendMessage(Message.obtain(handleItem, listeners.get(handleItem)));
		}
	}
}
