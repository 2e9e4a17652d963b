/*
 * Stand-in for Realm Java's RealmList (see io.realm.Realm): a list field of a model.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
