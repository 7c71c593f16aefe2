/*
 * Orders AI target summaries by a first-match score: a query name match ranks highest, then
 * summaries flagged selected, then those in the selected list, then the focused or
 * current-timeline layer.
 */
package layout.aftereffects.ai

class TargetSummaryComparator(
    private val selectedTargets: List<AiTargetSummary>,
    private val host: AiEditHost,
    private val query: String,
) : Comparator<AiTargetSummary> {
    override fun compare(
        a: AiTargetSummary,
        b: AiTargetSummary,
    ): Int {
        fun score(s: AiTargetSummary): Int =
            when {
                AiEditHost.matchesName(query, s.name) -> 4
                s.selected -> 3
                selectedTargets.contains(s) -> 2
                // The focused id is cut before "/property:", so a focused property still lifts its
                // owning target to score 1.
                s.target.id == host.getSessionController().focusedTarget()?.id?.substringBefore("/property:") ||
                    s.target.id == "layer:${host.getTimeline().currentLayer()?.getLayerId()}" -> 1
                else -> 0
            }
        // Higher scores sort first.
        return compareValues(score(b), score(a))
    }
}
