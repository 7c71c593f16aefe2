/*
 * Caches computed curve pairs for point lists so repeated shapes skip the offset computation.
 * getCurvesClosed and getCurvesOpen first open a disk store, then build a key from point hashes,
 * border widths, total point count and a kind number. They look the key up in memory, then on
 * disk, and only on a miss compute the curves and store them. Entries are kept unshifted, and
 * offsetx/offsety are applied per call, so one entry serves the same shape at any position. Map
 * access is guarded by locking the map, while disk writes and trimming run on a background pool.
 * One shared instance is reached through getInstance.
 */
package com.airbnb.lottie.model.layer

import android.graphics.PointF
import android.util.Pair
import analytics.KeyValueDB
import analytics.PerfTracker
import app.animation.timeline.cacheKey
import app.animation.timeline.hashPoints
import app.animation.timeline.offsetCurvePairs
import app.config.MakerHub
import app.geometry2.PathMeshUtils
import app.geometry2.PolygonOffset
import app.util2.AppLogger
import app.util2.ThreadPools
import com.elrirel.utils.FileUtils

class PathCache {
    private val stats: PerfTracker = PerfTracker("path cache")
    /**
     * The limit applies to the summed point counts of cached items, not to the number of entries.
     */
    private val maxCacheSize: Int = 40000
    private var database: KeyValueDB? = null
    private val cache: HashMap<String, CurveCacheItem> = HashMap()

    /**
     * Orders items by ascending stamp, so the least recently used come first.
     */
    class StampComparator : Comparator<CurveCacheItem> {
        override fun compare(o1: CurveCacheItem, o2: CurveCacheItem): Int = compareValues(o1.stamp, o2.stamp)
    }

    private fun addToCache(
        pts: List<List<PointF>>,
        id: String,
        curves: List<Pair<List<List<PointF>>, List<List<PointF>>>>,
        aug_border_width: Int,
        deflate_border_width: Int
    ) {
        // total number of points held by all curve pairs
        var count = 0
        // Counts points in both halves of every pair; for example, a pair with two source lists of
        // 10 points and one result list of 15 gives 35.
        for (spair in curves) {
            val orig = spair.first
            for (pts in orig) {
                count += pts.size
            }

            val curved = spair.second
            for (pts in curved) {
                count += pts.size
            }
        }

        val item = CurveCacheItem(id, System.currentTimeMillis(), count, aug_border_width, deflate_border_width, curves)
        // The memory entry is visible at once, while the disk write and trim run later on the
        // pool. The trim takes the same lock again on that thread.
        synchronized(cache) {
            cache.put(id, item)
            ThreadPools.submitNonNetwork(Runnable {
                database?.putObject(id, item)
                trimCache()
            })
        }
    }

    /**
     * Does nothing while the total is within 40000. Beyond that it removes oldest entries until
     * the total is under 20000; for example, a total of 45000 drops entries until the remaining
     * count is below 20000.
     */
    private fun trimCache() {
        synchronized(cache) {
            var current_count = 0
            for (v in cache.values) {
                current_count += v.count()
            }

            if (current_count <= maxCacheSize) {
                return
            }

            val values = ArrayList<CurveCacheItem>()
            for (v in cache.values) {
                values.add(v)
            }

            if (values.size > 1) {
                values.sortWith(StampComparator())
            }

            // drop the least recently used items until the total falls below half the limit
            for (v in values) {
                current_count -= v.count()
                // Calling this while holding the lock keeps the id taken from the snapshot present
                // in the map.
                removeItem(v.id, v)
                if (current_count < (maxCacheSize / 2)) {
                    break
                }
            }
        }
    }

    /**
     * Only the memory map is emptied; entries already written to disk can still be loaded back by
     * loadFromCache.
     */
    fun clearCache() {
        synchronized(cache) {
            cache.clear()
        }
    }

    /**
     * A disk hit is copied into memory. Every hit gets a fresh stamp so trimming treats it as
     * recent. The curves come back without any offset applied.
     */
    fun loadFromCache(
        pts: List<List<PointF>>,
        id: String
    ): List<Pair<List<List<PointF>>, List<List<PointF>>>>? =
        synchronized(cache) {
            var item = cache.get(id)
            if (item == null) {
                item = database?.getObject(id) as CurveCacheItem?
                if (item == null) {
                    return null
                }

                cache.put(id, item!!)
            }

            item!!.stamp = System.currentTimeMillis()
            // removeItem during trimming looks entries up by item.id, so a loaded item's id must
            // equal its map key.
            item!!.id = id
            item!!.curves
        }

