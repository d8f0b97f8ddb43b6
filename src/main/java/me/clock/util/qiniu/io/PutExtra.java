package me.clock.util.qiniu.io;

import java.util.HashMap;

/**
 * Options of one upload.
 */
public class PutExtra {
	/** checkCrc value: compute the CRC-32 of the file and send it, so the service checks it. */
	public static final int AUTO_CRC32 = 1;

	/** Extra form fields sent with the file; the service keeps those starting with "x:". */
	public HashMap<String, String> params = new HashMap<String, String>();
	public int checkCrc;
}
