/*
 * Stand-in for livekit.dll and livekit_ffi.dll, the room SDK libraries the bridge bundle ships
 * beside drabenor-live-bridge.dll (the launcher only installs a bundle that holds all three).
 * The stand-in bridge needs nothing from them: this is an empty shared object with a marker.
 */
__attribute__((visibility("default"))) const char *pal_live_standin_component(void) {
    return "stand-in";
}
