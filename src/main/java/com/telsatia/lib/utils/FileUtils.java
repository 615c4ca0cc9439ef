/*
 * Static helpers for files and streams: recursive delete, writing a byte array to a path, reading
 * a stream or raw resource as UTF-8 text, and extracting a zip archive under a directory. Most
 * failures come back as a false or null result, or are dropped, rather than thrown. raw2String
 * opens the resource and leaves decoding to inputStream2String, while unzipFile opens the archive
 * and passes it through an overload to the InputStream extractor.
 */
package com.telsatia.lib.utils;

import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	private static final String TEXT_ENCODING = "utf-8";

	/**
	 * Depth-first: children go before their directory, because File.delete fails on a non-empty
	 * directory. The first child that can't be deleted stops the walk and returns false, leaving
	 * the rest in place; for a plain file only the final delete runs.
	 */
	public static boolean deleteFile(File file) {
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0 ; i < children.length ; i++) {
				boolean success = deleteFile(new File(file, children[i]));
				if (!success)
					return false;
			}
		}
		return file.delete();
	}

	/**
	 * Returns false for a null name or array, or when opening or writing throws. FileOutputStream
	 * opens without append, so any existing content is replaced by the whole array.
	 */
	public static boolean exportToFile(String fileName, byte[] contents) {
		if (fileName == null || contents == null)
			return false;

		boolean result = false;
		BufferedOutputStream bos = null;
		try {
			File file = new File(fileName);
			if (!file.exists())
				file.createNewFile();

			bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(contents);

			result = true;
		} catch (NotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (NotFoundException e) {
					// ignore
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return result;
	}

	/**
	 * Lines are rejoined with "\n", so CRLF and lone CR endings become "\n" and a trailing "\n" is
	 * added even when the input has none: "a\r\nb" yields "a\nb\n". Null comes back only for a
	 * null stream, an empty stream gives "", and a read error returns the text read so far.
	 */
	public static String inputStream2String(InputStream is) {
		String contents = null;
		if (is != null) {
			BufferedReader reader = null;
			InputStreamReader streamReader = null;
			StringBuilder stBuilder = new StringBuilder();
			String buff = "";
			try {
				streamReader = new InputStreamReader(is, TEXT_ENCODING);
				reader = new BufferedReader(streamReader);
				buff = reader.readLine();
				while (buff != null) {
					stBuilder.append(buff).append("\n");
					buff = reader.readLine();
				}
			} catch (UnsupportedEncodingException e) {
				// return what has been read so far
			} catch (IOException e) {
				// return what has been read so far
			} finally {
				// Closing the BufferedReader also closes the wrapped reader and the caller's
				// stream, so the stream can't be read again afterwards.
				if (reader != null) {
					try {
						reader.close();
					} catch (UnsupportedEncodingException e) {
						// ignore
					} catch (IOException e) {
						// ignore
					}
				}
				if (streamReader != null) {
					try {
						streamReader.close();
					} catch (UnsupportedEncodingException e) {
						// ignore
					} catch (IOException e) {
						// ignore
					}
				}
			}
			contents = stBuilder.toString();
		}

		return contents;
	}

	/**
	 * An unknown resource id gives null.
	 */
	public static String raw2String(Resources resources, int raw) {
		String contents = null;
		InputStream is = null;
		try {
			is = resources.openRawResource(raw);
			contents = inputStream2String(is);
		} catch (NotFoundException e) {
			contents = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (NotFoundException e) {
					// ignore
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return contents;
	}
	
	public static void unzipFile(String zipFileName, String path){
		FileInputStream is;
		try {
			is = new FileInputStream(zipFileName);
		} catch (Exception e1) {
			return;
		}
		try {
			unzipFileByInputStream(is, path);
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * The cast picks the InputStream overload; without it the call would resolve to this same
	 * method and recurse.
	 */
	public static void unzipFileByInputStream(FileInputStream is, String outPath){
		unzipFileByInputStream((InputStream) is, outPath);
	}
	
	/**
	 * Returns false when the archive can't be read or an entry can't be written whole.
	 */
	public static boolean unzipFileByInputStream(InputStream is, String outPath){ //NOSONAR - unzip Exception(Can't handle here)
		ZipInputStream in = null;
		try {
			byte[] buffer = new byte[4096];

			in = new ZipInputStream(is);
			ZipEntry entry;
			String arrStr[] = null;
			StringBuilder strBuilder = new StringBuilder();
			while((entry = in.getNextEntry()) != null){
				// Splitting on "/" lets parent folders be made one level at a time and lets ".."
				// segments be found: "a/b/c.txt" gives ["a","b","c.txt"], depth 3.
				arrStr = entry.getName().split("/");
				// skip entries that would escape the output directory
				if (Arrays.asList(arrStr).contains("..")) {
					continue;
				}
				int depth = arrStr.length;

				strBuilder.setLength(0);
				strBuilder.append(outPath);
	
				// Every segment but the last is created under outPath, growing the path so each
				// mkdir already has its parent: for "a/b/c.txt" this makes outPath/a, then
				// outPath/a/b.
				for(int i=0; i<depth-1; i++){
					strBuilder.append("/").append(arrStr[i]);
					File newDir = new File(strBuilder.toString());
					if(!newDir.exists()){
						newDir.mkdir();
					}
				}
	
				// A directory entry such as "a/b/" splits to ["a","b"], since split drops trailing
				// empty strings, so the loop made only outPath/a and mkdirs adds the last level.
				if(entry.isDirectory()){
					File destDir = new File(outPath + "/" + entry.getName());
					if(!destDir.isDirectory()){
						destDir.mkdirs();
					}
				}else{
					FileOutputStream os = new FileOutputStream(outPath+"/"+entry.getName(), false);
					try {
						// Copies until read returns -1 at the end of this entry; an exception
						// while writing goes to the outer catch, with the file still closed by the
						// finally.
						for(int n; (n = in.read(buffer)) != -1 && n != 0; ){
							os.write(buffer, 0, n);
						}
						in.closeEntry();
					} finally {
						os.close();
					}
				}
			}
		} catch (Exception e) { // NOSONAR
			// Any exception, a malformed archive included, gives false; files already extracted
			// stay on disk.
			return false;
		} finally {
			try {
				// Closing the ZipInputStream also closes the stream passed in, so the caller's
				// stream is used up whether extraction succeeds or not.
				if (in != null)
					in.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return true;
	}
}
