/*
 * URL load outcomes: Ok at ordinal 0, then four failure reasons.
 */
package com.elrirel.data;

public enum eUrlFailedType {
  Ok,  LoadFailed, NotFound, Timeout, NotAuthorized;

}