    fun getCurvesClosed(
        pts: List<List<PointF>>,
        isclosed: Boolean,
        aug_border_width: Int,
        deflate_border_width: Int,
        offsetx: Int,
        offsety: Int
    ): List<Pair<List<List<PointF>>, List<List<PointF>>>>? {
        // The first call may delete old cache folders before the store opens.
        ensureDatabaseOpen()
        // Type 1 marks closed curves, type 3 open ones offset here and type 2 those built in
        // getCurvesOpen, so the same points never share an entry across kinds.
        val id = buildCacheKey(pts, aug_border_width, deflate_border_width, if (isclosed) 1 else 3)
        var curves = loadFromCache(pts, id)
        if (curves != null) {
            stats.recordSelfHit()
            // No offset is part of the key, so the stored curves are shifted for this caller only.
            return offsetCurvePairs(curves, offsetx, offsety)
        }
        else {
            stats.recordSelfMiss()
        }

        // A null result is not cached, so the next call with the same input computes again.
        curves = PolygonOffset.offsetPolygons(isclosed, pts, aug_border_width, deflate_border_width)
        return if (curves != null) {
            addToCache(pts, id, curves, aug_border_width, deflate_border_width)
            offsetCurvePairs(curves, offsetx, offsety)
        }
        else {
            null
        }
    }

    fun getCurvesOpen(
        pts: List<List<PointF>>,
        aug_border_width: Int,
        deflate_border_width: Int,
        offsetx: Int,
        offsety: Int
    ): List<Pair<List<List<PointF>>, List<List<PointF>>>>? {
        ensureDatabaseOpen()
        val id = buildCacheKey(pts, aug_border_width, deflate_border_width, 2)
        var curves = loadFromCache(pts, id)
        if (curves != null) {
            stats.recordSelfHit()
            return offsetCurvePairs(curves, offsetx, offsety)
        }
        else {
            stats.recordSelfMiss()
        }

        // The built lists are only read from here on, so they are held under the read-only type.
        @Suppress("UNCHECKED_CAST")
        curves = PathMeshUtils.buildOffsetPairs(pts, aug_border_width, deflate_border_width) as List<Pair<List<List<PointF>>, List<List<PointF>>>>?
        return if (curves != null) {
            addToCache(pts, id, curves, aug_border_width, deflate_border_width)
            offsetCurvePairs(curves, offsetx, offsety)
        }
        else {
            null
        }
    }

    /**
     * Runs whenever the store is not yet open. It clears the contents of pathdb, and deletes
     * pathdb1 only when it exceeds 20 × 1024 × 1024 = 20971520 bytes. The live store is pathdb2.
     */
    private fun cleanupDatabaseFiles() {
        val context = MakerHub.getApplication()
        val folder = FileUtils.getAppDir("pathdb", context)
        var folderPath = folder?.getAbsolutePath()
        if (FileUtils.isDirectoryPath(folderPath)) {
            FileUtils.deleteDirContents(folderPath)
        }

        val folder1 = FileUtils.getAppDir("pathdb1", context)
        folderPath = folder1?.getAbsolutePath()

        if (FileUtils.getPathSize(folderPath) > (20 * 1024 * 1024)) {
            FileUtils.deleteDirPath(folderPath, false)
        }
    }

    /**
     * If opening fails, the error is logged and database stays null. The cache then works from
     * memory only, and every later call retries the open and the cleanup.
     */
    private fun ensureDatabaseOpen() {
        if (database == null) {
            val ctx = MakerHub.getApplication()
            cleanupDatabaseFiles()
            val folder = FileUtils.getAppDir("pathdb2", ctx)
            database = KeyValueDB.openRepaired(folder?.absolutePath)
            if (database == null) {
                AppLogger.error(cacheKey, ("failed to open path cachedb"))
            }
        }
    }

    private fun buildCacheKey(
        pts: List<List<PointF>>,
        aug_border_width: Int,
        deflate_border_width: Int,
        type: Int
    ): String {
        // For example, type 1, two lists hashing to h1 and h2 with 3 and 4 points, and widths 5
        // and 2 give "v8_1_h1h2_5_2_7". The hashes are joined with no separator.
        val builder = StringBuilder("v8_" + type + "_")
        var size = 0
        for (i in pts.indices) {
            val list = pts[i]
            val code = hashPoints(list)
            size += list.size
            builder.append(code)
        }

        val path_id = builder.append("_" + aug_border_width + "_" + deflate_border_width + "_" + size).toString()
        return path_id
    }

    /**
     * Throws if the id is absent from the map.
     */
    private fun removeItem(id: String, item: CurveCacheItem) {
        val r = cache.remove(id)
        if (r == null) {
            throw IllegalStateException(("failed to find id:" + id))
        }
    }

    companion object {
        private val instance: PathCache = PathCache()

        fun getInstance(): PathCache = instance
    }
}
