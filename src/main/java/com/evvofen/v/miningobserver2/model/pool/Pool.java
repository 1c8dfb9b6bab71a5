package com.evvofen.v.miningobserver2.model.pool;

/**
 * One row of the Pool table. Its id is the pool type that picks the data source.
 */
public class Pool {
    private long id;
    private String title;

    public Pool() {
    }

    public Pool(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
