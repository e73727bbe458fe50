package drabenor.windows.data

/**
 * Exposes the device signer's signTransportInput as a suspend function value.
 */
private class ProofSignerReference(
    private val signer: DesktopTransportSigner,
) : suspend (String) -> String {
    override suspend operator fun invoke(input: String): String =
        signer.signTransportInput(input)
}
