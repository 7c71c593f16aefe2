/*
 * Kinds of emoji image: static, animated, or unknown when undetermined.
 */
package com.elrirel.data;

public enum eMyEmojiImageType {
   eMyEmojiImageType_StaticImage,
    eMyEmojiImageType_AnimatedImage,
    eMyEmojiImageType_Unknown
}
