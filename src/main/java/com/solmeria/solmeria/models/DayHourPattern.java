/*
 * Integer list type that adds nothing beyond ArrayList itself.
 */
package com.solmeria.solmeria.models;

import java.util.ArrayList;

public class DayHourPattern extends ArrayList<Integer> {
}
