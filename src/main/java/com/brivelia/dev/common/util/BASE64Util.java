/*
 * Converts between strings and Base64 text with the com.rt encoder and decoder, turning failures
 * into null or the unchanged input.
 */
package com.brivelia.dev.common.util;

import com.rt.BASE64Decoder;
import com.rt.BASE64Encoder;

import java.io.IOException;

public class BASE64Util {
	
	/** 
	   * BASE64解密，失败时返回null
	   */  
	  public static String decryptBASE64(String key)  {
		  String decString;
		  
		  try {
			// Decoded bytes are read back as UTF-8.
			decString=new String(new BASE64Decoder().decodeBuffer(key),"utf-8");
		} catch (IOException e) {
			decString=null;
			e.printStackTrace();
		}
		  
		 
		  
	  
	    return decString;  
	  }  
	  
	  /** 
	   * BASE64加密，失败时返回原字符串
	   */  
	  public static String encryptBASE64(String key) {
	    
		  String encString=key;
		  
		  try {
			// The input is turned into bytes with the platform default charset, while
			// decryptBASE64 reads bytes as UTF-8.
			encString=new BASE64Encoder().encodeBuffer(key.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	      
	    return encString;  
	  }  

}
