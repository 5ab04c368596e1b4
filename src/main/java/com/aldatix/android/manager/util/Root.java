/*
 * Guesses whether the device is rooted by running "cat default.prop", collecting all its output,
 * and looking for the ro.secure property. A value of 0 yields true. A missing property or an I/O
 * error yields false.
 */
package com.aldatix.android.manager.util;

import java.io.IOException;
import java.io.InputStream;

public class Root {

	private Root() {

	}

	/**<PRE>
	 * Androidのroot権限を取得しているかどうか調べます。<br>
	 * "default.prop"を読み込み、<br>
	 * "ro.secure" プロパティの値を見て、<br> 
	 * rootが取得されているかどうか決めます。
	 * プロパティの値が、"0"の場合はrootが取得されている、それ以外の場合は取得されていない...とします。<br>
	 * rootが取れているかどうか調べるのに決定的な方法ではありません。
	 * 
	 * </PRE>
	 * @return rootが取得されている場合は、trueを返します。
	 * 取得されていない場合はfalseを、また読み込み中にIOエラーが発生した場合もfalseを返します。
	 */
	public static final boolean isRooted() {
		boolean is_rooted = false;
		Process p = null;
		try {
			// default.propをcatして、読み込む。
			p = Runtime.getRuntime().exec("cat default.prop");
			InputStream is = p.getInputStream();
			byte[] buffer = new byte[1024];
			StringBuilder buff = new StringBuilder();
			int read;
			// read returns -1 at end of stream, so the loop gathers the whole output in 1024-byte
			// chunks.
			while ((read = is.read(buffer)) > 0) {
				buff.append(new String(buffer, 0, read));
			}
			// 行ごとに分解。
			String[] strs = buff.toString().split("\n");
			// "="で分解して、keyとvalueに分ける。
			for (String str : strs) {
				// 余分な空白は削る。
				str = str.replace(" ", "");
				// Spaces were already stripped, so "ro.secure = 0" splits into "ro.secure" and
				// "0".
				String[] key_val = str.split("=");
				// "ro.secure"プロパティが見つかった場合
				if ("ro.secure".equalsIgnoreCase(key_val[0])) {
					// 値が"0"の場合root権限あり。
					is_rooted = "0".equalsIgnoreCase(key_val[1]);
					break;
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			// destroy runs in finally so the child process is ended on both the normal path and
			// the error path.
			if (p != null) {
				// Ends the process and closes its streams.
				p.destroy();
			}
		}
		return is_rooted;
	}
}
