// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// the legend (not drawn).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
