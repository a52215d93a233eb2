/*
 * Holds a contact source, a kind and a value, all set at construction; only the value can be read
 * back.
 */
package com.jalletec.indoona.core.model.cache;

public class DataSource {

    private ContactSource source;
    private String kind;
    private String value;

    public DataSource (ContactSource source,String kind,String value)
    {
        this.source = source;
        this.kind = kind;
        this.value = value;
    }

    public String getValue ()
    {
        return value;
    }
}
