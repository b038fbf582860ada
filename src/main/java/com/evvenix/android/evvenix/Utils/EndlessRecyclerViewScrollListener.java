package com.evvenix.android.evvenix.Utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page of a RecyclerView once the last items come near. The screen loads page 0
 * itself; this listener asks for page 1, 2, ... and asks again only after the items of the page it
 * asked for have arrived, so an empty page ends the paging.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * How many items may still be left below the last visible one when the next page is asked for.
     */
    private int visibleThreshold = 5;
    /**
     * The last page asked for; 0 stands for the page the screen loads itself.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so nothing is asked for until the first items of page 0 arrive.
     */
    private boolean loading = true;
    private LinearLayoutManager layoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // A list that shrank was reset, so paging starts over after page 0.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // If the list was emptied, this waits for page 0 again. If it shrank but is not empty,
            // the next page may be asked for at once.
            loading = totalItemCount == 0;
        }
        // More items than last seen means the page asked for has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // For example 10 items with item 4 the last visible: 4 + 5 >= 10 - 1 asks for the next page.
        if (!loading && lastVisibleItemPosition + visibleThreshold >= totalItemCount - 1) {
            // Counted before the call, so the first call gets page 1. Unlike the ListView
            // listener, the page counts as asked for whatever onLoadMore does.
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    /**
     * totalItemsCount is the item count at the time of asking, which can serve as the offset of
     * the new page.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
