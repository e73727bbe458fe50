/*
 * Receiver forms of the data parsers and route helpers. Each extension passes this JSONObject,
 * plus any reference it takes, straight to the top-level function of the same name and returns its
 * result unchanged, so both call forms always agree, exceptions included.
 */
package drabenor.windows.data

import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageBackground
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreOrder
import drabenor.windows.model.PalStoreProduct
import drabenor.windows.model.PalStory
import drabenor.windows.model.PalTextEntity
import drabenor.windows.model.PalUser
import drabenor.windows.model.TransportState

// The other call form of data helpers that callers use both as extensions and as plain
// functions. They stand in their own file because both forms in one file clash on the JVM.

fun JSONObject.parseUser(): PalUser = parseUser(this)

/**
 * Calling with an argument selects the one-parameter top-level function, so the body does not call
 * itself.
 */
fun JSONObject.parseMessage(): PalMessage = parseMessage(this)

fun JSONObject.parseConversation(): PalConversation = parseConversation(this)

fun JSONObject.parseStory(): PalStory = parseStory(this)

fun JSONObject.parseStore(): PalStore = parseStore(this)

fun JSONObject.parseStoreProduct(): PalStoreProduct = parseStoreProduct(this)

fun JSONObject.parseStoreOrder(): PalStoreOrder = parseStoreOrder(this)

fun JSONObject.parseBlog(): PalBlog = parseBlog(this)

fun JSONObject.parseMediaPage(): PalMediaPage = parseMediaPage(this)

fun JSONObject.parseTextEntity(): PalTextEntity = parseTextEntity(this)

fun JSONObject.parseAttachment(): PalAttachment = parseAttachment(this)

fun JSONObject.parseMessageBackground(): PalMessageBackground = parseMessageBackground(this)

/**
 * The AtomicReference goes through as given, so whatever the plain form does to it happens here
 * too.
 */
fun JSONObject.acceptNetworkRoute(state: AtomicReference<DesktopNetworkRoute>): DesktopNetworkRoute? =
    acceptNetworkRoute(this, state)

fun JSONObject.acceptTransportRoute(assertion: AtomicReference<String>): TransportState? =
    acceptTransportRoute(this, assertion)
