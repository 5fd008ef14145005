/*
 * Holds paging state for a list: whether more pages exist, the current page, the page size, the
 * total pages and the page's items. setCallback accepts a PaginationListener but stores nothing,
 * so no hook defined below is invoked from this class. Nothing keeps currentPage within totalPages
 * or derives hasMore from them; each value is whatever was last set.
 */
package com.w38s.model;

import java.util.ArrayList;

public class Pagination {
    private boolean hasMore;
    private int currentPage;
    private int pageSize;
    private int totalPages;
    /**
     * Null until setItems; the list is held as given, not copied.
     */
    private ArrayList<PaginationItem> items;

    public int getPageSize() {
        return pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public ArrayList<PaginationItem> getItems() {
        return items;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setCallback(PaginationListener callback) {
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setItems(ArrayList<PaginationItem> items) {
        this.items = items;
    }

    /**
     * Every hook has an empty body, so a subclass overrides only the ones it needs and the rest do
     * nothing.
     */
    public static class PaginationListener {
        public void onLoadStart(String url) {
        }

        public void onLoadSuccess(String response) {
        }

        public void onLoadError(String error) {
        }

        public void onEmpty(String empty) {
        }

        public void onRetry(String retry) {
        }

        public void onCancel(String cancel) {
        }

        public void onRefresh(String refresh) {
        }
    }

    /**
     * One entry of a page: title, url, index and count; setWeight, setRating and setNote accept
     * values but keep nothing.
     */
    public static class PaginationItem {
        private String title;
        private String url;
        private int index;
        private int count;

        public String getTitle() {
            return title;
        }

        public int getCount() {
            return count;
        }

        public int getIndex() {
            return index;
        }

        public String getUrl() {
            return url;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setWeight(int weight) {
        }

        public void setRating(int rating) {
        }

        public void setNote(String note) {
        }
    }
}
