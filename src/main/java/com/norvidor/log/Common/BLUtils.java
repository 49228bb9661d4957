/*
 * Helper routines for the log service: they pack a file or folder tree into a zip archive, decide
 * from modification times whether a log file is kept, deleted or due for sending, and compare
 * days. The time checks read and write the SharedPreferences that LogService opens in its
 * onCreate, which store each log file's last-modified time under its file name. isSendCrash and
 * successful uploads write that value and isEditFile compares against it, so a file counts as
 * edited only when its disk time differs from the stored one. Those static preference fields must
 * be set before any of these checks run.
 */
package com.norvidor.log.Common;

import com.norvidor.log.Service.LogService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BLUtils {
	/**
	 * Buffer size for the stream wrappers and the copy array: 1024 * 1024 = 1,048,576 bytes.
	 */
	private static final int BUFF_SIZE = 1024 * 1024; // 1M Byte
	/**  
     * 压缩文件（夹）  
     * @param resFileList 要压缩的文件（夹）  
     * @param zipFile 生成的压缩文件  
     */    
    public static void zipFiles(File resFileList, File zipFile){    
        ZipOutputStream zipout = null;
        try {
			// On any IOException while writing, the archive is deleted, so callers can test its
			// existence to know whether packing worked.
			if(!zipFile.exists())
				zipFile.createNewFile();
			zipout = new ZipOutputStream(new BufferedOutputStream( new FileOutputStream(zipFile), BUFF_SIZE)); 
			// An empty root path makes the top entry name just resFile's own name, so a single
			// file becomes one entry at the archive root.
			zipFile(resFileList, zipout, "");
        } catch(IOException e) {  
            e.printStackTrace();
            zipFile.delete();
        } finally {
        	// Closing the zip stream writes the archive's central directory; if that fails the
        	// archive is unusable, so it is deleted as well.
        	try {
        		if(zipout != null)
					zipout.close();
			} catch (IOException e) {
				e.printStackTrace();
				zipFile.delete();
			}
        }    
    }
    /** 
     *  
     * @param resFile 需要压缩的文件（夹） 
     * @param zipout 压缩的目的文件 
     * @param rootpath 压缩的文件路径 
     */  
    @SuppressWarnings("unused")
    private static void zipFile(File resFile,ZipOutputStream zipout,String rootpath) throws IOException {
    	// Builds the entry name relative to the top item: zipping a folder logs that holds a.txt
    	// gives "logs" first, then "logs" + separator + "a.txt" for the child.
    	rootpath = rootpath + ( rootpath.trim().length() == 0 ? "" : File.separator ) + resFile.getName();
        try {
            // Reinterprets the name's ISO-8859-1 bytes as GB2312 before it becomes the entry name;
            // an unsupported encoding is only printed.
            rootpath = new String(rootpath.getBytes("8859_1"), "GB2312");
            // Folders get no entry of their own; only their files are added, so an empty folder
            // leaves nothing in the archive.
            if (resFile.isDirectory()) {
                File[] fileList = resFile.listFiles();
                for (File file : fileList) {
                    zipFile(file, zipout, rootpath);
                }
            } else {
                byte buffer[] = new byte[BUFF_SIZE];
                BufferedInputStream in = null;
                try{
                	in = new BufferedInputStream(new FileInputStream(resFile), BUFF_SIZE);
	                // The entry is opened only after the input file opened, so a missing file is
	                // skipped with a printed stack trace instead of aborting the whole archive.
	                zipout.putNextEntry(new ZipEntry(rootpath));
	                int realLength;
	                while ((realLength = in.read(buffer)) != -1) {
	                    zipout.write(buffer, 0, realLength); 
	                }
                } catch(FileNotFoundException e1) {
                    e1.printStackTrace();
                }finally {
                	try {
                		if(in != null)
            				in.close();
            			// Closing each file's entry here lets the next putNextEntry start a fresh
            			// one.
            			if(zipout != null) {
            				zipout.flush();
            				zipout.closeEntry();
            			}
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes the file and returns false once it is four or more whole hours old, because the age
     * divided by 3,600,000 ms must exceed 3: an age of 3 h 59 min gives 3 and keeps it, while 4 h
     * gives 4 and deletes it. Missing or non-regular files return false without deletion.
     */
    public static boolean keepIfRecent(File f) {
		if (f == null || !f.isFile() || !f.exists())
			return false;
		long oldTime = f.lastModified();
		long nowTime = System.currentTimeMillis();
		if ((nowTime - oldTime) / (1000 * 60 * 60) > 3) {
			f.delete();
			return false;
		}
		return true;
	}
    /**
     * Returns true while the file's age divided by LogService.UPDATE_INTERVAL is at most 3, which
     * with the 5-minute interval means under 20 minutes. Older files get their last-modified time
     * stored under their name, which makes isEditFile report them unchanged until they are
     * modified again.
     */
    public static boolean isSendCrash(File f) {
		if (f == null || !f.isFile() || !f.exists())
			return false;
		long oldTime = f.lastModified();
		long nowTime = System.currentTimeMillis();
		if ((nowTime - oldTime) / LogService.UPDATE_INTERVAL > 3) {
			LogService.editor.putLong(f.getName(), oldTime);// 记录上次编辑时间
			LogService.editor.commit();
			return false;
		}
		return true;
	}
    // 判断文件是否有编辑过
    public static boolean isEditFile(File f1) {
    	if(f1 == null)
    		return false;
    	// A name never stored reads 0, so any existing file counts as edited on first sight;
    	// File.lastModified returns 0 for a missing file, which then compares equal and gives
    	// false.
    	long time = LogService.LogTimeSP.getLong(f1.getName(), 0);// 上次编辑时间
    	long nowTime = f1.lastModified();// 文件修改时间
		if(time != nowTime){
			return true;
		}
		return false;
    }
    /**   
     * 复制单个文件   
     * @param oldPath String 原文件路径   
     * @param newPath String 复制后路径   
     */   
    public void copyLogFile(String oldPath, String newPath) {   
    	InputStream inStream = null;
    	FileOutputStream fs =null;
    	try {   
    		int byteread = 0;   
    		File oldfile = new File(oldPath);   
    		// A missing source makes the call do nothing, and exceptions are printed rather than
    		// thrown, so callers cannot tell whether the copy happened.
    		if (oldfile.exists()) { 
    			inStream = new FileInputStream(oldPath); 
    			fs = new FileOutputStream(newPath);   
    			byte[] buffer = new byte[1444];   
    			while ( (byteread = inStream.read(buffer)) != -1) {   
    				fs.write(buffer, 0, byteread);   
    			}   
    		}   
    	}catch (Exception e) {   
    		e.printStackTrace();   
    	}finally {
			try {
				if(inStream != null)
					inStream.close();
				if(fs != null)
					fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }  
	/**
	 * Compares the file's modification day with today, both formatted yyyy-MM-dd in the default
	 * time zone, so a file written at 23:59 the day before does not count.
	 */
	public static boolean isToday(File f) {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");            //格式化对象  
		String str=sdf.format(new Date(f.lastModified()));
		if(getFileName().equals(str))
			return true;
		return false;
	}

	/**
	 * Returns the current date formatted yyyy-MM-dd, the day string isToday compares against.
	 */
	public static String getFileName()
	   { 
	       SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd"); 
	       String fileName = format.format(new Date(System.currentTimeMillis())); //当前时间 
	 
	       return fileName; 
	   }
	
}
