package drabenor.windows.state

import drabenor.windows.model.PalStory

// Story result used when no story is to be created.
internal val noStory: PalStory? = null
