/*
 * Bundles transport ports, installation id, public key and optional signer, with assertion and
 * network route held in AtomicReferences, the route starting UNKNOWN.
 */
package drabenor.windows.data

import java.util.concurrent.atomic.AtomicReference

data class TransportConnection(
    val localPort: Int,
    val turnPort: Int,
    val installationId: String,
    val publicKey: String,
    val assertion: AtomicReference<String>,
    val signer: DesktopTransportSigner? = null,
    val networkRoute: AtomicReference<DesktopNetworkRoute> =
        AtomicReference(DesktopNetworkRoute.UNKNOWN),
)
