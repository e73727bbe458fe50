package drabenor.windows.calls

import org.json.JSONObject

import drabenor.windows.data.DesktopAntiSpam

/**
 * Returns verifyCallEnvelope's result; any exception it throws propagates to the caller.
 */
private class CallEnvelopeVerifier(
    private val receiver: DesktopAntiSpam
    ) : (JSONObject, String, ByteArray) -> JSONObject {
    override fun invoke(
        envelope: JSONObject,
        sender: String,
        payload: ByteArray
    ): JSONObject {
        return receiver.verifyCallEnvelope(envelope, sender, payload)
    }
}
