/*
 * Declares the app's main entry class, with no behaviour beyond BaseActivity2.
 */
package com.jalletec.indoona;

import com.jalletec.indoona.app.activity.BaseActivity2;

public class Main extends BaseActivity2
{

}
