package com.privevia.selfclse.timing.business.utils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class RegexNameFileFilter  implements FTPFileFilter {
    private String regexStr = null;
	
	public RegexNameFileFilter(String regexStr){
		this.regexStr = regexStr;
	}
	
	/**
	 * Tests if a specified file should be included in a file list.
	 * 
	 * @param f
	 *            The file to be tested
	 * @return True if the file does match the regex
	 */
	public boolean accept(FTPFile f) {
		boolean result = false;

		try {
			// A null pattern rejects every file.
			if(regexStr !=null){
				// The whole name must match, not just part of it, and the pattern is recompiled
				// for each file.
				result = Pattern.matches(regexStr, f.getName());
			}
		} catch (PatternSyntaxException pse) {
			// An invalid pattern is reported here and passed on, so the listing fails.
			pse.printStackTrace();
			throw pse;
		}

		return result;
	}

	public static void main(String[] args) {
		String regexStr = "^910_[0-9]{8,8}_[0-9]{10,14}_(TB_EExitSum|TB_EEXITSUM)[.]txt$";
		boolean result = Pattern.matches(regexStr,"910_20160422_14613113702555_TB_EEXITSUM.txt");
		System.out.println(result);
	}
}
