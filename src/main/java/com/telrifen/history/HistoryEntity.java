/*
 * Holds one history row, with a getter and a setter for each column.
 */
package com.telrifen.history;

/**
 * One row of the history table: a scanned photo, its keywords, its time (yyyy-MM-dd HH:mm:ss) and
 * the result url.
 */
public class HistoryEntity {
	/**
	 * The row id.
	 */
	private int id;
	private String imgpath;
	private String keywords;
	/**
	 * The time is kept as a formatted string, not as a number.
	 */
	private String createtime;
	private String url;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImgpath() {
		return imgpath;
	}

	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
