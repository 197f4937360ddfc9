package app.placement

import com.minolin.tapsdk.models.TRPlacement
import kotlinx.serialization.json.Json

/** The placements that the orchestrator page has reported ready. */
object PlacementRegistry {
    @Volatile
    var placements: List<TRPlacement> = emptyList()

    val json = Json { ignoreUnknownKeys = true }
}
