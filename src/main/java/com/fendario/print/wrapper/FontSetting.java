/*
 * Text style switches, each false until set.
 */
package com.fendario.print.wrapper;

public class FontSetting {
    public boolean doubleWidth;
    public boolean doubleHeight;
    public boolean underline;
    public boolean bold;
}
