/*
 * Estimates how likely each player is to finish in places 1 to 4 from relative weights, and the
 * constructor prints the geometric estimate for every player in a fixed list. placeProbability
 * uses the exact recursion when it is cheap enough and the geometric estimate otherwise.
 */
package com.velravik.desktop.app;

public class PlaceOddsDemo {

  public PlaceOddsDemo() {
    double[] weights = {90000d, 800d, 400d, 700d, 340d, 500d, 1500d, 2300d, 900d, 800d, 400d, 700d, 340d, 500d, 1500d, 2300d, 900d, 800d, 400d, 700d, 340d, 500d, 1500d, 2300d, 900d, 800d, 400d, 700d, 340d, 500d, 1500d, 2300d, 900d, 800d, 400d, 700d, 340d, 500d, 1500d, 2300d, 900d, 800d, 400d, 700d, 340d, 500d, 1500d, 2300d, 900d, 800d, 400d, 700d, 340d, 500d, 1500d, 2300d, 900d, 800d, 400d, 700d, 340d, 500d, 1500d, 2300d, 900d, 800d, 400d, 700d, 340d, 500d};
    double diff = 0;
    for (int i = 0; i < weights.length; i++) {
      for (int j = 1; j < 5; j++) {
        counter = 0;
        System.out.println("Player " + i + ", Place " + j + " prob " + geometricProbability(weights, i, j) + " Counter: " + counter);
        geometricProbability(weights, i, j);
      }
    }
    System.out.println("Diff: " + diff);
  }

  private double placeProbability(double[] distribution, int playIdx, int place) {
    // The exact cost grows like n^(place-1): with 10 players, place 3 gives 100 and is exact,
    // while place 4 gives 1000 and falls back.
    if (Math.pow(distribution.length, place - 1) < 1000) {
      return exactProbability(distribution, playIdx, place);
    } else {
      return geometricProbability(distribution, playIdx, place);
    }
  }

  private double geometricProbability(double[] distribution, int playIdx, int place) {
    double sum = 0;
    for (int i = 0; i < distribution.length; i++) {
      sum += distribution[i];
    }
    // Treats each place as a repeated draw with the same win chance: for weights {3, 1}, player 1
    // at place 2 gets 0.25 × 0.75 = 0.1875, and an all-zero list gives NaN.
    double p = (distribution[playIdx] / sum);
    return p * Math.pow((1 - p), place - 1);
  }

  static int counter = 0;

  private double exactProbability(double[] distribution, int playIdx, int place) {
    if (place <= 1) {
      double sum = 0;
      for (int i = 0; i < distribution.length; i++) {
        sum += distribution[i];
      }
      return distribution[playIdx] / sum;
    }
    double placeProbability = 0;
    for (int i = 0; i < distribution.length; i++) {
      if (i == playIdx) continue;
      double p1 = placeProbability(distribution, i, 1);
      double weight = distribution[i];
      // Zeroes player i's weight to remove them after they take first place, recurses for the
      // remaining places, then restores the weight because the caller's array is changed in place;
      // for {3, 1} this gives player 1 place 2 as 0.75.
      distribution[i] = 0;
      double pI = placeProbability(distribution, playIdx, place - 1);
      distribution[i] = weight;
      placeProbability += p1 * pI;

    }
    return placeProbability;
  }

  public static void main(String[] args) {
    new PlaceOddsDemo();
  }
}
