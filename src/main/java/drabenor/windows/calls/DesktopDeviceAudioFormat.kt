package drabenor.windows.calls

// Accepts only interleaved 16-bit PCM with one to eight channels.
fun devicePcm16SampleBits(bytesPerFrame: Int, channels: Int): Int? = 16.takeIf { channels in 1..8 && bytesPerFrame == channels * 2 }
