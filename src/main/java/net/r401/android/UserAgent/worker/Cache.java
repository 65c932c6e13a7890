/*
 * Stores one text file per URI in a "ua_cache" folder under the app's files directory, named by
 * the hex SHA digest of the URI so the name is fixed at construction. Callers check hasContent and
 * isFresh, then readContent or writeContent. deleteOlderThan prunes the shared folder by age and
 * also empties a same-named folder under the app's cache directory. The folder is created on first
 * lookup if absent.
 */
package net.r401.android.UserAgent.worker;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 各アプリ毎に用意されるキャッシュ機能
 *
 */
public class Cache {
	private Context context = null;
	private File file;
	private String hash;

	public Cache(Context context, String uri) {
		this.context = context;
		// The hash is kept as well as the file because isFresh compares it with the fallback name.
		hash = hashKey(uri);
		file = new File(getFilesCacheDir(), this.hash);
	}

	/**
	 * キャッシュファイルの置き場を返す
	 *
	 * @return キャッシュファイルの置き場所オブジェクト
	 */
	private File getFilesCacheDir() {
		String dirName = "ua_cache";

		File dir = new File(context.getFilesDir(), dirName);
		if (!dir.isDirectory()) {
			//noinspection ResultOfMethodCallIgnored
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * 文字を一方向ハッシュで暗号化しファイル名を返す。
	 *
	 * @param key UriなどファイルID
	 * @return 暗号化されたファイル名文字列
	 */
	private static String hashKey(String key) {

		String hashURI;
		byte[] plainText;

		plainText = key.getBytes();
		try {
			// If the "SHA" algorithm is unavailable, every URI maps to the same fallback file name
			// "tmpfile".
			MessageDigest messageDigest = MessageDigest.getInstance("SHA");
			messageDigest.update(plainText);
			hashURI = toHex(messageDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			hashURI = "tmpfile";
		}

		return hashURI;

	}

	private static String toHex(byte b[]) {
		StringBuilder hexString = new StringBuilder();
		for (byte aB : b) {
			// Masking turns a negative byte into 0 to 255, and the zero pad keeps two digits per
			// byte: byte -1 becomes "ff", byte 10 becomes "0a".
			int i = aB & 0xff;
			if (i < 0x10) {
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(i));
		}
		return hexString.toString();
	}

	/**
	 * Acts on every file in the folder, not only this instance's file, so any Cache instance can
	 * run the cleanup.
	 */
	public void deleteOlderThan(int days) {
		/*** ファイル寿命 以前 ***/
		long stand = System.currentTimeMillis() - (long) days * 24 * 3600 * 1000;

		// 標準キャッシュディレクトリを監視
		for (File file : getFilesCacheDir().listFiles()) {
			// For days = 7 the cutoff is now minus 604,800,000 ms; a lastModified of 0 means the
			// time is unknown, so such files are kept.
			if (file.lastModified() != 0 && file.lastModified() < stand) {
				//noinspection ResultOfMethodCallIgnored
				file.delete();
			}
		}

		clearCacheDir();
	}




	/**
	 * キャッシュフォルダをクリアする
	 */
	private void clearCacheDir() {
		/*** 標準キャッシュディレクトリを空にする ***/
		File[] files = getCacheDir().listFiles();
		// Deletes without an age check, so every file in the cache-directory folder goes on each
		// deleteOlderThan call.
		for (File file : files) {
			//noinspection ResultOfMethodCallIgnored
			file.delete();
		}
	}

	/**
	 * @return 短命なキャッシュディレクトリを返す。
	 */
	private File getCacheDir() {
		String dirName = "ua_cache";

		File dir = new File(context.getCacheDir(), dirName);
		if (!dir.isDirectory()) {
			//noinspection ResultOfMethodCallIgnored
			dir.mkdir();
		}
		return dir;
	}


	public int getFileCount() {
		return getFilesCacheDir().listFiles().length;
	}


	public String readContent() {
		// Stays empty if the file cannot be opened or read, so failure and an empty file look the
		// same to callers.
		String s = "";
		FileInputStream in;
		try {
			in = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line gets a newline appended, so the result always ends with "\n" even if
				// the file did not.
				sb.append(line).append("\n");
			}
			reader.close ();
			s = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}

	public boolean delete() {
		return file.delete();
	}

	public void writeContent(String value) throws IOException {
		// Deleting first makes the new write start from a fresh file, which resets its
		// modification time for isFresh.
		file.delete();
		try (FileOutputStream fileOutPutStream = new FileOutputStream(file)) {
			fileOutPutStream.write(value.getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The cause is not attached; callers only see a bare IOException.
			throw new IOException();
		}
	}

	public Boolean hasContent() {
		if (file.exists()) {
			// A zero-length file is deleted and reported as absent, so an empty write never counts
			// as cached content.
			if (file.length() == 0) {
				//noinspection ResultOfMethodCallIgnored
				file.delete();
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public Boolean isFresh(int minutes) {
		// For minutes = 10 the cutoff is now minus 600,000 ms; a file changed after that is fresh.
		long expireMills = System.currentTimeMillis() - (long) minutes * 60 * 1000;

		// The fallback file is deleted here, so it is never reported fresh.
		if (hash.equals("tmpfile")) {
			//noinspection ResultOfMethodCallIgnored
			file.delete();
		}
		if (file.lastModified() != 0 && file.lastModified() > expireMills) {
			return true;
		} else {
			// A stale file is deleted before returning false; a missing file has lastModified 0
			// and is left alone.
			if (file.lastModified() != 0) {
				delete();
				return false;
			} else {
				return false;
			}
		}
	}
}
