package com.jalletec.indoona.core.model;

import java.io.Serializable;

/**
 * Data model for key-value mapping
 * 
 */
public class KeyValue implements Serializable
{
	/**
	 * The name argument is stored in title, which has no getter here; only key and value can be
	 * read back.
	 */
	private String key,value;
	private String title;
	
	/**
	 * Creates a <param>KeyValue</param> object
	 * 
	 * @param name
	 * @param key
	 * @param value
	 */
	public KeyValue (String name, String key, String value)
	{
		this.key = key;
		this.value = value;
		this.title = name;
	}
	
	/**
	 * Get the used key 
	 * @return the key
	 */
	public String getKey () { return key; }
	/**
	 * Get the used value
	 * @return the value
	 */
	public String getValue () { return value; }
}
