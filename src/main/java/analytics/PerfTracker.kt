/*
 * Records profiling data for one thread in two independent ways. Nested timing sections form a
 * tree of PerfNode objects: startSection opens a child of currentNode or starts a new root, and
 * endSection stamps the duration and steps back to the parent. When a root closes, the tree may be
 * logged. Calls to startSection and endSection must pair up on the same tracker, and both do
 * nothing unless PerfRegistry.enabled is set. Separately, recordHit and recordMiss count hits and
 * misses per action under the tracker's own enabled flag, and toString reports them as hit rates.
 */
package analytics

import app.geometry.Calculator
import app.util2.AppLogger
import app.util2.ValuePair

class PerfTracker(val name:String) {



    val tag = PerfRegistry.tag
    /**
     * Maps an action name to a pair whose a counts hits and b counts misses.
     */
    val hitStats = HashMap<String,ValuePair<Int,Int>>()
    var enabled = false
    var callCount = 0
    /**
     * Groups sections by name. It is cleared when a new root section starts and again when the
     * root ends.
     */
    val rootNodes = ArrayList<PerfGroup>()

    var currentNode: PerfNode? = null
    fun startSection(name: String){
        if(!PerfRegistry.enabled){
            return
        }
        if(currentNode!=null){
            currentNode = currentNode!!.addChild(name)
        }else{
            rootNodes.clear()
            currentNode = PerfNode(name)
        }
        // Any section, root or nested, whose name matches an earlier one in this tree joins that
        // group and raises its hitCount. Otherwise a new group starts with a count of 1.
        rootNodes.find { it.name ==  currentNode!!.name}?.let {
            it.hitCount++
            it.records.add(currentNode!!)
        }?: run{
            rootNodes.add(PerfGroup(currentNode!!.name).run {
                records.add(currentNode!!)
                this
            })
        }
    }
    fun endSection(){
        if(!PerfRegistry.enabled){
            return
        }
        currentNode?.let {
            it.finish()

            if(it.parent != null){
                currentNode = it.parent
            }else{

                // only every 30th finished root section is logged
                val count = synchronized(PerfRegistry::class.java) { PerfRegistry.callCount ++ }
                // The counter is shared across threads, hence the class lock. Post-increment
                // returns the old value, so the 1st, 31st and 61st root closings are the ones
                // logged.
                if(count % 30 == 0) {
                    AppLogger.error("Metric", "${currentNode.toString()}")
                }
                currentNode = null
                rootNodes.clear()
            }
        }
    }
    fun recordSelfHit(){
        recordHit(name)
    }
    fun recordHit(actionName :String){
        // callCount counts every call, even while the tracker is disabled.
        callCount++
        if(!enabled){
            return
        }
        // An empty action name falls back to the tracker's own name.
        val action = if(actionName.length > 0) actionName else name

        synchronized(hitStats){
            hitStats.get(action)?.let {
                it.a= it.a + 1
            }?: run{
                hitStats.put(action,ValuePair(1,0))
            }
        }

    }
    fun recordSelfMiss(){
        recordMiss(name)
    }
    fun recordMiss(actionName: String){
        callCount++
        if(!enabled)return
        val action = if(actionName.length > 0) actionName else name
        synchronized(hitStats){
            hitStats.get(action)?.let {
                it.b= it.b + 1
            }?:run{
                hitStats.put(action, ValuePair(0,1))
            }
        }
    }


    override fun toString(): String {
        val desc = StringBuilder()
        synchronized(hitStats) {
            if (hitStats.size > 0) {
                hitStats.forEach({ entry ->
                    val action = entry.key
                    val stat = entry.value
                    // Entries keyed by the tracker's own name print without an action suffix.
                    if (action == name) {
                        desc.append("$name stat,")
                    } else {

                        desc.append("$name.$action stat,")
                    }
                    // Prints the hit rate as a percentage with one decimal, so 3 hits and 1 miss
                    // give 75.0%.
                    desc.append(String.format("hitrate:%.1f%%", 100.0f * stat.a / (stat.a + stat.b)))
                            .append(",totalcount:" + (stat.a + stat.b))
                            .append(",totalMiss:" + stat.b)
                    desc.append('\n')
                })
            }
        }
        return desc.toString()
    }


    /**
     * Sums the durations of all same-named records. hitCount starts at 1 for the record that
     * created the group.
     */
    class PerfGroup(val name:String, var hitCount:Int = 1, val records:ArrayList<PerfNode> = ArrayList()){
        override fun toString(): String {
            
            var duration = 0L
            records.forEach {
                duration += it.duration
            }
            return "$name hit:$hitCount, totaltime:$duration"
        }
    }

    class PerfNode(val name:String, val parent:PerfNode? = null, val startTime:Long = System.currentTimeMillis()
                   , val calculator: Calculator = Calculator()){
        /**
         * Orders nodes by descending duration so that toString lists the slowest children first.
         */
        class DurationComparator:Comparator<PerfNode>{
            override fun compare(p0: PerfNode?, p1: PerfNode?): Int {
                return compareValues(p1!!.duration,p0!!.duration)
            }
        }
        var duration:Long = 0L
        var finished = false
        val children = ArrayList<PerfNode>()
        fun addChild(name: String):PerfNode{
            val child = PerfNode(name,this)
            children.add(child)
            return child
        }
        fun finish(){
            // Milliseconds from construction to finish.
            duration = System.currentTimeMillis() - startTime
            finished = true
        }

        override fun toString(): String {
            val desc = StringBuilder()
            val space = StringBuilder()
            // walks up to the topmost ancestor, indenting once per level
            var root = parent?:this
            if(parent!= null){
                space.append("  ")
                // Adds two spaces per level of depth: a child of the root gets two spaces and a
                // grandchild gets four.
                while (true){
                    root = root.parent?: break
                    space.append("  ")
                }
            }
            if(parent!= null){
                val pduration = parent.duration
                val duration = root.duration
                // A child's line is skipped when the parent or root duration is zero. For example,
                // 30 ms under a 120 ms parent and a 240 ms root prints 25% in parent and 12% in
                // total.
                if(pduration > 0 && duration > 0 ) {
                    desc.append("${space}$name -> timeconsumed:${this.duration}" +
                            ", ${this.duration * 100 / pduration}% in parent"+
                            ",${this.duration * 100 / duration}% in total")
                }
            }else{
                desc.append("Method Timeconsumed -->")
                desc.append('\n')
                desc.append("$name -> timeconsumed:${duration}")
            }
            desc.append('\n')
            if(children.size > 1){
                // Sorting reorders children in place, so the list keeps that order after printing.
                children.sortWith(DurationComparator())
            }



            children.forEach {
                // The recursion prints each descendant's subtree beneath its parent's line.
                desc.append(it.toString())
            }


            return desc.toString()
        }
    }

}
