/*
 * Holds one page of a paged listing as an id, a page number and an active flag that callers can
 * switch at any time.
 */
package com.telsalix.search.pagination;

public class Page {

    private String id;
    private int pageNumber;
    private boolean active;

    private Page(){
        this.active = false;
    }

    /**
     * Active keeps its default of false, so a page built here starts inactive.
     */
    public Page(String id, int pageNumber){
        this.id = id;
        this.pageNumber = pageNumber;
    }

    public String getId() {
        return id;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
