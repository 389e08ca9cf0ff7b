package com.velrerix.umap.data;

import java.util.List;

/**
 * The road network of a map: its road lines and the points they join.
 */
public class RoadNetowrk {
    private List<Line> lines;
    private List<Point> points;

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }
}
