/*
 * Converts Android Path contours into lists of PointF and builds grown or shrunk versions of them
 * with JTS geometry operations. pathToPoints samples each contour at 1-unit steps, simplifies the
 * samples, snaps near-closed ends and splits the result through PolygonValidator. offsetPath,
 * buildBorders, buildOffsetContours and buildOffsetPairs then offset each curve. offsetCurve does
 * the shared work: closed curves go through polygon buffering with a retry loop driven by an
 * OffsetStepper, and open curves go through OffsetCurveBuilder. mergeCurves orients augmented and
 * deflated results so they can be joined. The PointF objects are mutable and often shared between
 * lists, so rounding or translating one changes it in every list that holds it.
 */
package app.geometry2

import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.util.Pair
import app.animation.timeline.samePixel
import app.async.Predicate
import app.util2.AppLogger
import app.util2.ListUtils
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.operation.buffer.BufferParameters
import org.locationtech.jts.operation.buffer.OffsetCurveBuilder

object PathMeshUtils {

  @JvmField
  var enabled: Boolean = true

  /**
   * Grows the path for a positive diff and shrinks it for a negative one, after rounding diff to
   * whole pixels. A diff that rounds to 0 returns the same Path instance, an empty sampling resets
   * and returns the caller's path, and a failed offset returns a new empty Path. Example: diff
   * -2.6 rounds to -3, giving augment 0 and deflate 3, and the second element of each result pair
   * is drawn.
   */
  @JvmStatic
  fun offsetPath(path: Path, diff: Float): Path{
    var diff_round = Math.round(diff).toFloat()
    if(diff_round == 0f){
      return path
    }
    var points = pathToPoints(path, true)
    if(points.size < 1){
      // This empties the caller's own Path object; it does not make a new one.
      path.reset()
      return path
    }
    for(cur_curve in points){
      for(i in cur_curve){
        roundPoint(i)
      }
      ListUtils.hasDuplicates(cur_curve)
      // The appended vertex is the same PointF object as index 0, not a copy.
      if(cur_curve.size > 0){
        //close the curve
        cur_curve.add(cur_curve[0])
      }
    }
    // Splits the signed offset into two non-negative widths, so only one of them is ever non-zero.
    var augment = if(diff_round > 0) diff_round else 0f
    var deflate = if(diff_round < 0) -diff_round else 0f
    var lst = PolygonOffset.offsetPolygons(true, points, augment.toInt(), deflate.toInt())
    var ret = Path()
    if(lst == null || lst.size < 1){
      return ret //something error
    }
    // The first element of each pair holds the augmented contours and the second holds the
    // deflated ones.
    var use_out = diff_round > 0
    for(i in lst){
      var cur_target = if(use_out) i.first else i.second
      for(j in cur_target){
        ret.moveTo(j[0].x, j[0].y)
        for(p in j){
          ret.lineTo(p.x, p.y)
        }
      }
      ret.close()
    }
    return ret
  }

  /**
   * Rounds in place to the nearest integer, with halves rounding up: 2.5 becomes 3 and -2.5
   * becomes -2. A null point is ignored.
   */
  @JvmStatic
  fun roundPoint(p: PointF?){
    if(p == null){
      return
    }
    p.x = Math.round(p.x).toFloat()
    p.y = Math.round(p.y).toFloat()
  }
  /**
   * Shifts every point in place. A PointF that appears twice, such as the closing vertex appended
   * in offsetPath, is shifted twice.
   */
  @JvmStatic
  fun translatePoints(originalpts: List<List<PointF>>, offset_x: Float, offset_y: Float) {
    for(cur_pts in originalpts){
      for(p in cur_pts){
        p.x += offset_x
        p.y += offset_y
      }
    }
  }

