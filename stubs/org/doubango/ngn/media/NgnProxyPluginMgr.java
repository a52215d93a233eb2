// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.media;

public class NgnProxyPluginMgr {

    public static void Initialize() {
    }
}
