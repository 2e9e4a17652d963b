/*
 * Callback interface whose single method receives a Contact object.
 */
package com.solmeria.solmeria.fragments;

import com.solmeria.solmeria.viewmodels.Contact;

public interface IContactListener {
	public abstract void gotContact(Contact contact);
}