  /**
   * Every sampled contour is appended to originalpts, even when offset is 0. For a positive
   * offset, retries lower the offset toward 0 and may reach it. Example: 2.5 retries at 1.5 and
   * 0.5, then stops because 0.5 - 1 is below 0. A negative offset climbs toward 0 in the same way.
   */
  @JvmStatic
  fun buildBorders(path: Path, forceclose: Boolean, offset: Float, originalpts: MutableList<MutableList<PointF>>, border_curve_pairs: MutableList<Pair<MutableList<MutableList<PointF>>, MutableList<MutableList<PointF>>>>) {
    //offset the path depends the offset for both sides
    //then add new curver pairs to the border_curve_pairs
    //between the original path and offset curves
    var pts = pathToPoints(path,forceclose)
    originalpts.addAll(pts)
    if(offset == 0f){
      return
    }
    for(target_pts in pts){
      if(target_pts.size < 1){
        continue
      }
      // A curve counts as closed only when it has at least 3 points and samePixel holds for its
      // ends.
      var isclosed = isClosedCurve(target_pts)
      if(offset > 0){
        var outer_offseted = mutableListOf<MutableList<PointF>>()
        offsetCurve(target_pts, isclosed, offset, outer_offseted, object : OffsetStepper{
          override fun step(curoffset: Float): Float {
            return curoffset - 1
          }

          override fun canStep(curoffset: Float): Boolean {
            return curoffset - 1 >= 0f
          }
        })
        // The copy gives the pair its own PointF objects, separate from the ones stored in
        // originalpts.
        var unoffsetinner = ListUtils.mutableListOf(copyPoints(target_pts))
        var pair = Pair(unoffsetinner, outer_offseted)
        border_curve_pairs.add(pair)
      }else{
        var inner_offseted = mutableListOf<MutableList<PointF>>()
        offsetCurve(target_pts, isclosed, offset , inner_offseted, object : OffsetStepper{
          override fun step(curoffset: Float): Float {
            return curoffset + 1
          }

          override fun canStep(curoffset: Float): Boolean {
            return curoffset + 1 <= 0f
          }
        })
        var unoffsetouter = ListUtils.mutableListOf(copyPoints(target_pts))
        var pair = Pair(unoffsetouter, inner_offseted)
        border_curve_pairs.add(pair)
      }
    }
  }

  /**
   * Creates a new PointF for each point, so changing the copy leaves the source untouched. An
   * empty input gives an empty list.
   */
  fun copyPoints(curves: List<PointF>): MutableList<PointF> {
    var ret =  ArrayList<PointF>(curves.size)
    for(p in curves){
      ret.add(PointF(p.x, p.y))
    }
    return ret
  }

  /**
   * Returns true, meaning drop, when i lies within 1 unit on both axes of the last kept point. The
   * reference moves only on kept points, so slow drift still survives. Example: 0, 0.6, 1.2 drops
   * 0.6 but keeps 1.2.
   */
  private fun dedupeStep(ref: Ref.ObjectRef<PointF?>, i: PointF): Boolean {
    var last = ref.element
    if(last != null){
      if(isNear(last, i)){
        return true
      }else{
        ref.element = i
        return false
      }
    }else{
      ref.element = i
      return false
    }
  }

  /**
   * Sums (x2 - x1)(y2 + y1) over every edge, including the edge from the last point back to the
   * first. A positive sum means clockwise in y-up axes, which is the opposite of the visual sense
   * on a y-down screen. Example: square (0,0),(1,0),(1,1),(0,1) sums to -2, giving false. An empty
   * list sums to 0, also false.
   */
  fun isClockwise(polygon: List<PointF>): Boolean {
    var sum = 0.0
    for (i in polygon.indices) {
      val p1 = polygon[i]
      val p2 = polygon[(i + 1) % polygon.size]
      sum += (p2.x - p1.x).toDouble() * (p2.y + p1.y)
    }
    return sum > 0
  }


  /**
   * toInt truncates the widths toward zero, so 2.9 becomes 2. The result may be null.
   */
  fun offsetPolygons(pts: List<List<PointF>>, augment_width: Float, deflate_width: Float): MutableList<Pair<MutableList<MutableList<PointF>>, MutableList<MutableList<PointF>>>>? {

    var ret = PolygonOffset.offsetPolygons(true, pts, augment_width.toInt(), deflate_width.toInt())
    return ret
  }

