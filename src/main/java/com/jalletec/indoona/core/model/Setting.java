/*
 * Plain holder for a named setting with an on/off flag and an integer priority. All three are set
 * once in the constructor and only read afterwards.
 */
package com.jalletec.indoona.core.model;

public class Setting
{
  private String name;
  private boolean enabled;
  private int priority;
  
  public Setting(String name, boolean enabled, int priority) 
  {
    this.name = name;
    this.enabled = enabled;
    this.priority = priority;
  }
  
  public String getName() {
    return name;
  }
  
  public int getPriority() {
    return priority;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
}
