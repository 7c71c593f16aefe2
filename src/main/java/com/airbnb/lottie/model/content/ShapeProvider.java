/*
 * Declares no members; ShapeRectangle implements it as a type tag.
 */
package com.airbnb.lottie.model.content;

public interface ShapeProvider {
}
