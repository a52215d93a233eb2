/*
 * An empty stand-in for the Doubango SIP/media stack's native library (libtinyWRAP.so, native code
 * no registry serves). The app loads it before it uses the stack (SipController.loadNativeLibrary);
 * the Java stand-in in stubs/org/doubango does the work, so the library holds nothing. The build
 * (pom.xml) compiles it for the machine it runs on.
 */
