/*
 * Serializable key, value and enabled flag, each set through its setter by the constructor.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;

public class Setting2 implements Serializable {
    
    private String key;
    private String value;
    /**
     * Boxed, but the constructor takes a primitive, so it is never null after construction. Only
     * setEnabled(null) can make isEnabled throw NullPointerException on unboxing.
     */
    private Boolean enabled;    
        
    public Setting2(String key, String value, boolean enabled){
      this.setKey(key);  
      this.setValue(value);
      this.setEnabled(enabled);
    }
    
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public String getValue() {
        return value;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    public void setValue(String value) {
        this.value = value;
    }
    
}
