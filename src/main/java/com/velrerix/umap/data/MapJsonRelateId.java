package com.velrerix.umap.data;

/**
 * Gson model of a virtual path or wall in map.json: its type and the ids of the points it links.
 */
public class MapJsonRelateId {
    private String type;
    private String[] data;

    public void setType(String type) {
        this.type = type;
    }

    public void setData(String[] data) {
        this.data = data;
    }
}
