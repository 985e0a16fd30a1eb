/*
 * Static file helpers that read a whole text file into a String and report a file's size in
 * megabytes of 1024*1024 bytes.
 */
package com.sollemex.routeshoot.io;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.ui.MainActivity;
import com.sollemex.routeshoot.util.Alerts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public abstract class Utils {
	// Reads a text file into a String.
		public static String readFile(String filePath){

			File file=new File(filePath);

			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				// Each line gets the platform separator appended, including the last, so a
				// two-line file a, b yields a+ls+b+ls.
				String ls = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
					stringBuilder.append(ls);
				}
				return stringBuilder.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(OutOfMemoryError o){
				o.printStackTrace();
				Alerts.showAlertDialog(MainActivity.Context, R.string.error_file_too_big);
			}finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached after a caught IOException or OutOfMemoryError; by then the finally block
			// has closed the reader.
			return "";
		}

		public static double getFileLengthMB(String filePath){
			File file=new File(filePath);
			// Example: 3145728 bytes gives 3.0, and a missing file has length 0, giving 0.0.
			return ((double)file.length()/ (double)(1024*1024));
		}
}
