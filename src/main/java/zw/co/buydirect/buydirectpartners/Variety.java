package zw.co.buydirect.buydirectpartners;

/**
 * One choice of a product's variety list; the spinner shows its title.
 */
public class Variety {
	public String id;
	public String title;

	@Override
	public String toString() {
		return title;
	}
}
