/*
 * Answers connectivity questions through Android system services: active network type, Wi-Fi state
 * and SSID, DHCP DNS servers, airplane mode and the local IP address. getLocalIP returns the Wi-Fi
 * address whenever Wi-Fi is connected. Otherwise it tries a scan of network interfaces, then the
 * local end of an outgoing socket, stopping at the first non-null result. Exceptions inside the IP
 * helpers are logged through JXLog rather than thrown.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.quavenia.im.util.log.JXLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

public class NetworkUtil {
	/**
	 * Tag passed to JXLog for every error logged here.
	 */
	private static final String sClassName = "netutil";
	/**
	 * 判断数据网络是否打开
	 * @param context
	 * @return
	 */
	public static boolean isActive(Context context) {  
	     boolean flag = false;  
	    ConnectivityManager cm = (ConnectivityManager) context  
	            .getSystemService(Context.CONNECTIVITY_SERVICE);  
	    NetworkInfo networkinfo = cm.getActiveNetworkInfo();  

	    // No active network means false; otherwise only the mobile and Wi-Fi types count, so an
	    // active Ethernet network returns false.
	    if(networkinfo == null) {
	    	flag = false;
	    }else {  
	    	int type = networkinfo.getType();
	    	switch ( type ) {
	    	case ConnectivityManager.TYPE_MOBILE:
	    		flag = true;
	    		break;
	    	case ConnectivityManager.TYPE_WIFI:
	    		flag = true;
	    		break;
	    	default:
	    		flag = false;
	    		break;
	    	}
	    }
	    
	    return flag;
	}
	
	/**
	 * 判断WIFI网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean isWiFiConnected(Context context)
	{
	    ConnectivityManager conManager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = conManager
	            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // A null NetworkInfo maps to a null state, which never equals CONNECTED, so the result is
	    // false.
	    State wifi = netInfo == null ? null : netInfo.getState();
	    return wifi == State.CONNECTED;
	}
	
    /**
     * 获取当前设备wifi SSID
     * @param context
     * @return
     */
    public static String getWifiSsid(Context context ) {
    	WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // Returned exactly as the platform reports it, without checking that Wi-Fi is connected.
        String ssid = wifiInfo.getSSID();
        return ssid;
    }
    
    /**
     * 将整数转换为IP地址字符串
     */
    private static String intToIp(int i) {   
         
        // The address int holds the first octet in its lowest byte, so bytes are emitted from low
        // to high: 0x0100A8C0 gives 192.168.0.1.
        return (i & 0xFF ) + "." +       
        ((i >> 8 ) & 0xFF) + "." +       
        ((i >> 16 ) & 0xFF) + "." +       
        ( i >> 24 & 0xFF) ;
    }
    
    /**
     * Selects which of the four DHCP DNS entries getDnsServer returns.
     */
    public static enum DNS_TYPE {
    	DNS_1,
    	DNS_2,
    	DNS_3,
    	DNS_4,
    }
    
    /**
     * 获取专用DNS
     * @param dnsType dns类型，dns1至dns4
     * @return
     */
    public static String getDnsServer(final Context context,DNS_TYPE dnsType)
    {
    	String dnsTypeStr = "dns1";
    	switch (dnsType) {
		case DNS_1:
			dnsTypeStr = "dns1";
			break;
		case DNS_2:
			dnsTypeStr = "dns2";
			break;
		case DNS_3:
			dnsTypeStr = "dns3";
			break;
		case DNS_4:
			dnsTypeStr = "dns4";
			break;
		default:
			break;
		}
    	
        String dns = null ;
        WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null)
        {
        	String dhcpInfo = wifiMgr.getDhcpInfo().toString();
        	String[] infos = dhcpInfo.split(" ");
        	for (int i = 0 ; i < infos.length ;) {
        		// i is advanced inside the test, so infos[i] below is already the token after the
        		// label.
        		if (infos[i++].equals(dnsTypeStr)) {
        			dns = infos[i];
        			break;
        		}
        	}
        }
        return dns ;
    }
    
    /**
     * 获取wifi网络下的IP地址
     * @param context
     * @return ip地址
     */
    private static String getWifiIp(Context context) {
    	String result = null;
    	try {
    		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        	WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int    ip         =  wifiInfo.getIpAddress();  //IP地址（整数）
            // Any exception from the service or the conversion is logged, and null is returned.
            result = intToIp(ip);
		} catch (Exception e) {
			 JXLog.e(JXLog.Module.network,sClassName , "getwifiip", e.getMessage(), e);
		}
    	return result;
    }
    
    /**
     * 判断是否为飞行模式
     * @param context
     * @return
     */
    public static boolean isAirModeOn(Context context){
    	// A missing setting defaults to 0 (off); only the value 1 counts as on.
    	return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }
    
    /**
     * 获取本地IP地址
     * @param context
     * @param isIpv6
     * @return
     */
    public static String getLocalIP(Context context,boolean isIpv6)
    {
    	String localIp = null;
    	boolean isWifi = NetworkUtil.isWiFiConnected(context);
    	// Connected Wi-Fi ends the search even if getWifiIp returns null.
    	if(isWifi)
    		return getWifiIp(context);
    	localIp = NetworkUtil.getLocalIpAddress();
    	if(localIp != null)
    	{
    		return localIp;
    	}
    	int port = 5060;
    	InetAddress address;
    	Socket socket = null ;
    	try
    	{
    		try
    		{
    			port = Integer.parseInt("");
    		}
    		catch (Exception ex)
    		{
    		}

    		socket = new Socket(isIpv6?"ipv6.google.com":"", port);
    		// As a last resort, the socket's local address is the one the system chose for the
    		// connection. If connecting fails, the error is logged and localIp stays null.
    		address = socket.getLocalAddress();
    		localIp = address.getHostAddress();
    	}
    	catch (Exception ex)
    	{
    		JXLog.e(JXLog.Module.network,sClassName , "getip", ex.getMessage(), ex);
    		
    	}
    	finally
    	{
    		// The socket serves only the address lookup, so it is closed on every path, and close
    		// errors are ignored.
    		if (socket != null)
    		{
    			try
    			{
    				socket.close();
    			}
    			catch (Exception ex)
    			{
    			}
    		}
    	}
    	return localIp;
    }
    
    /**
     * 获取本地IP地址
     * @return
     */
    private static String getLocalIpAddress()
    {
	    String ipaddress = null ;
	    String tmpIpddress = null ;
	    InetAddress ip = null ;
	    try
	    {
	        Enumeration <NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	        while (en.hasMoreElements())
	        {
	            NetworkInterface nif = en.nextElement();
	            Enumeration <InetAddress> inet = nif.getInetAddresses();
	            while (inet.hasMoreElements()) 
	            {
	                ip = inet.nextElement();
	                // Loopback and link-local addresses are skipped, and only strings that
	                // StringUtil.isIpAddress accepts are kept.
	                if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress())
	                {
	                    tmpIpddress = ip.getHostAddress().toString();
	                    if (StringUtil.isIpAddress(tmpIpddress))
	                    {
	                        // Later matches overwrite earlier ones, so the last qualifying address
	                        // across all interfaces wins; the result is null when none qualify.
	                        ipaddress = tmpIpddress;
	                    }
	                }
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	    	JXLog.e(JXLog.Module.network,sClassName , "getloclip", ex.getMessage(), ex);
	    }
	    
	    return ipaddress;
    }
}
