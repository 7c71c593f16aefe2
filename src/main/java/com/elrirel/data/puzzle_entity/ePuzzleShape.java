package com.elrirel.data.puzzle_entity;

/**
 * Outline class of a puzzle layout.
 */
public enum ePuzzleShape {
    Square,//方形
    Rectangle,//矩形,
    Other//其它

}
