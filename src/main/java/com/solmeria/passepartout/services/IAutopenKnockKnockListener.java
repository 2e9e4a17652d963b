/*
 * Listener called with the PIN or PUK for which autopen knock knock cannot be done.
 */
package com.solmeria.passepartout.services;

public interface IAutopenKnockKnockListener 
{
	public void cannotAutopenKnockKnockPinOrPuk(String pinOrPuk);

}
