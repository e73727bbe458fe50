package drabenor.windows.state

import kotlin.jvm.internal.PropertyReference1Impl

import drabenor.windows.model.PalUser

/**
 * Property reference object for PalUser.id; get casts its receiver to PalUser and returns the id.
 */
internal object UserIdProperty : PropertyReference1Impl(PalUser::class.java, "id", "getId()Ljava/lang/String;", 0) { override fun get(receiver: kotlin.Any?): kotlin.Any? = (receiver as PalUser).id }
