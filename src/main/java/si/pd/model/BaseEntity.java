/*
 * Empty base class with no fields or methods.
 */
package si.pd.model;

public class BaseEntity {
	
}
