/*
 * Lists file extensions, one per constant, and checks whether a file name's extension matches any
 * of them.
 */
package com.renvalor.util;

import org.apache.commons.io.FilenameUtils;

public enum SupportedFileType {
	
	OUT("out"),
	GC("gc"),
	TXT("txt"),
	LOG("log"),
	HPROF("hprof"),
	BIN("bin"),
	PHD("phd"),
	DUMP("dump"),
	MDMP("mdmp"),
	DMP("dmp");
	
	private String[] extensionTypes;
	
	private SupportedFileType(String ... extensionTypes) {
		this.extensionTypes = extensionTypes;
	}
	
	public String fileExtension() {
		return extensionTypes[0];
	}
	
	public static String getSupportedEncodings() {
		StringBuilder content = new StringBuilder();
		for(SupportedFileType sft : SupportedFileType.values()) {
			// Each extension is followed by a comma and a space, so the text ends in "mdmp, dmp, "
			// with a trailing separator.
			content.append(sft.extensionTypes[0]).append(", ");
		}
		return content.toString();
	}
	
	public static boolean isFileTypeSupported(String input) {
		if(!StringUtil.isValid(input)) {
			return Boolean.FALSE;
		}
		
		for(SupportedFileType sft : SupportedFileType.values()) {
			String fileExtension = FilenameUtils.getExtension(input);
			// Matching is by substring of the lowercased extension, so app.LOGS passes through
			// log.
			if(fileExtension.toLowerCase().contains(sft.extensionTypes[0])) {
				return Boolean.TRUE;
			}
		}
		
		return Boolean.FALSE;
	}
	
}
