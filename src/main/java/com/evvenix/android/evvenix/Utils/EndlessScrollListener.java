package com.evvenix.android.evvenix.Utils;

import android.widget.AbsListView;

/**
 * Asks for the next page of a ListView once the last rows come near. The screen loads page 0
 * itself; this listener asks for page 1, 2, ... and asks again only after the rows of the page it
 * asked for have arrived, so an empty page ends the paging.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /**
     * How many rows may still be left below the visible ones when the next page is asked for.
     */
    private int visibleThreshold = 5;
    /**
     * The last page that onLoadMore accepted; 0 stands for the page the screen loads itself.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so nothing is asked for until the first rows of page 0 arrive.
     */
    private boolean loading = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A list that shrank was reset, so paging starts over after page 0.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // More rows than last seen means the page asked for has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // For example 10 rows with rows 3 to 7 visible: 3 + 5 + 5 >= 10 asks for the next page.
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            // If onLoadMore returns false, nothing changes, and the same page is asked for again
            // on the next scroll callback.
            if (onLoadMore(currentPage + 1, totalItemCount)) {
                currentPage++;
                loading = true;
            }
        }
    }

    /**
     * Left empty because paging is driven by onScroll alone.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads the given page; returns true when a request was started, so that the page counts as
     * asked for.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
