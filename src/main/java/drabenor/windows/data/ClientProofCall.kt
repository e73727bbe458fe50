package drabenor.windows.data

import okhttp3.Request
import org.json.JSONObject

private class ClientProofCall(
    private val token: String,
    private val original: Request,
    private val target: String,
    private val body: ByteArray,
    private val client: DrabeNorApiClient,
) {
    /**
     * The proof binds the token, a line such as "HTTP POST /x", the exact body bytes and the
     * measured release identity.
     */
    suspend operator fun invoke(): JSONObject =
        WindowsCallProof.create(
            token,
            "HTTP ${original.method} $target",
            body,
            client.releaseIdentity.measure(),
            ProofSignerReference(client.requireDeviceSigner()),
        )
}
