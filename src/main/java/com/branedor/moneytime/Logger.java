/*
 * Writes a line-based text log to external storage, prefixing each line with 'i' for input or 'o'
 * for output. The constructor empties the file. Any I/O failure, then or later, sets mLogFilename
 * to null, after which every write returns without doing anything.
 */
package com.branedor.moneytime;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Logger {
	private String mLogFilename = null;

	public final static char CMD_TOKEN = 'i';
	public final static char OUTPUT_TOKEN = 'o';

	public Logger(String logName) {
		mLogFilename = Environment.getExternalStorageDirectory()+"/"+logName;
		
		try {
			FileWriter fstream = new FileWriter(mLogFilename);
			BufferedWriter out = new BufferedWriter(fstream);
			out.close();
			fstream.close();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			mLogFilename = null;
		}
	}

	public void writeInput(String text) {
		writeData(CMD_TOKEN, text);
	}
	
	public void writeOutput(String text) {
		writeData(OUTPUT_TOKEN, text);
	}

	private void writeLine(String text) {
		if (mLogFilename == null)
			return;

		// The file is reopened in append mode for each line and closed before returning, so no
		// writer is held between calls.
		try (FileWriter fstream = new FileWriter(mLogFilename, true);
			 BufferedWriter out = new BufferedWriter(fstream)) {
			out.write(text+"\n");
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			mLogFilename = null;
		}
	}
	
	private void writeData(char c, String text) {
		if (mLogFilename == null)
			return;
		
		// Multi-line text becomes several prefixed lines, so input "1\n2" logs "i 1" and "i 2";
		// split drops trailing empty lines.
		String[] lines = text.split("\n");
		for (int i=0 ; i<lines.length ; i++)
			writeLine(c + " " + lines[i]);
	}

}
