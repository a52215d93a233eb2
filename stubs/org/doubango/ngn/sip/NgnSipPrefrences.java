// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.sip;

/**
 * The identity and proxy settings of a registration.
 */
public class NgnSipPrefrences {

    private String impi, impu, realm, pcscfHost, ipVersion, transport, localIp;
    private int pcscfPort;

    public void setIMPI(String impi) { this.impi = impi; }
    public void setIMPU(String impu) { this.impu = impu; }
    public void setRealm(String realm) { this.realm = realm; }
    public void setPcscfHost(String pcscfHost) { this.pcscfHost = pcscfHost; }
    public void setPcscfPort(int pcscfPort) { this.pcscfPort = pcscfPort; }
    public void setIPVersion(String ipVersion) { this.ipVersion = ipVersion; }
    public void setTransport(String transport) { this.transport = transport; }
    public void setLocalIP(String localIp) { this.localIp = localIp; }

    public String getIMPI() { return impi; }
    public String getIMPU() { return impu; }
    public String getRealm() { return realm; }
    public String getPcscfHost() { return pcscfHost; }
    public int getPcscfPort() { return pcscfPort; }
    public String getIPVersion() { return ipVersion; }
    public String getTransport() { return transport; }
    public String getLocalIP() { return localIp; }
}
