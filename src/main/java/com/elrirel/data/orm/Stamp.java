/*
 * Stores one long stamp per string key in the Stamps table; saving a Stamp whose key already
 * exists replaces that row because of the REPLACE conflict action.
 */
package com.elrirel.data.orm;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.Model;

@Table(name = "Stamps")
public class Stamp extends Model {
    @Column(name = "key", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String key;
    @Column(name = "stamp")
    public long stamp;

    public Stamp(){
        super();
    }

    public static void deleteTable(){
        deleteTable("Stamps");
    }
}
