/*
 * Holds a snapshot of device connectivity: connection state, transport type, a coarse mobile speed
 * class and the Wi-Fi SSID. The NetworkInfo constructor maps the Android transport to TYPE_MOBILE
 * or TYPE_WIFI, sorts mobile radio types into three classes through TelephonyManager, and reads
 * the SSID for Wi-Fi. Any other transport counts as disconnected. NetworkService compares
 * snapshots with isSameAs and reads getState, getType and getSsid to decide which change happened.
 */
package com.quavenia.im.chat.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quavenia.im.util.NetworkUtil;

public final class NetworkStatus{
	public enum ConnectionState {
		CONNECTED,
		DISCONNECTED;
		
		/**
		 * values() already returns a new array, and the clone gives another copy the caller may
		 * change freely.
		 */
		public static ConnectionState[] copyValues(){
			return values().clone();
		}
	}

	public enum NetworkChangeEvent{
		DISCONNECTED_TO_CONNECTED,
		CONNECTED_TO_DISCONNECTED,
		MOBILE_TO_WIFI,
		WIFI_TO_MOBILE,
		WIFI_SSID_CHANGED;
		
		public static NetworkChangeEvent[] copyValues(){
			return values().clone();
		}
	}
	
	private ConnectionState state = ConnectionState.DISCONNECTED;
	/**
	 * Connection type: TYPE_MOBILE, TYPE_WIFI or -1 when unknown.
	 */
	private int type = -1;

	/**
	 * Mobile network class: TYPE_MOBILE_GPRS, TYPE_MOBILE_HSPA, TYPE_MOBILE_LTE or 0 when unknown.
	 */
	private int mobileType = 0;
	
	private String ssid = "";
	public NetworkStatus(Context context, NetworkInfo networkInfo){
		// A null NetworkInfo keeps the field defaults: DISCONNECTED, type -1, mobileType 0 and an
		// empty SSID.
		if(networkInfo != null){
			int networkType = networkInfo.getType();
			state = ConnectionState.CONNECTED;
			switch (networkType) {
			case ConnectivityManager.TYPE_MOBILE:
				type = ConnectivityManager.TYPE_MOBILE;
				TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
				int mobileNetworkType = telephonyManager.getNetworkType();
				// Sorts radio types into three classes. For example, NETWORK_TYPE_UMTS becomes
				// TYPE_MOBILE_HSPA, and any type not listed falls back to HSPA, so a mobile
				// connection never keeps mobileType 0.
				switch (mobileNetworkType) {
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
					mobileType = TYPE_MOBILE_GPRS;					
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
					mobileType = TYPE_MOBILE_HSPA;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					mobileType = TYPE_MOBILE_LTE;
					break;
				default:
					mobileType = TYPE_MOBILE_HSPA;
					break;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				type = ConnectivityManager.TYPE_WIFI;
				ssid = NetworkUtil.getWifiSsid(context);
				break;
			// Transports other than mobile and Wi-Fi are treated as no connection at all.
			default:
				state = ConnectionState.DISCONNECTED;
				type = -1;
				break;
			}
		}		
    }

	/**
	 * Sets only the state; type, mobileType and ssid keep their defaults of -1, 0 and "".
	 */
	public NetworkStatus(ConnectionState connectionState){
		state = connectionState;
	}
	public final ConnectionState getState() {
		return state;
	}
	
	/**
	 * old must be non-null. Two snapshots match only if all four fields are equal, so a change of
	 * mobile class alone counts as a change.
	 */
	public final boolean isSameAs(NetworkStatus old){
		return this.state == old.state 
				&& this.type ==old.type 
				&& this.mobileType == old.mobileType 
				&& this.ssid.equals(old.ssid);
	}
	
	public final int getType(){
		return type;
	}
	
	public final String getSsid(){
		return ssid;
	}
	
	/**
	 * Values outside the known constants print as "Unknow", e.g. a disconnected status shows
	 * type=Unknow and mobileType=Unknow.
	 */
	@Override
	public final String toString() {
		return new StringBuffer("Network{")
			.append("state=").append(state.name())
			.append(",type=").append( //
				NetworkStatus.TYPE_WIFI == type ? "Wifi" //
					: NetworkStatus.TYPE_MOBILE == type?"Mobile":"Unknow")
			.append(",mobileType=").append( //
				NetworkStatus.TYPE_MOBILE_GPRS == mobileType?"GPRS" //
					:NetworkStatus.TYPE_MOBILE_HSPA == mobileType?"HSPA" //
					:NetworkStatus.TYPE_MOBILE_LTE == mobileType?"LTE":"Unknow")
			.append(",ssid=").append(ssid)
			.append("}") //
			.toString();
	}
	
	/**
	 * type is stored from ConnectivityManager constants but compared against these, which relies
	 * on TYPE_MOBILE and TYPE_WIFI equalling ConnectivityManager.TYPE_MOBILE (0) and TYPE_WIFI
	 * (1).
	 */
	public static final int  TYPE_MOBILE = 0, TYPE_WIFI = 1;
	public static final int TYPE_MOBILE_GPRS = 1;
	public static final int TYPE_MOBILE_HSPA = 6;
	public static final int TYPE_MOBILE_LTE = 13;

}
