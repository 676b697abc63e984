/*
 * Holds one file part of a multipart form: its form field name, file name, content type and bytes.
 * The setters return this so a part can be built in one chain, and
 * HttpSocketConnectionLoader.formBody reads the four values back. formBody writes getData()
 * straight into the body, so the data must be set.
 */
package com.raldetix.http;

/**
 * One file part of a multipart/form-data form.
 */
public class FormFile {
	/**
	 * Used when setContentType is never called.
	 */
	private String contentType = "application/octet-stream";
	private byte[] data;
	private String formName;
	private String fileName;

	public FormFile setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public FormFile setData(byte[] data) {
		this.data = data;
		return this;
	}

	public FormFile setFormName(String formName) {
		this.formName = formName;
		return this;
	}

	public FormFile setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormName() {
		return formName;
	}

	public String getFileName() {
		return fileName;
	}
}
