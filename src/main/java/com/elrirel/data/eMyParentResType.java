/*
 * Parent resource kinds: Unknown, Emoji or Comment, at ordinals 0 to 2.
 */
package com.elrirel.data;

public enum  eMyParentResType {
    Unknown,
    Emoji,
    Comment
}
