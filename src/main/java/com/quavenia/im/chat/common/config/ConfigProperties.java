/*
 * Loads a properties resource once into a shared singleton and answers string lookups by key, with
 * an optional fallback value. The first getInstance call builds the object, and its constructor
 * runs load, which reads the resource named by CONFIG_FILENAME relative to this class's package.
 * If the resource is missing or unreadable, only a warning is logged and lookups see an empty (or
 * partly filled) Properties, so they return null or the supplied default. The class also holds the
 * key names and built-in defaults that callers pass to or compare with these lookups.
 */
package com.quavenia.im.chat.common.config;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigProperties {
	public static final String VERSION = "2.3.0";
	public static final int DEFAULT_PORT = 443;
	public static final String DEFAULT_IP = "api.chatservice.example";
	/**
	 * Resource name of the configuration file.
	 */
	private static final String CONFIG_FILENAME = "config.properties";

	/*
	 * key name
	 */
	public static final String KEY_ICE = "ice";
	/**
	 * Key for the server address; callers may fall back to DEFAULT_IP through getProperty(key,
	 * def).
	 */
	public static final String KEY_IP = "server.ip";		
	public static final String KEY_PORT = "server.port";

	/**
	 * Domain keys for one-to-one, group chat and chat room addressing; the constant names are
	 * spelled as they are and callers must use them exactly.
	 */
	public static final String KEY_IM_DOAMIN = "im.domain";
	public static final String KEY_IM_GROUPCHAT_DOAMIN = "im.groupchat.domain";
	public static final String KEY_IM_CHATROOM_DOAMIN = "im.chatroom.domain";

	/*
	 * Default dms
	 */
	public static final String DEFAULT_DMS_CONFIG = "dms.configuration";
	public static final String DEFAULT_DMS_CONTENT="ewogICJjb2RlIiA6IDIwMCwKICAibWVzc2FnZSIgOiAic3VjY2VzcyIsCiAgInRpbWVzdGFtcCIgOiAxNDQ2NTk5OTAzNDI3LAogICJpbSIgOiBbIHsKICAgICJwb3J0IiA6IDUyMjIsCiAgICAicHJvdG9jb2wiIDogInhtcHAiLAogICAgImRvbWFpbiIgOiAiamlheGluY2xvdWQuY29tIiwKICAgICJpcCIgOiAiMTEyLjc0LjEzOS4xMTYiCiAgfSBdLAogICJyZXN0IiA6IFsgewogICAgInBvcnQiIDogNDQzLAogICAgInByb3RvY29sIiA6ICJodHRwcyIsCiAgICAiZG9tYWluIiA6ICJqaWF4aW5jbG91ZC5jbyIsCiAgICAiaXAiIDogIjEyMC4yNS4xMjguMjQwIgogIH0gXSwKICAiaWNlIiA6IFsgewogICAgInBvcnQiIDogMzQ3OCwKICAgICJwcm90b2NvbCIgOiAidGNwL3VkcCIsCiAgICAiZG9tYWluIiA6ICJqaWF4aW5jbG91ZC5jb20iLAogICAgImlwIiA6ICIxMTIuNzQuNjQuMTgzIgogIH0gXSwKICAiZnQiIDogewogICAgIlZvaWNlRHVyYXRpb24iIDogNjAsCiAgICAiRmlsZU1heFNpemUiIDogNTEyMDAsCiAgICAiVm9pY2VTdWZmaXgiIDogIm1wMyxtNGEsYWNjLGFtciwzZ3AiLAogICAgIkltYWdlTWF4U2l6ZSIgOiAxMDI0MCwKICAgICJWaWRlb1N1ZmZpeCIgOiAibXA0LDNncCIsCiAgICAiSW1hZ2VTdWZmaXgiIDogImpwZyxwbmcsZ2lmLGJtcCIsCiAgICAiVmlkZW9EdXJhdGlvbiIgOiA2MAogIH0sCiAgInZlcnNpb24iIDogIjEuMCIsCiAgInZhbGlkaXR5IiA6ICIzNjAwIgp9";

	private static final String className = "properties";
	public static ConfigProperties instance;
	private Properties properties;

	private ConfigProperties() {
		load();
	}

	/**
	 * Lazy creation under the class lock, so concurrent first calls still build and load only one
	 * instance; every later call also takes the lock.
	 */
	public static synchronized ConfigProperties getInstance() {
		if (instance == null) {
			instance = new ConfigProperties();
		}
		return instance;
	}

	/**
	 * Properties is created before the stream is opened, so getProperty never meets a null map
	 * even when loading fails.
	 */
	private void load() {
		InputStream input = null;
		try {
			properties = new Properties();
			// A relative name resolves against this class's package; a missing resource yields
			// null, and Properties.load(null) then throws NullPointerException, which the catch
			// below turns into a warning.
			input = getClass().getResourceAsStream(CONFIG_FILENAME);
			properties.load(input);
		} catch (Exception e) {
			JXLog.w(Module.config, className, "load", "load config exception");
		} finally {
			if (input != null) {
				try {
					// Close errors are ignored because the values have already been read or the
					// load has already failed.
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public String getProperty(String key) {
		// Returns null for an absent key; values loaded from a properties file are always strings,
		// so the cast holds.
		return (String) properties.get(key);
	}

	/**
	 * Falls back only when the key is absent, not when its value is empty: with "server.port=" in
	 * the file, getProperty(KEY_PORT, "443") returns "".
	 */
	public String getProperty(String key, String def) {
		String result = (String) properties.get(key);
		if (result == null) {
			result = def;
		}
		return result;
	}
	

}
