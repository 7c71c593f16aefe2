// Stand-in for adapster's Adapter (com.arthurivanets.adapster): the library is not served by Maven
// Central; persistentsearchview's suggestion list is built on it. The type items are handed when
// they create and bind their view holders.
package com.arthurivanets.adapster;

import java.util.List;

public interface Adapter<IT> {

    int getItemCount();

    List<IT> getItems();
}
