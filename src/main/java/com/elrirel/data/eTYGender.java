/*
 * Genders whose ordinals 0, 1 and 2 match the integer gender codes elsewhere.
 */
package com.elrirel.data;

public enum eTYGender {
    Male,
    Female,
    Other;
}
