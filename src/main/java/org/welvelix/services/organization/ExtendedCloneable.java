/*
 * Redeclares clone as public and without a checked exception for implementing types.
 */
package org.welvelix.services.organization;

public interface ExtendedCloneable extends Cloneable {

  Object clone();
}