  /**
   * Curves where neither width is positive add nothing. A width of 0 is replaced by a new list
   * holding the same PointF objects. The strict steppers never retry at offset 0. Example: augment
   * 3 retries at 2 and 1, then stops because 1 - 1 > 0 fails. A pair is kept only when both sides
   * produced at least one curve.
   */
  fun buildOffsetPairs(curves: List<List<PointF>>, augment_width: Int, deflate_width: Int): MutableList<Pair<MutableList<MutableList<PointF>>, MutableList<MutableList<PointF>>>> {
    var ret = mutableListOf<Pair<MutableList<MutableList<PointF>>, MutableList<MutableList<PointF>>>>()
    //offset the path depends the offset for both sides
    //then add new curver pairs to the border_curve_pairs
    //between the original path and offset curves
    for(target_pts in curves){
      if(target_pts.size > 0){
        var isclosed = isClosedCurve(target_pts)
        var curpts = target_pts

        if(augment_width > 0 || deflate_width > 0){
          var aug_pt = mutableListOf<MutableList<PointF>>()
          if(augment_width != 0){
            offsetCurve(curpts, isclosed, augment_width.toFloat(), aug_pt, OffsetShrinkStrict())
          }else{
            aug_pt.add(curpts.toMutableList())
          }
          var deflate_pt = mutableListOf<MutableList<PointF>>()
          if(deflate_width != 0){
            offsetCurve(curpts, isclosed, - deflate_width.toFloat(), deflate_pt,OffsetGrowStrict())
          }else{
            deflate_pt.add(curpts.toMutableList())
          }
          if(aug_pt.size > 0 && deflate_pt.size > 0){
            ret.add(Pair(aug_pt, deflate_pt))
          }else{
            AppLogger.error("MyMeshUtils", "aug_pt.size:%d == 0 or deflate_pt.size:%d == 0" ,aug_pt.size, deflate_pt.size )
          }
        }
      }
    }
    return ret
  }

  /**
   * Builds a new list in reverse order that holds the same PointF objects.
   */
  fun reversedCopy(polygon: List<PointF>): MutableList<PointF> {
    var ret = ArrayList<PointF>(polygon.size)
    for(i in polygon.size-1 downTo 0 ){
      ret.add(polygon[i])
    }
    return ret
  }
  /**
   * Passing the same list as both arguments leaves it empty, because it is cleared before it is
   * read.
   */
  fun reverseInto(polygon: List<PointF>, output: MutableList<PointF>) {
    output.clear()
    for(i in polygon.size-1 downTo 0 ){
      output.add(polygon[i])
    }
  }
  /**
   * For closed input, only the first curve of each set decides the orientation, and an empty set
   * throws. The output lists augmented curves oriented so isClockwise is true, followed by
   * deflated curves oriented so it is false. For open input, augmented curve i and deflated curve
   * i are deduped, oriented and joined into one list. Curves are skipped when either side is empty
   * or has no matching index.
   */
  fun mergeCurves(isClosed: Boolean, augent_pts: List<List<PointF>>, deflate_pts: List<List<PointF>>): MutableList<List<PointF>> {
    if(isClosed){
      var is_outter = isClockwise(augent_pts[0])
      var is_inner = isClockwise(deflate_pts[0])
      var retpts = ArrayList<List<PointF>>(2)
      if(is_outter){
        if(is_inner){//revert inner
          retpts.addAll(augent_pts)
          for(i in deflate_pts){
            var reverted = ArrayList<PointF>(i.size)
            reverseInto(i, reverted)
            retpts.add(reverted)
          }
        }else{
          retpts.addAll(augent_pts)
          retpts.addAll(deflate_pts)
        }
      }else{
        for(i in augent_pts){ //revert outter
          var reverted = ArrayList<PointF>(i.size)
          reverseInto(i, reverted)
          retpts.add(reverted)
        }
        if(is_inner){
          for(i in deflate_pts){
            var reverted = ArrayList<PointF>(i.size)
            reverseInto(i, reverted)
            retpts.add(reverted)
          }
        }else{
          retpts.addAll(deflate_pts)
        }
      }

      return retpts
    }else{
      var retpts = ArrayList<List<PointF>>(1)
      for(i in augent_pts.indices){
        var aug = augent_pts[i]
        val posCurverille = dedupeCurve(aug)
        if(posCurverille.size < 1){
          AppLogger.error("MyMeshUtils", "aug curve is empty" )
          continue
        }
        if(i >= deflate_pts.size){
          AppLogger.error("MyMeshUtils", "aug size:" + augent_pts.size + ",not equal to deflate size:" + deflate_pts.size )
          continue
        }
        val neg = deflate_pts[i]
        val negdedupe = dedupeCurve(neg)
        if(negdedupe.size < 1){
          AppLogger.error("MyMeshUtils", "decurve is empty" )
          continue
        }
        var merged = ArrayList<PointF>(posCurverille.size + negdedupe.size)
        // After the next steps, the positive part tests clockwise and the negative part does not,
        // so the joined list turns direction where the two parts meet.
        val isPosCCW = isClockwise(posCurverille)
        val isNegCCW = isClockwise(negdedupe)
        if (isPosCCW) {
          merged.addAll(posCurverille)
        } else {
          merged.addAll(reversedCopy(posCurverille))
        }
        if (!isNegCCW) {
          merged.addAll(negdedupe)        // keep as‑is
        } else {
          merged.addAll(reversedCopy(negdedupe)) // invert once
        }
        retpts.add(merged)
      }
      return retpts
    }
  }

