/*
 * Helpers for external storage: one returns a folder named after the package and creates it if
 * absent, the other checks whether free space exceeds a requested size. They share no state.
 */
package com.dravinex.zqFlashlight.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SDCardUtil {
	
    /**
    * 获取SDCard卡根
    */
	public static File getExternalRoot(Context context) {
		File retVal= Environment.getExternalStorageDirectory();
		if (retVal!=null){
			// determine <external storage>/<package id> folder
			retVal= new File(retVal, context.getPackageName());
			// create folder if necessary
			if(!retVal.exists()) {
				// If the folder can't be created the result is null, so callers must handle null.
				if(!retVal.mkdir()) {
					retVal= null;
				}
			}
		}
		return retVal;
	}
	
	static public boolean isExternalStorageEnough(int desSize){
		boolean retval = false;
		
		String state = Environment.getExternalStorageState();  
		if(Environment.MEDIA_MOUNTED.equals(state)) {  
			// 获取可用的外部存储空间  
			File root = Environment.getExternalStorageDirectory();  
			StatFs sf = new StatFs(root.getPath());    
			long bSize = sf.getBlockSize();  
			int bAvaliableCount = sf.getAvailableBlocks();  
			// Free bytes are available blocks times block size, as a long; e.g. 1000 blocks of
			// 4096 bytes give 4,096,000, so desSize 1,000,000 returns true, while an equal size or
			// unmounted storage returns false.
			if( desSize < (bAvaliableCount * bSize) ){
				retval = true;
			} else {
				retval = false;    
			}
		} 
			
		return retval;
	}
}
