package com.velravik.desktop.app;

/** Scrambles simple values. */
public class Scrambler {

	/**
	 * Scramble an integer by multiplication, addition and a modulo.
	 * @param x the value to scramble
	 * @return the scrambled value
	 */
	public static int mix(int x) {
		// The multiplication wraps on int overflow, and a negative product gives a negative
		// result.
		return (x * 7865 + 27) % 998765;
	}

}