  fun isClosedCurve(curve: List<PointF>): Boolean {
    return if(curve.size >= 3) samePixel(curve[0], curve[curve.size - 1]) else false
  }

  /**
   * Uses a box test, not a Euclidean distance, and both axis differences must be strictly below
   * epsion. With the default of 1, (0,0) and (0.99,0.5) are near, while (0,0) and (1,0) are not. A
   * null pt1 throws.
   */
  fun isNear(pt: PointF, pt1: PointF?, epsion: Float = 1f): Boolean {
    return abs(pt.x - pt1!!.x) < epsion && abs(pt.y - pt1.y) < epsion
  }

  /**
   * Flat variant of buildBorders: offset curves are appended to pts without pairing. With a zero
   * offset, pts receives all of originalpts, including any contours the caller put there earlier.
   */
  fun buildOffsetContours(path: Path, forceclose: Boolean, offset: Float, originalpts: MutableList<MutableList<PointF>>, pts: MutableList<MutableList<PointF>>, autoreverswind: Boolean ) {
    var targetcurves = pathToPoints(path,forceclose)
    originalpts.addAll(targetcurves)
    if(offset == 0f){
      pts.addAll(originalpts)
      return
    }
    for(pt in targetcurves){
        if(pt.size < 1){
          continue
        }
        var isclosed = isClosedCurve(pt)
        if(offset > 0){
          var offsetptss = mutableListOf<MutableList<PointF>>()
          offsetCurve(pt,isclosed,offset, offsetptss, OffsetShrink())
          pts.addAll(offsetptss)
        }else{
          var offsetptss = mutableListOf<MutableList<PointF>>()
          offsetCurve(pt,isclosed, offset , offsetptss, OffsetGrow())
          pts.addAll(offsetptss)
        }
    }
  }
  /**
   * Moves a negative offset up by 1 per retry, allowing 0 to be reached: -2 retries at -1 and then
   * 0.
   */
  class OffsetGrow : OffsetStepper {
    override fun step(curoffset: Float): Float {
      return curoffset+1
    }

    override fun canStep(curoffset: Float): Boolean {
      return curoffset+1 <= 0
    }
  }

  /**
   * Moves a positive offset down by 1 per retry, allowing 0 to be reached.
   */
  class OffsetShrink : OffsetStepper {
    override fun step(curoffset: Float): Float {
      return curoffset-1
    }

    override fun canStep(curoffset: Float): Boolean {
      return curoffset-1 >= 0
    }
  }

  /**
   * Like OffsetGrow, but stops before 0: -2 retries at -1 only.
   */
  class OffsetGrowStrict : OffsetStepper {
    override fun step(curoffset: Float): Float {
      return curoffset+1
    }

    override fun canStep(curoffset: Float): Boolean {
      return curoffset+1 < 0
    }
  }

