/*
 * Resolves File objects for app data, preferring a directory under Constants.EX_DIR_NAME on
 * mounted external storage and falling back to the app's private file area. getFile calls
 * getExternalFile, which creates missing parent directories, and falls back to getInternalFile,
 * which creates an empty file. The two deleteOldTempFile overloads read temp-file records from
 * DatabaseHelper and map each one to external or internal storage by its isExternal flag. They
 * drop a record only once its file is gone.
 */
package com.aldatix.android.manager.util;

import android.content.Context;
import android.os.Environment;

import com.aldatix.android.manager.Constants;
import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.db.entity.TempPathEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class FileManager {
	/**
	 * The state is compared against MEDIA_MOUNTED, so a read-only mount does not count as mounted.
	 */
	public static boolean isExternalMounted() {
		return Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
	}

	/**
	 * ファイルオブジェクトを取得します。<BR>
	 * 外部ストレージがMOUNTEDの場合は外部ストレージ、それ以外の場合は内部ストレージを返します。<BR>
	 * 
	 * @param context
	 * @param fileDir
	 *            - ファイルパス
	 * @param fileName
	 *            - ファイル名
	 * @return File - ファイルオブジェクト
	 */
	public static File getFile(Context context, String fileDir, String fileName) {
		// 外部
		File file = getExternalFile(fileDir, fileName);

		// なければ内部!!
		if (file == null) {
			// getExternalFile returns null only when external storage is not mounted, so this
			// fallback runs in exactly that case. fileDir is ignored here because internal files
			// are addressed by name alone.
			file = getInternalFile(context, fileName);
		}

		return file;
	}

	/**
	 * Temporaryのコンテンツを格納するファイルオブジェクトを取得します。<BR>
	 * 外部ストレージがMOUNTEDの場合は外部ストレージ、それ以外の場合は内部ストレージを返します。<BR>
	 * 
	 * @param context
	 * @param fileName
	 *            - ファイル名
	 * @return File - コンテンツを格納するファイルオブジェクト
	 */
	public static File getTempFile(Context context, String fileName) {
		return getFile(context, Constants.TEMP_DIR_NAME, fileName);
	}

	/**
	 * ＜ファイル / ディレクトリ チェック＞
	 * 内部/外部 ストレージに該当するファイル or ディレクトリが存在するかチェックします。
	 */
	public static boolean exists(Context context, String fileDir, String fileName) {
		// A null directory becomes empty, so the external path becomes EX_DIR_NAME + "/" +
		// fileName.
		if (fileDir == null) {
			fileDir = "";
		}
		// 外部ストレージの場合
		if (isExternalMounted()) {
			File f = new File(Constants.EX_DIR_NAME + fileDir + "/" + fileName);
			if (f.exists()) {
				return true;
			}
		}
		// 内部ストレージ
		File f = context.getFileStreamPath(fileName);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	// 内部ストレージ
	public static File getInternalFile(Context context, String fileName) {
		try {
			// Opening and closing an output stream creates the file if it is absent. Errors are
			// swallowed, and the path is returned either way.
			OutputStream os = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			os.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return context.getFileStreamPath(fileName);
	}

	public static File getInternalTempFile(Context context, String fileName) {
		// Unlike getInternalFile, this creates nothing, which suits the delete loops that use it.
		return context.getFileStreamPath(fileName);
	}

	// 外部ストレージ
	public static File getExternalFile(String filePath, String fileName) {
		File file = null;

		if (filePath == null) {
			filePath = "";
		}

		if (isExternalMounted()) {
			// ファイルパスの設定
			filePath = Constants.EX_DIR_NAME + filePath + "/" + fileName;

			// The path is plain concatenation: filePath "tmp" and fileName "a.dat" give
			// EX_DIR_NAME + "tmp/a.dat", with a separator only before the file name.
			file = getFile(filePath);
		}
		return file;
	}

	public static File getExternalTempFile(String fileName) {
		return getExternalFile(Constants.TEMP_DIR_NAME, fileName);
	}

	private static File getFile(String path) {
		File file = new File(path);
		makeParentDir(file);
		return file;
	}

	/**
	 * 存在しない親ディレクトリを作る
	 */
	private static void makeParentDir(File file) {
		File parentDir = file.getParentFile();
		// mkdirs returns false when the directories already exist, so its result is not used.
		parentDir.mkdirs();
	}

	/**
	 * 指定バージョン以前のTempデータを消す
	 * DBに保存してあるパスを取得して削除する
	 * 
	 * @param context
	 */
	public static void deleteOldTempFile(Context context, String packageName, int currentVersion) {
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		// このパッケージの現在のバージョン以前のオールドデータを取得
		TempPathEntity[] items = helper.getTempDataOrLessVersion(packageName, currentVersion);
		if (items == null) {
			return;
		}
		File file = null;
		for (TempPathEntity item : items) {
			// Temporaryのファイルハンドルを取得する
			if (item.isExternal()) {
				// 外部ストレージのファイルオブジェクトを取得
				file = getExternalTempFile(item.getFileName());
			} else {
				// 内部ストレージのファイルオブジェクトを取得
				file = getInternalTempFile(context, item.getFileName());
			}

			// 消して、存在しなければDBからレコード削除
			if (file != null && (file.delete() || !file.exists())) {
				// A record is removed when the delete succeeds or the file was already missing. A
				// file that cannot be deleted keeps its record for a later pass. When external
				// storage is unmounted, file is null and external records stay.
				helper.deleteTempDataById(item.getId());
			}
		}
	}

	/**
	 * 指定した経過時間より古いTempデータを消す。
	 * DBに保存してあるパスを取得して削除する
	 * 
	 * @param context
	 * @param elapsedTime
	 */
	public static void deleteOldTempFile(Context context, long elapsedTime) {
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		// 経過時間以前のTMPデータを取得
		TempPathEntity[] items = helper.getTempDataByElapsedTime(elapsedTime);
		if (items == null) {
			return;
		}
		File file = null;
		for (TempPathEntity item : items) {
			// Temporaryのファイルハンドルを取得する
			if (item.isExternal()) {
				// 外部ストレージのファイルオブジェクトを取得
				file = getExternalTempFile(item.getFileName());
			} else {
				// 内部ストレージのファイルオブジェクトを取得
				file = getInternalTempFile(context, item.getFileName());
			}

			// 消して、存在しなければDBからレコード削除
			if (file != null && (file.delete() || !file.exists())) {
				// The same removal rule as the version-based overload applies here, but records
				// are selected by elapsed time instead of by package version.
				helper.deleteTempDataById(item.getId());
			}
		}
	}
}
