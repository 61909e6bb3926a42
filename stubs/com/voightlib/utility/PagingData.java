// Stand-in for com.voightlib.utility.PagingData (framework not available): one page of a listing
// (1-based current page, rows per page, first/last row shown, totals), written from the webtop's callers.
package com.voightlib.utility;

import java.io.Serializable;

public class PagingData implements Serializable {

    public int currentPage = 1;
    private int displayNumRows;
    private int displayNumFrom;
    private int displayNumTo;
    private int totalRows;
    private int totalPages;

    public PagingData() {
    }

    public int getCurrentPage() { return currentPage; }
    public void setCurrentPage(int i) { currentPage = i; }
    public int getDisplayNumRows() { return displayNumRows; }
    public void setDisplayNumRows(int i) { displayNumRows = i; }
    public int getDisplayNumFrom() { return displayNumFrom; }
    public void setDisplayNumFrom(int i) { displayNumFrom = i; }
    public int getDisplayNumTo() { return displayNumTo; }
    public void setDisplayNumTo(int i) { displayNumTo = i; }
    public int getTotalRows() { return totalRows; }
    public void setTotalRows(int i) { totalRows = i; }
    public int getTotalPages() { return totalPages; }
    public void setTotalPages(int i) { totalPages = i; }
}
