/*
 * Holds one favourites row, with a getter and a setter for each column.
 */
package com.telrifen.history;

/**
 * One row of the myfavourite table. createtime is in epoch milliseconds; favourited is
 * Dao.FAVOURITED or Dao.UNFAVOURITED.
 */
public class MyFavouriteEntity {
	private int id;
	private String url;
	private String keyword;
	/**
	 * Unlike HistoryEntity's string time, this is a number of milliseconds.
	 */
	private long createtime;
	/**
	 * Holds the favourite state as an int flag.
	 */
	private int favourited;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public int getFavourited() {
		return favourited;
	}

	public void setFavourited(int favourited) {
		this.favourited = favourited;
	}
}