  /**
   * Like OffsetShrink, but stops before 0: 2 retries at 1 only.
   */
  class OffsetShrinkStrict : OffsetStepper {
    override fun step(curoffset: Float): Float {
      return curoffset-1
    }

    override fun canStep(curoffset: Float): Boolean {
      return curoffset-1 > 0
    }
  }
  /**
   * offsetCurve calls canStep with the current offset before calling step; step returns the next
   * offset to try.
   */
  interface OffsetStepper {
    fun step(curoffset: Float): Float
    fun canStep(curoffset: Float): Boolean
  }
  /**
   * Appends the results to outputt_borders and returns true even when nothing was appended. It
   * returns false only when an exception is caught. A zero offset appends a fresh copy of the
   * points.
   */
  fun offsetCurve(pt: List<PointF>, isclosed: Boolean, offset: Float, outputt_borders: MutableList<MutableList<PointF>>, offsetCMP: OffsetStepper): Boolean {
    try{
      //update the closed flag in time
      var isclosedandValid = if(isclosed) isclosed else if(pt.size >= 3 && isNear(pt[0], pt[pt.size - 1])) true else isclosed
      if(pt.size < 3){
        isclosedandValid = false
      }
      if(offset == 0f){
        var output = mutableListOf<PointF>()
        for(p in pt){
          output.add(PointF(p.x, p.y))
        }
        outputt_borders.add(output)
        return true
      }
      val gf = GeometryFactory()
      var coords: Array<Coordinate>
      coords = Array(pt.size ){ i ->
        Coordinate()
      }
      for( (idx, p) in pt.withIndex() ){
        coords[idx] = Coordinate(p.x.toDouble(), p.y.toDouble())
      }
      if(isclosedandValid){
        // JTS rings need the first and last coordinates to be exactly equal and at least 4
        // coordinates. Ends that are near but not equal throw, and the catch below handles it.
        var shell = gf.createPolygon(coords)
        var geo: Geometry = shell
        var offsetdynamic = offset
        // Emits one output list per component. getCoordinates puts the shell and any holes into
        // one flattened list, and NaN coordinates are dropped.
        fun handleMultiPolygon(geo: Geometry, outputt_borders: MutableList<MutableList<PointF>>): Boolean {
          val numGeometries = geo.numGeometries
          for(i in 0 until numGeometries){
            val outpts = geo.getGeometryN(i)
            var coords = outpts.coordinates
            if(coords != null && coords.size > 0){
              var output = mutableListOf<PointF>()
              for (i in 0 until coords.size) {
                if(!coords[i].x.isNaN() && !coords[i].y.isNaN()){
                  output.add(PointF(coords[i].x.toFloat(), coords[i].y.toFloat()))
                }
              }
              outputt_borders.add(output)
            }
          }
          return true
        }
        // The first empty result triggers a vertex cleanup. Each later empty result moves the
        // offset one step through offsetCMP.
        var loop_cot = 0      //only dedupe in the first retry
        do {
          // Each quarter circle of a rounded corner is approximated with 8 segments.
          val effort = 8
          geo = shell.buffer(offsetdynamic.toDouble() , effort , BufferParameters.CAP_ROUND)

          if(!geo.isEmpty){
            break
          }
          AppLogger.error("MyMeshUtils", "offset is  empty,offset:%f" , offset)

          // Drops interior vertices within 1 unit on each axis of their successor, while keeping
          // the first and last coordinates so the ring stays closed. Example:
          // (0,0),(5,0),(5.5,0.5),(5,5),(0,0) becomes (0,0),(5.5,0.5),(5,5),(0,0).
          if(loop_cot == 0){
            var pt_new = mutableListOf<Coordinate>()
            pt_new.add(coords[0])
            //skip the last==  first pixel
            for(i in 1 until coords.size - 1 ){
              if(abs(coords[i].x - coords[i+1].x) <= 1 && abs(coords[i].y - coords[i+1].y) <= 1){
              }else{
                pt_new.add(coords[i])
              }
            }
            pt_new.add(coords[coords.size - 1])
            coords = pt_new.toTypedArray()
          }else{
            // When the stepper refuses, geo stays empty, nothing is appended below, and the method
            // still returns true.
            if(!offsetCMP.canStep(offsetdynamic)){
              AppLogger.error("MyMeshUtils", "polygon offset return empty,no more retry cur:%f" , offsetdynamic)
              break
            }
            val nextoffset = offsetCMP.step(offsetdynamic)
            AppLogger.error("MyMeshUtils", "polygon offset return empty,retry next:%f,cur:%f" , nextoffset, offsetdynamic )
            offsetdynamic = nextoffset
          }
          shell = gf.createPolygon(coords)
          loop_cot++
        }while (true)

        // A shrink that splits the shape apart comes back as a MultiPolygon.
        if(geo is MultiPolygon){
          return handleMultiPolygon(geo, outputt_borders)
        }

        // A polygon's coordinates include the closing point, followed by any hole rings.
        var coords = geo.coordinates
          if(coords != null && coords.size > 0){
          var output = mutableListOf<PointF>()
          for (i in 0 until coords.size) {
            if(!coords[i].x.isNaN() && !coords[i].y.isNaN()){
              output.add(PointF(coords[i].x.toFloat(), coords[i].y .toFloat()))
            }
          }
          outputt_borders.add(output)
        }
        return true
      }
      val style = BufferParameters().apply {
        setQuadrantSegments(8)
        setEndCapStyle(BufferParameters.CAP_ROUND)
      }
      // JTS treats a positive distance as the left side of the line's direction, so the negated
      // value puts a positive offset on the right side.
      var border = OffsetCurveBuilder( gf.precisionModel, style).getOffsetCurve(coords,-offset.toDouble())
      // An empty result is only logged, and the method still returns true.
      if(border != null && border!!.size > 0){
        var coords = border
        if(coords != null ){
          var output = mutableListOf<PointF>()
          for (i in 0 until coords!!.size) {
            if(!coords[i].x.isNaN() && !coords[i].y.isNaN()){
              output.add(PointF(coords[i].x .toFloat(), coords[i].y.toFloat()))
            }
          }
          outputt_borders.add(output)
        }
      }else{
        AppLogger.error("MyMeshUtils", "failed to get offset curver, offset:%f" , offset)
      }
      return true
    }catch (e: Exception){
      AppLogger.error("MyMeshUtils" , e )
    }
    return false
  }

