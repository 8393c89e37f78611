/*
 * Reads typed values from parameter text shaped like "Action=del&id=123". getStrByKey does all the
 * parsing, and the other methods convert its result or fall back to a default.
 */
package com.privevia.selfclse.timing.business.utils;

import org.apache.commons.lang.StringUtils;

/**
 * 作业参数公共工具
 * 
 */
public class JobParamUtil {

	private static final String BOOLEAN_STRING = "true";

	/**
	 * Only the exact lowercase "true" gives true; a missing key, "TRUE" or "yes" all give false.
	 */
	public static Boolean getBooleanByKey(String param, String key) {
		String value = getStrByKey(param, key);
		return BOOLEAN_STRING.equals(value);
	}

	/**
	 * A blank or missing value gives defaultValue; non-numeric text makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static Integer getIntegerByKey(String param, String key, Integer defaultValue) {
		String value = getStrByKey(param, key);
		return StringUtils.isBlank(value) ? defaultValue : Integer.valueOf(value);
	}
	
	public static String getStrByKey(String param, String key, String defaultValue){
		String value = getStrByKey(param,key);
		return StringUtils.isBlank(value) ? defaultValue: value;
	}

	public static String getStrByKey(String param, String key) {
		if(StringUtils.isBlank(param)) {
			return null;
		}
		String[] arrSplit = param.split("[&]");
		String[] arrSplitEqual = null;    
        for (String strSplit : arrSplit) {
        	// For "a=b=c" the pieces are a, b and c, and b is returned; "a=" splits to one piece
        	// because trailing empties are dropped, so it is skipped.
        	arrSplitEqual = strSplit.split("[=]");
        	if(arrSplitEqual.length > 1){
        		if(key.equals(arrSplitEqual[0])){
        			return arrSplitEqual[1];
        		}
        	}
        }
		return null;
	}

	public static Long getLongByKey(String param, String key,
			Long defaultValue) {
		String value = getStrByKey(param, key);
		return StringUtils.isBlank(value) ? defaultValue : Long.valueOf(value);
	}
	
	public static void main(String[] args) {
		System.out.println(getStrByKey("Action=del&id=123", "Action"));
	}

}
