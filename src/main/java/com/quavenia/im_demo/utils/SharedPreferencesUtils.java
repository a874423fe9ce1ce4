/*
 * Reads and writes typed settings in a preferences file chosen per user. The file is named from
 * the last logged-in user name plus "_share_date", while that name is itself kept in the shared
 * "share_date" file. After setUserWhenLogin records a new name, getParam and setParam work on that
 * user's file. The value type is chosen by the simple class name of the value or default: String,
 * Integer, Boolean, Float or Long.
 */
package com.quavenia.im_demo.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

	private static final String FILE_NAME = "share_date";
    private static final String USER_FILE_NAME = "_share_date";

    /**
     * The default's runtime class selects the getter, so the default must be non-null. Any other
     * type, such as Double, returns null, and callers cast the Object result.
     */
    public static Object getParam(Context context, String key, Object defaultObject){      
    	// A stored user name "u1" selects the file "u1_share_date".
    	String userFileName = (String)getUserName(context) + USER_FILE_NAME;
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(userFileName, Context.MODE_PRIVATE);
          
        if("String".equals(type)){
            return sp.getString(key, (String)defaultObject);
        }else if("Integer".equals(type)){
            return sp.getInt(key, (Integer)defaultObject);
        }else if("Boolean".equals(type)){
            return sp.getBoolean(key, (Boolean)defaultObject);
        }else if("Float".equals(type)){
            return sp.getFloat(key, (Float)defaultObject);
        }else if("Long".equals(type)){
            return sp.getLong(key, (Long)defaultObject);
        }      
        return null;
    }
    public static Object getUserName(Context context){
    	String user_name_key = "lastest_user_name";
        String name = "";
        // type is always "String" here, so only the first branch runs; it returns the stored name
        // or the empty default.
        String type = name.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
          
        if("String".equals(type)){
            return sp.getString(user_name_key, name);
        }else if("Integer".equals(type)){
            return sp.getInt(user_name_key, (Integer)(Object)name);
        }else if("Boolean".equals(type)){
            return sp.getBoolean(user_name_key, (Boolean)(Object)name);
        }else if("Float".equals(type)){
            return sp.getFloat(user_name_key, (Float)(Object)name);
        }else if("Long".equals(type)){
            return sp.getLong(user_name_key, (Long)(Object)name);
        }      
        return null; 
    }

    /**
     * Unsupported value types skip the put, but the commit still runs. commit writes synchronously
     * before returning.
     */
    public static void setParam(Context context, String key, Object object){
    	String userFileName = getUserName(context) + USER_FILE_NAME;
        String type = object.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(userFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit(); 
          
        if("String".equals(type)){
            editor.putString(key, (String)object);
        }else if("Integer".equals(type)){
            editor.putInt(key, (Integer)object);
        }else if("Boolean".equals(type)){
            editor.putBoolean(key, (Boolean)object);
        }else if("Float".equals(type)){
            editor.putFloat(key, (Float)object);
        }else if("Long".equals(type)){
            editor.putLong(key, (Long)object);
        }
        editor.commit();    
    }
    
    public static void setUserWhenLogin(Context context, String object){
    	String user_name_key = "lastest_user_name";
        // object is declared String, so only the first branch can run. A null argument throws at
        // getClass.
        String type = object.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit(); 
          
        if("String".equals(type)){
            editor.putString(user_name_key, object);
        }else if("Integer".equals(type)){
            editor.putInt(user_name_key, (Integer)(Object)object);
        }else if("Boolean".equals(type)){
            editor.putBoolean(user_name_key, (Boolean)(Object)object);
        }else if("Float".equals(type)){
            editor.putFloat(user_name_key, (Float)(Object)object);
        }else if("Long".equals(type)){
            editor.putLong(user_name_key, (Long)(Object)object);
        }
        editor.commit();   
    }
}
