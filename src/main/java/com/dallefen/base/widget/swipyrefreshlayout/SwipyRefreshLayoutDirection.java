/*
 * Lists the swipe directions with integer codes 0, 1 and 2. getFromInt finds a direction by linear
 * search and returns BOTH for any unknown code; for example, 7 gives BOTH.
 */
package com.dallefen.base.widget.swipyrefreshlayout;

/**
 * Available swipe directions
 */
public enum SwipyRefreshLayoutDirection {
    TOP(0), BOTTOM(1), BOTH(2);

    private int mValue;

    SwipyRefreshLayoutDirection(int value) {
        mValue = value;
    }

    public static SwipyRefreshLayoutDirection getFromInt(int value) {
        for (SwipyRefreshLayoutDirection direction : SwipyRefreshLayoutDirection.values()) {
            if (direction.mValue == value) {
                return direction;
            }
        }
        return BOTH;
    }
}
