/*
 * Builds the Y-axis label values for an achartengine line chart by overriding getYLabels. For each
 * scale it takes a low and high bound and the renderer's label count, and computeRange turns them
 * into a start, end and signed step. generateTicks walks that range and rounds each tick by
 * formatting and re-parsing it with one shared NumberFormat. NaN ticks are then dropped before the
 * list is stored under the scale index.
 */
package com.ralvovo.dragon.automation;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RangeTickGenerator extends LineChart {

	/**
	 * Shared by every call; generateTicks sets its fraction limit each time before using it.
	 */
	private static final NumberFormat formatter = NumberFormat.getNumberInstance();

	public RangeTickGenerator(XYMultipleSeriesDataset axis, XYMultipleSeriesRenderer style) {
		super(axis, style);
	}

	/**
	 * Returns {start, end, step}, with the step's sign set so that (end - start) / step is never
	 * negative. Example: min 0, max 10, steps 5 gives {0, 10, 2}, and min 10, max 0 gives {10, 0,
	 * -2}.
	 */
	private static double[] computeRange(final double min, final double max, final int steps) {
		double low, high, step;
		boolean negative = false;
		// Bounds closer than about 1e-7 count as equal and give a zero step; generateTicks then
		// gets 0/0 = NaN, which casts to 0, so it emits a single tick at min.
		if (Math.abs(min - max) < 1.0000000116860974e-07) {
			return new double[] { min, min, 0 };
		} else if (min > max) {
			negative = true;
			high = min;
			low = max;
		} else {
			high = max;
			low = min;
		}
		double range = Math.abs(low - high);
		step = range / (double) steps;
		if (negative) {
			return new double[] { high, low, step * -1.0D };
		}
		return new double[] { low, high, step };
	}

	public static List<Double> generateTicks(final double min, final double max, final int steps) {
		List<Double> entries = new ArrayList<>();
		if (steps <= 0) {
			return entries;
		}

		formatter.setMaximumFractionDigits(5);
		double[] range = computeRange(min, max, steps);
		// Example: {0, 10, 2} gives (10 - 0) / 2 + 1 = 6 ticks: 0, 2, 4, 6, 8, 10.
		int count = (int) ((range[1] - range[0]) / range[2]) + 1;
		for (int p = 0; p < count; p++) {
			double number = range[0] + p * range[2];

			try {
				// Formatting with at most five fraction digits and parsing back rounds the tick,
				// so 0.1 + 0.2 comes back as 0.3.
				String s = formatter.format(number);
				number = formatter.parse(s).doubleValue();
			} catch (ParseException e) {
			}
			entries.add(number);
		}

		return entries;
	}

	@Override
	protected Map<Integer, List<Double>> getYLabels(final double[] percentage, final double[] anchor, final int step) {

		Map<Integer, List<Double>> parts = new HashMap<>();

		for (int i = 0; i < step; i++) {
			// percentage[i] is passed as the low bound and anchor[i] as the high bound.
			List<Double> pointEntries = generateTicks(percentage[i], anchor[i], mRenderer.getYLabels());
			pointEntries = removeNaN(pointEntries);
			parts.put(i, pointEntries);
		}

		return parts;
	}
	
	/**
	 * Returns a filtered copy and leaves the input list unchanged.
	 */
	private List<Double> removeNaN(List<Double> entries) {
		
		List<Double> rm = new ArrayList<>(entries);
		for (Double e : entries) {
			// Double.equals treats NaN as equal to NaN, so remove(Object) finds and drops the
			// element.
			if (e.isNaN())
				rm.remove(e);
		}
		
		return rm;
	}
}
