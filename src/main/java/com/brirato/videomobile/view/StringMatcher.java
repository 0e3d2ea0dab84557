/*
 * Tests whether key occurs as a contiguous run in src. The match must start at the first character
 * of src that equals key's first character, and the two strings are then compared one character at
 * a time.
 */
package com.brirato.videomobile.view;

public class StringMatcher {
	
	public static boolean match(String src, String key){
		int idxsrc = 0;
        int idxkey = 0;
        boolean ret = false;
        
        // Null input, or a key longer than src, gives false; an empty key skips the loop and gives
        // true.
        if(src != null && key != null && key.length() <= src.length()){
	        while(idxkey < key.length()){
	        	if(key.charAt(idxkey) == src.charAt(idxsrc)){
	        		idxsrc++;
	        		idxkey++;
	        	}else if(idxkey > 0){
	        		// a partial match was interrupted
	        		break;
	        	}else{
	        		idxsrc++;
	        	}
	        	
	        	if(idxsrc >= src.length()){						
	        		break;
	        	}
	        	
	        	if(idxkey >= key.length()){
	        		break;
	        	}
	        }
        
	        if(idxkey == key.length()){
	        	ret = true;
	        }
        }
        
        return ret;
	}
}