  /**
   * Walks every contour of the path with nextContour. Each contour is sampled every 1 unit, and
   * the final sample is clamped to the exact end. Example: a length of 2.5 gives samples at 0, 1,
   * 2 and 2.5. A zero-length contour yields no samples and is only logged. Each contour may come
   * back from PolygonValidator as several curves.
   */
  fun pathToPoints(path: Path?, forceclose: Boolean): MutableList<MutableList<PointF>> {
    var measure = PathMeasure(path, forceclose)
    val pos = FloatArray(2)
    val tan = FloatArray(2)
    var ret = mutableListOf<MutableList<PointF>>()
    do{
      var length: Float = measure.getLength()
      var distance = 0f
      var points = mutableListOf<PointF>()
      val step = 1f // distance between points, adjust as needed
      while(measure.getPosTan(distance, pos, tan)) {
        points.add(PointF(pos[0], pos[1]))
        if (distance >= length) break
        distance += step
        if (distance > length) distance = length
      }

      if(points.size > 0){
        if(points.size > 5){
          // Only curves with 6 or more samples are simplified, using a tight 0.2 tolerance.
          points = simplifyCurve(points, 0.2f)
        }
        var isclosedforsure = if(points.size >= 3 ) isNear(points.get(0), points.get(points.size - 1)) else false
        // Makes the last point exactly equal to the rounded first point, since JTS rings need an
        // exact match. The first point itself is rounded in place.
        if(isclosedforsure){
          //replace the end point with a copy of the rounded start point
          var first = points.get(0)
          roundPoint(first)
          points.removeAt(points.size - 1)
          points.add(PointF(first.x, first.y))
        }
        var targetcurves = PolygonValidator.validatePolygon(points, isclosedforsure)
        ret.addAll(targetcurves)
      }else{
        AppLogger.error("MyMeshUtils", "points is empty")
      }
    }while(measure.nextContour())
    return ret
  }

