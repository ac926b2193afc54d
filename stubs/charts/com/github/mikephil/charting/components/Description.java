// Stand-in for the chart library's Description: the PieChart stand-in draws no description
// text, so turning it off changes nothing.
package com.github.mikephil.charting.components;

public class Description {
    public void setEnabled(boolean enabled) {
    }
}
