/*
 * Generates random identifiers: either a plain random UUID string or a longer one that also
 * carries the current time.
 */
package com.velrerix.umap.utils;

import android.text.TextUtils;

import java.util.UUID;

public class MapUUID {

    public static String uuid() {
        return UUID.randomUUID().toString();
    }
    
    public static String generateUUID() {
    	return generateUUID(null);
    }
    
    public static String generateUUID(String preStr) {
    	long currTime = System.currentTimeMillis();
    	int random = (int)(Math.random() * 999999);
    	String uuid = uuid();
    	if (!TextUtils.isEmpty(uuid)) {
    		uuid = uuid.replaceAll("-", "");
    	}

		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(preStr)) {
			sb.append(preStr).append("-");
		}
    	
        // The result looks like prefix-<32 hex digits>-<epoch millis>-<0..999998>, and the prefix
        // part is left out when preStr is null or empty.
        sb.append(uuid)
        	.append("-")
        	.append(currTime)
        	.append("-")
        	.append(random);
    	return sb.toString();
    }
}
