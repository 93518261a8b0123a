// Stand-in for MPAndroidChart (served by no registry here): the chart's description label (only its switch is used).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
