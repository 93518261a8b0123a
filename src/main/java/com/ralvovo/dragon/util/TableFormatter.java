/*
 * Lays out strings as a text table, filling columns left to right and starting a new row after
 * every columns elements. A first pass records each column's widest element in a SparseIntArray. A
 * second pass writes each element padded to that width plus two spaces, optionally after a row
 * number, and joins the rows with the system line separator.
 */
package com.ralvovo.dragon.util;

import android.util.SparseIntArray;

public class TableFormatter
{
    public static String format(boolean prependNumbers, int columns, String... elements)
    {
        String output = "";
        if(ViewUtils.isNonEmpty(elements))
        {
            if(ViewUtils.isNonEmpty(elements.length))
            {
                int numElements = elements.length;
                SparseIntArray columnWidths = new SparseIntArray();

                // Elements that ViewUtils.isNonEmpty rejects do not widen their column; a column
                // with none of them keeps SparseIntArray's default width of 0.
                for(int index = 0; index < elements.length; index++)
                {
                    if(ViewUtils.isNonEmpty(elements[index]))
                    {
                        // columns must be positive, since index % 0 throws.
                        int targetColumn = index % columns;
                        if(ViewUtils.isNonEmpty(columnWidths.get(targetColumn)))
                        {
                            // Check the current length for this column, if it's smaller than the current element length replace the value.
                            if(columnWidths.get(targetColumn) < elements[index].length())
                            {
                                columnWidths.put(targetColumn, elements[index].length());
                            }
                        }
                        else
                        {
                            columnWidths.put(targetColumn, elements[index].length());
                        }
                    }
                }

                if(prependNumbers)
                {
                    // Digits are counted from the element count, not the row count, and digitDiff
                    // pads shorter row numbers to that length.
                    int maxDigits = String.valueOf(numElements).length();

                    int rowNumber;
                    int digitDiff;
                    int targetColumn;

                    for(int index = 0; index < elements.length; index++)
                    {
                        // Example: columns 2 with "class: A", "method: run", "class: LongName" and
                        // "method: x" gives widths 15 and 11 and maxDigits 1. Row 1 is "1." plus
                        // ViewUtils.spaces(2), then "class: A" padded with ViewUtils.spaces(15 - 8
                        // + 2 = 9), then "method: run" padded with ViewUtils.spaces(2).
                        rowNumber = (index / columns) + 1;
                        digitDiff = maxDigits - (String.valueOf(rowNumber).length());

                        targetColumn = index % columns;

                        //If your column is index0, write your row numbers.
                        if(targetColumn == 0)
                        {
                            output += rowNumber + "." + ViewUtils.spaces(digitDiff + 2);
                        }

                        //write the column value
                        output += cell(elements[index], columnWidths.get(targetColumn));

                        //reset your row.
                        if(targetColumn == columns - 1 && index != elements.length - 1)
                        {
                            output += System.getProperty("line.separator");
                        }
                    }
                }
                else
                {
                    int targetColumn;

                    for(int index = 0; index < elements.length; index++)
                    {
                        targetColumn = index % columns;

                        //write the column value
                        output += cell(elements[index], columnWidths.get(targetColumn));

                        //reset your row.
                        if(targetColumn == columns - 1 && index != elements.length - 1)
                        {
                            output += System.getProperty("line.separator");
                        }
                    }
                }
            }
        }
        return output;
    }

    /** A column value padded to the column's width plus two spaces; a null value is left blank. */
    private static String cell(String element, int width)
    {
        String value = element == null ? "" : element;
        return value + ViewUtils.spaces(width - value.length() + 2);
    }
}
