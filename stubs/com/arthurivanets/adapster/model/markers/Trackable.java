// Stand-in for adapster's Trackable (com.arthurivanets.adapster): the library is not served by
// Maven Central. An item with a stable key, by which a trackable adapter finds it.
package com.arthurivanets.adapster.model.markers;

public interface Trackable<K> {

    K getTrackKey();
}
