/*
 * Holds three action weights in one fixed array, and both naming schemes read the same slots:
 * fold, passive and aggressive are first, second and third. Callers fill the weights with set or
 * the single setters, may normalize them to probabilities and check them with isValid. They then
 * draw an action with sample, which walks the cumulative weights.
 */
package com.velravik.desktop.holdem.strategy;

/**
 * Three weights for the three kinds of action: the first for fold (or check), the second for the
 * passive action (check or call) and the third for the aggressive one (bet or raise). A strategy
 * keeps them as probabilities that sum to 1; the statistics views keep raw counts in them.
 */
public class ActionMix {

    /**
     * Tolerance for the sum check in isValid, so that rounding in weights such as 0.1, 0.2 and 0.7
     * still counts as summing to 1.
     */
    private static final double EPSILON = 1e-6;

    /**
     * Index 0 is fold, 1 passive and 2 aggressive; the array itself is never replaced, only
     * overwritten.
     */
    private final double[] values = new double[3];

    public ActionMix() {
    }

    public ActionMix(double first, double second, double third) {
        set(first, second, third);
    }

    public void set(double first, double second, double third) {
        values[0] = first;
        values[1] = second;
        values[2] = third;
    }

    public double get(int index) {
        return values[index];
    }

    public double probabilityAt(int index) {
        return values[index];
    }

    public double getFirst() {
        return values[0];
    }

    public double getSecond() {
        return values[1];
    }

    public double getThird() {
        return values[2];
    }

    public void setFirst(double value) {
        values[0] = value;
    }

    public void setSecond(double value) {
        values[1] = value;
    }

    public void setThird(double value) {
        values[2] = value;
    }

    public double getFold() {
        return values[0];
    }

    public double getPassive() {
        return values[1];
    }

    public double getAggressive() {
        return values[2];
    }

    public double sum() {
        return values[0] + values[1] + values[2];
    }

    /** Scales the weights to sum to 1; all-zero weights stay as they are. */
    public void normalize() {
        // For example, counts 2, 3 and 5 give a total of 10 and become 0.2, 0.3 and 0.5.
        double total = sum();
        if (total > 0) {
            for (int i = 0; i < 3; i++) {
                values[i] /= total;
            }
        }
    }

    /** No weight is negative and they sum to 1. */
    public boolean isValid() {
        // A negative weight is refused even when the sum is 1, for example 1.5, -0.5 and 0.
        return values[0] >= 0 && values[1] >= 0 && values[2] >= 0 && Math.abs(sum() - 1) < EPSILON;
    }

    public boolean isPureFirst() {
        // The comparison is exact, so a weight that comes out at 0.9999999 after normalizing does
        // not count as pure.
        return values[0] == 1 && values[1] == 0 && values[2] == 0;
    }

    public boolean isPureSecond() {
        return values[0] == 0 && values[1] == 1 && values[2] == 0;
    }

    public boolean isPureThird() {
        return values[0] == 0 && values[1] == 0 && values[2] == 1;
    }

    /** The index that a uniform random number r in [0,1) picks with these probabilities. */
    public int sample(double r) {
        return sampleIndex(values[0], values[1], values[2], r);
    }

    /**
     * Walks the cumulative sums. With 0.2, 0.3 and 0.5, r = 0.1 gives 0, r = 0.4 gives 1 because
     * 0.4 < 0.5, and r = 0.7 gives 2.
     */
    public static int sampleIndex(double p0, double p1, double p2, double r) {
        if (r < p0) {
            return 0;
        }
        // When p2 is not positive, an r past p0 + p1 picks the passive action rather than an
        // aggressive action of weight zero; this happens when the weights sum to less than 1.
        if (r < p0 + p1 || p2 <= 0) {
            return 1;
        }
        return 2;
    }

    @Override
    public String toString() {
        return "[" + values[0] + ", " + values[1] + ", " + values[2] + "]";
    }
}
