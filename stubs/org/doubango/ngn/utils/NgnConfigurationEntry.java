// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.utils;

public class NgnConfigurationEntry {

    public static final String SHARED_PREF_NAME = NgnConfigurationEntry.class.getCanonicalName();
}
