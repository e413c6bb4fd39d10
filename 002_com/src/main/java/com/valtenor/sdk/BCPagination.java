/*
 * Holds four int paging counters (objectCount, pageCount, page, perPage), all zero at
 * construction, with unchecked getters and setters; no rule ties the values to each other.
 */
package com.valtenor.sdk;

public class BCPagination
{
	public int getObjectCount() { return objectCount; }
	public void setObjectCount(int value) { objectCount = value; }
	
	public int getPageCount() { return pageCount; }
	public void setPageCount(int value) { pageCount = value; }
	
	public int getPage() { return page; }
	public void setPage(int value) { page = value; }
	
	public int getPerPage() { return perPage; }
	public void setPerPage(int value) { perPage = value; }	
	
	private int objectCount = 0;
	private int pageCount = 0;
	private int page = 0;
	private int perPage = 0;
}
