package com.jalletec.indoona.core.model;

import java.io.Serializable;

/**
 * Abstract record carrying an identifier.
 * 
 */
public abstract class AbstractRecord extends NamedItem implements Serializable
{
	/**
	 * Stays null until setIdentifier is called; the constructor does not set it.
	 */
	private String identifier;

	/**
	 * Create a new AbstractRecord object
	 */
	protected AbstractRecord ()
	{
	}
	
	/**
	 * return the identifier associated with a contact.
	 * @return the required identifier
	 */
	public String getIdentifier ()
	{
		return identifier;
	}
	
	/**
	 * set the identifier associated with a contact.
	 * @param value the required identifier
	 */
	public void setIdentifier (String value)
	{
		this.identifier = value;
	}
}
