// Stand-in for adapster's ItemResources (com.arthurivanets.adapster): the library is not served by
// Maven Central. Marker of the shared resources (colours, fonts) an adapter hands its items.
package com.arthurivanets.adapster.markers;

public interface ItemResources {
}
