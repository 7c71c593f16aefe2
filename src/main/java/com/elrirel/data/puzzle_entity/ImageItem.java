/*
 * Holds three public lists for one image item: Coordinates, move names as strings, and RectEdge
 * edges. The getters hand back the stored lists themselves, and only coordinates has a setter.
 */
package com.elrirel.data.puzzle_entity;

import java.util.List;

public class ImageItem {

    public List<Coordinates> coordinates;
    public List<String> canmoves;
    public List<RectEdge> moveEdges;

    public ImageItem() {
    }

    public List<String> getCanmoves() {
        return canmoves;
    }

    public List<Coordinates> getCoordinates() {
        return coordinates;
    }

    public List<RectEdge> getMoveEdges() {
        return moveEdges;
    }


    public void setCoordinates(List<Coordinates> mCoordinates) {
        coordinates = mCoordinates;
    }
}
