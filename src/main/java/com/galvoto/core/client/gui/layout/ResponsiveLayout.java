/*
 * Integer helpers for a row-major grid: column count, margin and gap are picked from width
 * thresholds, and item width divides what remains after gaps. An item's index maps to a column and
 * row, then to pixel coordinates. Every divisor is raised to at least one column, so zero or
 * negative counts never divide by zero.
 */
package com.galvoto.core.client.gui.layout;

/**
 * Pequeñas utilidades para calcular grids responsivos sin depender de Screen.
 * Esta clase no modifica la resolución ni la escala de Minecraft; solo acomoda
 * tarjetas y controles dentro del área visible.
 */
public final class ResponsiveLayout {

    private ResponsiveLayout() {
    }

    /**
     * Thresholds 900, 660 and 430 choose 4, 3, 2 or 1 columns, capped by itemCount. For example,
     * width 700 with 2 items gives min(3, 2) = 2. An empty or negative count still reports one
     * column.
     */
    public static int getColumnCount(int availableWidth, int itemCount) {
        if (itemCount <= 0) {
            return 1;
        }

        int columns;
        if (availableWidth >= 900) {
            columns = 4;
        } else if (availableWidth >= 660) {
            columns = 3;
        } else if (availableWidth >= 430) {
            columns = 2;
        } else {
            columns = 1;
        }

        return Math.max(1, Math.min(columns, itemCount));
    }

    public static int getItemWidth(int availableWidth, int columns, int gap) {
        int safeColumns = Math.max(1, columns);
        int totalGap = Math.max(0, safeColumns - 1) * Math.max(0, gap);
        // Width 500, 3 columns and gap 10 give (500 - 20) / 3 = 160. Results below 40 are raised
        // to 40, so the row can then exceed availableWidth.
        return Math.max(40, (availableWidth - totalGap) / safeColumns);
    }

    public static int getColumn(int index, int columns) {
        return index % Math.max(1, columns);
    }

    public static int getRow(int index, int columns) {
        return index / Math.max(1, columns);
    }

    public static int getItemX(int startX, int index, int columns, int itemWidth, int gap) {
        int column = getColumn(index, columns);
        return startX + column * (itemWidth + gap);
    }

    public static int getItemY(int startY, int index, int columns, int itemHeight, int gap) {
        int row = getRow(index, columns);
        return startY + row * (itemHeight + gap);
    }

    public static int getRowCount(int itemCount, int columns) {
        int safeColumns = Math.max(1, columns);
        // Ceiling division: 7 items in 3 columns gives (7 + 2) / 3 = 3 rows.
        return Math.max(0, (itemCount + safeColumns - 1) / safeColumns);
    }

    public static int getGridHeight(int itemCount, int columns, int itemHeight, int verticalGap) {
        int rows = getRowCount(itemCount, columns);
        if (rows <= 0) {
            return 0;
        }
        return rows * itemHeight + Math.max(0, rows - 1) * verticalGap;
    }

    public static int clamp(int value, int minimum, int maximum) {
        // An inverted range returns minimum rather than throwing.
        if (maximum < minimum) {
            return minimum;
        }
        return Math.max(minimum, Math.min(value, maximum));
    }

    public static int getResponsiveMargin(int availableWidth) {
        if (availableWidth >= 900) {
            return 16;
        }
        if (availableWidth >= 600) {
            return 12;
        }
        return 8;
    }

    public static int getResponsiveGap(int availableWidth) {
        if (availableWidth >= 900) {
            return 10;
        }
        if (availableWidth >= 600) {
            return 8;
        }
        return 6;
    }
}
