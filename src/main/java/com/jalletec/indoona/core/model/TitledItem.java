/*
 * UserAddress whose name is the text given to the constructor.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;

public class TitledItem extends UserAddress implements Serializable {
    
    private String text;
    
    public TitledItem(String text){
        super();
        this.text = text;
    }

    @Override
    public String getName() {
        return text;
    }

}
