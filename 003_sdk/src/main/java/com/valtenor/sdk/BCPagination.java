/*
 * Mutable holder for list pagination: total object count, page count, current page and items per
 * page.
 */
package com.valtenor.sdk;

class BCPagination {

    private int objectCount;
    private int pageCount;
    private int page;
    private int perPage;

    public int getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(int value) {
        this.objectCount = value;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int value) {
        this.pageCount = value;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int value) {
        this.page = value;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int value) {
        this.perPage = value;
    }

    /**
     * All four counters start at zero. The setters accept any int, negatives included, and nothing
     * checks that they agree with one another.
     */
    public BCPagination() {
        objectCount = 0;
        pageCount = 0;
        page = 0;
        perPage = 0;
    }
}
