/*
 * Callback reporting new view bounds and a change in height.
 */
package com.jalletec.indoona.callback;

public interface PositionListener
{
    void onBoundsChanged( int l, int t, int r, int b, int deltaHeight );
}
