/*
 * Holds a product id together with a position, both as plain public ints.
 */
package zw.co.buydirect.buydirectpartners;

public class ProductID {
	public int position;
	public int id;
}
