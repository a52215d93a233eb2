// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of IQ and extension providers, keyed by element name and namespace. */
public class ProviderManager {

    private static final ProviderManager instance = new ProviderManager();

    private final Map<String, Object> iqProviders = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> extensionProviders = new ConcurrentHashMap<String, Object>();

    public static ProviderManager getInstance() {
        return instance;
    }

    /** provider is an IQProvider. */
    public void addIQProvider(String elementName, String namespace, Object provider) {
        iqProviders.put(key(elementName, namespace), provider);
    }

    /** provider is a PacketExtensionProvider. */
    public void addExtensionProvider(String elementName, String namespace, Object provider) {
        extensionProviders.put(key(elementName, namespace), provider);
    }

    public Object getIQProvider(String elementName, String namespace) {
        return iqProviders.get(key(elementName, namespace));
    }

    public Object getExtensionProvider(String elementName, String namespace) {
        return extensionProviders.get(key(elementName, namespace));
    }

    private static String key(String elementName, String namespace) {
        return elementName + '#' + namespace;
    }
}