  /**
   * Packs each polygon into one array of interleaved x,y values. toInt truncates toward zero, so
   * 2.9 becomes 2 and -1.7 becomes -1.
   */
  fun toIntArrays(polygons: List<List<PointF>>): Array<IntArray> {
    val result = Array(polygons.size) { IntArray(0) }
    var contouridx = 0
    for (polygon in polygons) {
      val pts = IntArray(polygon.size * 2)
      result[contouridx++] = pts
      var i = 0
      for (vertex in polygon) {
        pts[i++] = vertex.x.toInt()
        pts[i++] = vertex.y.toInt()
      }
    }
    return result
  }

  /**
   * Lists of 4 or fewer points are returned as the same list. Longer lists first lose consecutive
   * near-duplicates in place, so the caller's list changes. The first point is always kept. Each
   * middle point either extends the current straight run or ends it. The last point is then added
   * if it is not already present.
   */
  @JvmOverloads
  fun simplifyCurve(pts: MutableList<PointF>, epsion: Float = 2f): MutableList<PointF> {
    if(pts.size <= 4 ){//too less, no need to simplify
      return pts
    }
    removeDuplicates(pts)

      var retmutableList = ArrayList<PointF>()
      var o = pts.get(1)
      var l = LineSegment(pts[0], o)
      retmutableList.add(pts[0])
      // The final index is excluded here and handled after the loop.
      for (i in 2 until pts.size - 1) {
        val doublePoint = pts.get(i)
        if (l.isNearLine(doublePoint.x, doublePoint.y, epsion)) {
          //on the line, only move forward when the point is farther from the start
          if (!(LineSegment.distance(doublePoint, l.start) > LineSegment.distance(o, l.start))) {
            continue
          }
        } else {
          //can not simplify,record the previous point
          retmutableList.add(o)
          l = LineSegment(o, doublePoint)
        }
        o = doublePoint
      }
      retmutableList.add(o)
      // Happens when the middle points all lie on one line. If the last point coincides with the
      // first, the curve doubles back on itself, and the closing point is left out.
      if(retmutableList.size < 3){
        if(!isNear(retmutableList[0], pts[pts.size - 1], 0.0001f)) {//only two or one point
          retmutableList.add( pts[pts.size - 1])
        }else{
          AppLogger.error("MyMeshUtils", "curve is line,remove the end close point")
        }
        return retmutableList
      }

      var lastpt = pts[pts.size - 1]
      // Kotlin's != uses PointF.equals, so this compares coordinates, not identity.
      if(lastpt != retmutableList[retmutableList.size - 1]){
        retmutableList.add(lastpt)
      }

      return retmutableList
  }
  /**
   * Works on a copy of the list, so the input keeps its length. The points themselves are the same
   * objects. The stateful predicate gives the intended result only when it is called once per
   * element, in list order.
   */
  fun dedupeCurve(pts: List<PointF>): MutableList<PointF> {
    val ref = Ref.ObjectRef<PointF?>()
    //deduplicate
    var ret = ArrayList<PointF>(pts.size)
    ret.addAll(pts)
    ListUtils.removeMatching(ret) { i: PointF -> dedupeStep(ref, i) }
    return ret
  }
  /**
   * Removes a point in place when it is within 0.0001 of the last kept point, so only consecutive
   * repeats are affected.
   */
  fun removeDuplicates(pts: MutableList<PointF>) {
    val lastPoint = arrayOfNulls<PointF>(1)
    ListUtils.removeMatching(pts, PointDedupFilter(lastPoint))
  }

  /**
   * The one-element array holds the last kept point across calls, so a fresh filter is needed for
   * each list. Func1 returns true to drop a point.
   */
  class PointDedupFilter(private val lastPoint: Array<PointF?>) : Predicate<Boolean, PointF> {
    override fun Func1(pointF: PointF): Boolean {
      val last = lastPoint[0]
      if (last == null) {
        lastPoint[0] = pointF
        return false
      } else {
        val same = PathMeshUtils.isNear(last, pointF, 0.0001f)
        if (same) return true else {
          lastPoint[0] = pointF
          return false
        }
      }
    }
  }
}
