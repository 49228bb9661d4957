/*
 * Upload URLs kept as public non-final statics, so callers can repoint them.
 */
package com.norvidor.log.Common;

public class BLCommon {
	// 内网上传地址
	public static String UPDATA_NET = "http://localhost:8081/upload";
	// 外网上传地址
	public static String UPDATA_OUT_NET = "http://localhost:8080/upload";
}
