package com.weldatec.files;

public class AttachmentLoader {
	public static AttachmentLoader getInstance() throws ClassNotFoundException {
		return null;
	}
}
