package drabenor.windows.data

import org.json.JSONObject
import drabenor.windows.model.PalUser

/**
 * Wraps parseUser as a Function1 for bot page entries.
 */
private object BotsPageParser : Function1<JSONObject, PalUser> {
    override operator fun invoke(p1: JSONObject): PalUser = parseUser(p1)
}
